/*
 * Holds the backup settings as public fields with defaults and reads and writes them as indented
 * JSON through Jackson. loadConfig is the entry point: it reads an existing file, or writes and
 * returns a default instance when none exists, and falls back to in-memory defaults when reading
 * fails. The two @JsonIgnore methods derive values from the fields without becoming JSON
 * properties.
 */
package com.example.autobackupmod;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;

public class BackupConfig {
    /**
     * isTokenValid rejects this value, so a freshly generated file counts as unconfigured until
     * the token is edited.
     */
    public String dropboxToken = "YOUR_DROPBOX_ACCESS_TOKEN";
    public long backupIntervalMinutes = 30; // 30 minutes default
    public boolean autoBackupEnabled = true;
    public String[] worldFolders = {"world", "world_nether", "world_the_end"};
    public String dropboxBackupFolder = "/backup";
    public boolean deleteLocalZipAfterUpload = true;
    public int maxBackupsToKeep = 10; // Keep last 10 backups
    
    public static BackupConfig loadConfig(File configFile) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        
        try {
            if (configFile.exists()) {
                // Malformed JSON is reported by Jackson as an IOException subtype, so it lands in
                // the catch below.
                return mapper.readValue(configFile, BackupConfig.class);
            } else {
                BackupConfig defaultConfig = new BackupConfig();
                // saveConfig only logs its own failures, so the defaults are returned even when
                // the file could not be written.
                defaultConfig.saveConfig(configFile);
                System.out.println("[AutoBackupMod] Created default config file: " + configFile.getAbsolutePath());
                System.out.println("[AutoBackupMod] Please edit the config file to set your Dropbox token and preferences.");
                return defaultConfig;
            }
        } catch (IOException e) {
            System.err.println("[AutoBackupMod] Error loading config file: " + e.getMessage());
            System.err.println("[AutoBackupMod] Using default configuration.");
            // The unreadable file is left untouched; nothing is overwritten on this path.
            return new BackupConfig();
        }
    }
    
    public void saveConfig(File configFile) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        
        try {
            // Create parent directory if it doesn't exist
            configFile.getParentFile().mkdirs();
            // Writes the public fields; the @JsonIgnore methods are left out of the output.
            mapper.writeValue(configFile, this);
        } catch (IOException e) {
            System.err.println("[AutoBackupMod] Error saving config file: " + e.getMessage());
        }
    }
    
    /**
     * This is only a local format check: the token must be non-null, not blank and not the
     * placeholder. Whether Dropbox accepts the token is decided separately by BackupMod.
     */
    @JsonIgnore
    public boolean isTokenValid() {
        return dropboxToken != null && 
               !dropboxToken.trim().isEmpty() && 
               !dropboxToken.equals("YOUR_DROPBOX_ACCESS_TOKEN");
    }
    
    @JsonIgnore
    public long getBackupIntervalMillis() {
        // For the default of 30: 30 * 60 * 1000 = 1,800,000 ms. The multiplication is done in long
        // because the field is a long.
        return backupIntervalMinutes * 60 * 1000;
    }
    
    // Getters and Setters
    public String getDropboxToken() {
        return dropboxToken;
    }
    
    public void setDropboxToken(String dropboxToken) {
        this.dropboxToken = dropboxToken;
    }
    
    public long getBackupIntervalMinutes() {
        return backupIntervalMinutes;
    }
    
    public void setBackupIntervalMinutes(long minutes) {
        // A value of 0 or a negative value becomes 1, so the timer period derived from it stays
        // positive.
        this.backupIntervalMinutes = Math.max(1, minutes); // Minimum 1 minute
    }
    
    public boolean isAutoBackupEnabled() {
        return autoBackupEnabled;
    }
    
    public void setAutoBackupEnabled(boolean enabled) {
        this.autoBackupEnabled = enabled;
    }
    
    public String[] getWorldFolders() {
        return worldFolders;
    }
    
    public void setWorldFolders(String[] folders) {
        this.worldFolders = folders;
    }
    
    public String getDropboxBackupFolder() {
        return dropboxBackupFolder;
    }
    
    public void setDropboxBackupFolder(String folder) {
        this.dropboxBackupFolder = folder;
    }
    
    public boolean isDeleteLocalZipAfterUpload() {
        return deleteLocalZipAfterUpload;
    }
    
    public void setDeleteLocalZipAfterUpload(boolean delete) {
        this.deleteLocalZipAfterUpload = delete;
    }
    
    public int getMaxBackupsToKeep() {
        return maxBackupsToKeep;
    }
    
    public void setMaxBackupsToKeep(int max) {
        // A value of 0 or a negative value is stored as 1. For example, setMaxBackupsToKeep(0)
        // keeps one backup.
        this.maxBackupsToKeep = Math.max(1, max); // At least keep 1 backup
    }
}
