/*
 * Runs the mod end to end against the local Dropbox server. Each test saves a config with a token,
 * starts the host, and then checks log lines, chat answers and the zips stored under BACKUPS, the
 * local folder that holds what is uploaded to /backup. After each test a ServerStoppingEvent is
 * posted, and the last test calls the same step itself to check that the timed backups end.
 */
package com.example.autobackupmod;

import net.minecraftforge.event.server.ServerStoppingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

/** The mod against the Dropbox stand-in, which Maven's tests reach with the token test-token. */
class DropboxBackupTest extends ServerFolder {
    static final File BACKUPS = new File("dropbox/backup");

    @AfterEach
    void stop() throws Exception {
        server.post(new ServerStoppingEvent());
    }

    static BackupConfig config(String token) {
        BackupConfig config = new BackupConfig();
        config.setDropboxToken(token);
        return config;
    }

    static String[] backups() {
        // BACKUPS must already exist, since list() gives null otherwise and sort would fail.
        String[] names = BACKUPS.list();
        Arrays.sort(names);
        return names;
    }

    void backupNow(int worlds) throws Exception {
        run("backup now");
        // The backup is judged done by its completion line in chat, checked for the exact world
        // count within 30 seconds, not by run returning.
        waitFor(() -> chat.stream().anyMatch(line -> line.contains("Backup completed! " + worlds + " worlds")), 30);
    }

    @Test
    void validTokenConnectsAndServerStartMakesTheBackupFolder() throws Exception {
        config("test-token").saveConfig(CONFIG);
        start();
        assertTrue(log.toString().contains("Dropbox token validated successfully!"));
        assertTrue(log.toString().contains("Auto-backup started. Backing up every 30 minutes."));
        assertTrue(BACKUPS.isDirectory());
    }

    @Test
    void refusedTokenIsNotConnectedUntilReloadWithAGoodOne() throws Exception {
        config("wrong-token").saveConfig(CONFIG);
        start();
        assertTrue(log.toString().contains("Invalid Dropbox token"));
        run("backup status");
        assertTrue(chat.get(0).contains("Not connected"));

        BackupConfig config = config("test-token");
        config.setBackupIntervalMinutes(7);
        config.saveConfig(CONFIG);
        run("backup reload");
        run("backup status");
        assertTrue(chat.get(1).contains("Configuration reloaded successfully!"));
        assertTrue(chat.get(2).contains("Connected to Dropbox"));
        assertTrue(chat.get(2).contains("Interval: 7 minutes"));
    }

    @Test
    void backupNowUploadsEachFoundWorldAndRemovesLocalZips() throws Exception {
        config("test-token").saveConfig(CONFIG);
        world("world");
        world("world_nether");
        start();
        backupNow(2);
        String[] names = backups();
        assertEquals(2, names.length);
        // Sorting puts world_ first because, after the shared prefix, a digit sorts before n:
        // world_123.zip comes before world_nether_123.zip.
        assertTrue(names[0].matches("world_\\d+\\.zip") && names[1].matches("world_nether_\\d+\\.zip"));
        try (ZipFile zip = new ZipFile(new File(BACKUPS, names[1]))) {
            assertEquals("world_nether", new String(zip.getInputStream(zip.getEntry("level.dat")).readAllBytes()));
        }
        assertTrue(chat.contains("§a[AutoBackupMod] Backed up world 'world' successfully!"));
        assertTrue(chat.contains("§a[AutoBackupMod] Backed up world 'world_nether' successfully!"));
        // With the default setting, the zips made in the server folder are deleted there once they
        // are uploaded.
        assertFalse(Arrays.stream(new File(".").list()).anyMatch(name -> name.endsWith(".zip")));
    }

    @Test
    void localZipStaysWhenConfigured() throws Exception {
        BackupConfig config = config("test-token");
        config.setDeleteLocalZipAfterUpload(false);
        config.saveConfig(CONFIG);
        world("world");
        start();
        backupNow(1);
        // The kept local zip has the same name as the uploaded one.
        assertEquals(backups()[0], new File(".").list((dir, name) -> name.endsWith(".zip"))[0]);
    }

    @Test
    void cleanupKeepsTheNewestZips() throws Exception {
        BackupConfig config = config("test-token");
        config.setMaxBackupsToKeep(2);
        config.saveConfig(CONFIG);
        world("world");
        BACKUPS.mkdirs();
        for (String name : new String[] {"a_old.zip", "b_older.zip", "c_oldest.zip", "notes.txt"}) {
            Path file = Files.writeString(new File(BACKUPS, name).toPath(), name);
            // Ages each file by one hour per letter past a: a_old is 1 hour old, b_older 2,
            // c_oldest 3, and notes.txt 14, since n is 13 past a.
            file.toFile().setLastModified(System.currentTimeMillis() - 3_600_000L * (name.charAt(0) - 'a' + 1));
        }
        start();
        backupNow(1);
        String[] names = backups();
        // With at most 2 backups kept, the new world zip and the newest old one, a_old, stay,
        // while b_older and c_oldest go; notes.txt stays, though oldest, because it isn't a zip.
        assertEquals(3, names.length);
        assertEquals("a_old.zip", names[0]);
        assertEquals("notes.txt", names[1]);
        assertTrue(names[2].startsWith("world_"));
    }

    @Test
    void autoBackupRunsEveryIntervalUntilServerStops() throws Exception {
        BackupConfig config = config("test-token");
        config.setBackupIntervalMinutes(1);
        config.saveConfig(CONFIG);
        world("world");
        start();
        // With a 1-minute interval nothing may be uploaded by 50 seconds, and the first backup
        // must then arrive within 20 more seconds.
        Thread.sleep(50_000);
        assertFalse(BACKUPS.list().length > 0);
        waitFor(() -> BACKUPS.list().length == 1, 20);

        stop();
        // After the stop, the one backup is removed, and over 65 seconds, more than one interval,
        // no new upload may appear.
        new File(BACKUPS, backups()[0]).delete();
        Thread.sleep(65_000);
        assertEquals(0, BACKUPS.list().length);
    }
}
