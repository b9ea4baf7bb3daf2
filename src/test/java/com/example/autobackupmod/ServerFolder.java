/*
 * Gives each test a clean server folder and a host around BackupMod. emptyFolder deletes the
 * working folder's contents and sends standard output and error into log. Each test must then call
 * start() before run, source or anything else that uses server, which stays null until then.
 */
package com.example.autobackupmod;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeEach;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The tests' server folder (Maven runs them in target/server), emptied before each test, and the host around the mod. */
abstract class ServerFolder {
    static final File CONFIG = new File("config/autobackupmod/backup_config.json");
    final List<String> chat = new CopyOnWriteArrayList<>();
    final ByteArrayOutputStream log = new ByteArrayOutputStream();
    MinecraftServer server;

    @BeforeEach
    void emptyFolder() throws IOException {
        // Refuses to run anywhere but target/server, because the next step deletes everything in
        // the working folder.
        assertTrue(Path.of("").toAbsolutePath().endsWith(Path.of("target", "server")), "run through Maven");
        try (Stream<Path> files = Files.walk(Path.of("."))) {
            // Reverse order puts every path after its children, so each folder is already empty
            // when its turn comes; the working folder itself is filtered out and kept.
            files.sorted(Comparator.reverseOrder()).filter(path -> !path.equals(Path.of("."))).map(Path::toFile).forEach(File::delete);
        }
        PrintStream both = new PrintStream(log, true);
        System.setOut(both);
        System.setErr(both);
    }

    void start() throws Exception {
        server = new MinecraftServer(BackupMod.class);
    }

    CommandSourceStack source(int permissionLevel) {
        return new CommandSourceStack(permissionLevel, null, server, chat::add);
    }

    void run(String command) {
        server.dispatcher.execute(command, source(4));
    }

    static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Checks the condition every 100 ms and fails the test once the deadline passes while it
        // is still false.
        for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.getAsBoolean(); Thread.sleep(100)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }

    static void world(String name) throws IOException {
        Files.createDirectories(Path.of(name, "region"));
        Files.writeString(Path.of(name, "level.dat"), name);
        Files.writeString(Path.of(name, "region", "r.0.0.mca"), "chunks");
    }
}
