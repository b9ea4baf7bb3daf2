/*
 * Checks the mod's first start and its commands when no working Dropbox token is set. start()
 * builds the host around the mod, and run() types a command at permission level 4. Command answers
 * are collected in chat, and standard output in log.
 */
package com.example.autobackupmod;

import net.minecraft.commands.CommandSourceStack;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

/** The mod with no Dropbox token, as a first start leaves it. */
class BackupCommandsTest extends ServerFolder {
    @Test
    void firstStartWritesDefaultConfigAndAsksForToken() throws Exception {
        start();
        assertTrue(CONFIG.isFile());
        assertFalse(BackupConfig.loadConfig(CONFIG).isTokenValid());
        assertTrue(log.toString().contains("Created default config file"));
        assertTrue(log.toString().contains("Please edit the config file and use /backup reload"));
    }

    @Test
    void commandsWithoutTokenSayNotConnected() throws Exception {
        start();
        run("backup status");
        run("backup now");
        assertTrue(chat.get(0).contains("Not connected to Dropbox"));
        assertTrue(chat.get(1).contains("No valid Dropbox token configured"));
    }

    @Test
    void backupNeedsPermissionLevelTwo() throws Exception {
        start();
        CommandSourceStack player = source(0);
        // A level-0 source fails a command's requirement, which the dispatcher reports as
        // IllegalArgumentException; the same command from a level-2 source runs and adds exactly
        // one chat line.
        assertThrows(IllegalArgumentException.class, () -> server.dispatcher.execute("backup status", player));
        server.dispatcher.execute("backup status", source(2));
        assertEquals(1, chat.size());
    }

    @Test
    void zipFolderStoresEveryFileByRelativePath() throws Exception {
        world("world");
        BackupMod.zipFolder(Path.of("world"), Path.of("world.zip"));
        try (ZipFile zip = new ZipFile("world.zip")) {
            // Exactly the two files that world() writes, so no separate entry is stored for the
            // region folder; names are relative to the zipped folder.
            assertEquals(2, zip.size());
            assertNotNull(zip.getEntry("level.dat"));
            assertEquals("chunks", new String(zip.getInputStream(zip.getEntry("region/r.0.0.mca")).readAllBytes()));
        }
    }
}
