/*
 * Checks BackupConfig on its own, without a server: loadConfig writes a default file when none
 * exists and falls back to defaults on unparsable JSON. Values saved with saveConfig load back,
 * and the setters enforce lower bounds and the token check. JUnit gives each test a fresh
 * temporary folder.
 */
package com.example.autobackupmod;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class BackupConfigTest {
    @TempDir
    File dir;

    @Test
    void missingFileIsWrittenWithDefaultsAndSavedValuesLoadBack() {
        // None of the nested folders exist yet, so loadConfig must create them when it writes the
        // default file.
        File file = new File(dir, "config/autobackupmod/backup_config.json");
        BackupConfig config = BackupConfig.loadConfig(file);
        assertTrue(file.isFile());
        assertEquals("YOUR_DROPBOX_ACCESS_TOKEN", BackupConfig.loadConfig(file).getDropboxToken());

        config.setDropboxToken("token");
        config.setWorldFolders(new String[] {"a", "b"});
        config.setDeleteLocalZipAfterUpload(false);
        config.saveConfig(file);
        BackupConfig loaded = BackupConfig.loadConfig(file);
        assertEquals("token", loaded.getDropboxToken());
        assertArrayEquals(new String[] {"a", "b"}, loaded.getWorldFolders());
        assertFalse(loaded.isDeleteLocalZipAfterUpload());
    }

    @Test
    void brokenFileGivesTheDefaults() throws Exception {
        File file = new File(dir, "backup_config.json");
        Files.writeString(file.toPath(), "{ not json");
        BackupConfig config = BackupConfig.loadConfig(file);
        assertEquals(30, config.getBackupIntervalMinutes());
        assertEquals(10, config.getMaxBackupsToKeep());
    }

    @Test
    void intervalAndBackupsKeptHaveLowerBounds() {
        BackupConfig config = new BackupConfig();
        // Both 0 and -2 are raised to 1, the smallest value either setter lets through.
        config.setBackupIntervalMinutes(0);
        config.setMaxBackupsToKeep(-2);
        assertEquals(1, config.getBackupIntervalMinutes());
        assertEquals(1, config.getMaxBackupsToKeep());
    }

    @Test
    void placeholderOrBlankTokenIsNotValid() {
        BackupConfig config = new BackupConfig();
        assertFalse(config.isTokenValid());
        // Whitespace alone counts as no token, just like the placeholder that a new BackupConfig
        // starts with.
        config.setDropboxToken("  ");
        assertFalse(config.isTokenValid());
        config.setDropboxToken("sl.real-token");
        assertTrue(config.isTokenValid());
    }
}
