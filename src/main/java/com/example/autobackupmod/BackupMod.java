/*
 * Backs up the configured world folders of a Forge server to Dropbox. Construction loads the
 * config and, when the token passes the local check, verifies it against Dropbox. The resulting
 * client and the isTokenValid flag are static state that the event handlers, the /backup commands
 * and the backup routine all read. Server start creates the remote folder and starts a daemon
 * Timer. Each backup run zips each world folder, uploads it, can delete the local zip, and then
 * prunes the oldest remote zips. /backup reload replaces the config and the timer, and server stop
 * cancels the timer.
 */
package com.example.autobackupmod;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod("autobackupmod")
@Mod.EventBusSubscriber
public class BackupMod {
    /**
     * /backup reload replaces this whole instance, and backups read it through the static field. A
     * backup that is already running therefore sees the new values from its next read onward.
     */
    private static BackupConfig config;
    private static DbxClientV2 dropboxClient;
    private static Timer backupTimer;
    /**
     * Only initializeDropboxClient sets this, after a live account lookup. It differs from
     * BackupConfig.isTokenValid, which checks only the string. Commands and backups are gated on
     * this flag.
     */
    private static boolean isTokenValid = false;
    private static File configFile;
    
    public BackupMod() {
        // Load configuration
        configFile = new File("config/autobackupmod/backup_config.json");
        config = BackupConfig.loadConfig(configFile);
        
        if (config.isTokenValid()) {
            // This makes a network call while the mod is being constructed. If it fails, the flag
            // stays false and backups are refused until a reload succeeds.
            initializeDropboxClient();
        }
    }
    
    // Helper method to send success messages
    private static void sendSuccessMessage(CommandSourceStack source, Component message) {
        // Finds the message method by reflection, so the same code works with whichever signature
        // the running CommandSourceStack offers. It tries sendSuccess with a Supplier first, then
        // sendSuccess with a Component, then sendSystemMessage. If none of them exists, the text
        // goes to standard output.
        try {
            Class<? extends CommandSourceStack> sourceClass = source.getClass();
            
            // Try sendSuccess with Supplier
            try {
                java.lang.reflect.Method method = sourceClass.getMethod("sendSuccess", java.util.function.Supplier.class, boolean.class);
                // The Supplier only returns the message that is already built.
                java.util.function.Supplier<Component> supplier = () -> message;
                method.invoke(source, supplier, false);
                return;
            } catch (NoSuchMethodException e) {
                // Method doesn't exist, try Component directly
                try {
                    java.lang.reflect.Method method = sourceClass.getMethod("sendSuccess", Component.class, boolean.class);
                    method.invoke(source, message, false);
                    return;
                } catch (NoSuchMethodException e2) {
                    // Try sendSystemMessage
                    try {
                        java.lang.reflect.Method method = sourceClass.getMethod("sendSystemMessage", Component.class);
                        method.invoke(source, message);
                        return;
                    } catch (NoSuchMethodException e3) {
                        // Last resort - log to console
                        System.out.println("[AutoBackupMod] " + message.getString());
                    }
                }
            }
        } catch (Exception e) {
            // If all else fails, log to console
            System.out.println("[AutoBackupMod] " + message.getString());
            // This is reached when a method was found but could not be invoked or threw an error.
            // The message text has already been printed to the console just above.
            System.err.println("[AutoBackupMod] Error sending message: " + e.getMessage());
        }
    }
    
    /**
     * Builds a client with the configured token and proves it works with an account lookup.
     * isTokenValid is set to true only when that lookup succeeds.
     */
    private static void initializeDropboxClient() {
        try {
            DbxRequestConfig dbxConfig = DbxRequestConfig.newBuilder("AutoBackupMod/1.0").build();
            dropboxClient = new DbxClientV2(dbxConfig, config.getDropboxToken());
            
            // Test the token
            dropboxClient.users().getCurrentAccount();
            isTokenValid = true;
            System.out.println("[AutoBackupMod] Dropbox token validated successfully!");
        } catch (DbxException e) {
            isTokenValid = false;
            System.err.println("[AutoBackupMod] Invalid Dropbox token: " + e.getMessage());
            System.err.println("[AutoBackupMod] Please check your token in: " + configFile.getAbsolutePath());
            // Clearing the client leaves no client built from a rejected token.
            dropboxClient = null;
        }
    }
    
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        
        // The requirement below applies to the whole /backup tree, so the now, status and reload
        // subcommands run only if it passes.
        LiteralArgumentBuilder<CommandSourceStack> backupCommand = 
            LiteralArgumentBuilder.<CommandSourceStack>literal("backup")
                .requires(source -> {
                    // Requires permission level 2. If the direct call is missing at runtime, the
                    // same check is retried by reflection under the name hasPermission. If that
                    // also fails, a source with no entity is allowed, a player is allowed only
                    // when the final check on that player succeeds, and any other entity is
                    // refused.
                    try {
                        // Try the direct method first
                        return source.m_6761_(2); // hasPermission(int)
                    } catch (NoSuchMethodError e) {
                        try {
                            // Fallback to reflection for hasPermission
                            return (Boolean) source.getClass()
                                .getMethod("hasPermission", int.class)
                                .invoke(source, 2);
                        } catch (Exception ex) {
                            // Last resort - check for op level
                            Entity entity = source.m_81373_();
                            if (entity == null) return true; // Console
                            if (entity instanceof ServerPlayer) {
                                ServerPlayer player = (ServerPlayer) entity;
                                return source.m_81377_().m_6846_().m_11303_(player.m_36316_());
                            }
                            return false;
                        }
                    }
                })
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("now")
                    .executes(context -> {
                        // Returning 0 reports that the command did nothing; nothing is zipped
                        // without a verified client.
                        if (!isTokenValid) {
                            context.getSource().m_81352_(Component.m_237113_(
                                "§c[AutoBackupMod] No valid Dropbox token configured! Check config file: " + configFile.getAbsolutePath()));
                            return 0;
                        }
                        
                        sendSuccessMessage(context.getSource(), Component.m_237113_(
                            "§e[AutoBackupMod] Starting manual backup..."));
                        // The backup runs on its own thread so that zipping and uploading do not
                        // block the caller. Progress messages are sent from that thread through
                        // the captured source.
                        new Thread(() -> {
                            // "." is the server's working directory, where the world folders are
                            // expected to be.
                            File serverDir = new File(".");
                            backupWorlds(serverDir, context.getSource());
                        }).start();
                        return 1;
                    }))
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("status")
                    .executes(context -> {
                        if (isTokenValid) {
                            // Lists whether auto-backup is on, the interval in minutes, and the
                            // absolute path of the config file.
                            String status = String.format("§a[AutoBackupMod] Status: Connected to Dropbox\n" +
                                "§7- Auto-backup: %s\n" +
                                "§7- Interval: %d minutes\n" +
                                "§7- Config file: %s",
                                config.isAutoBackupEnabled() ? "§aEnabled" : "§cDisabled",
                                config.getBackupIntervalMinutes(),
                                configFile.getAbsolutePath());
                            sendSuccessMessage(context.getSource(), Component.m_237113_(status));
                        } else {
                            context.getSource().m_81352_(Component.m_237113_(
                                "§c[AutoBackupMod] Not connected to Dropbox. Check config file: " + configFile.getAbsolutePath()));
                        }
                        return 1;
                    }))
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("reload")
                    .executes(context -> {
                        // loadConfig always returns an instance, because a missing or unreadable
                        // file yields defaults, so config is always replaced here.
                        config = BackupConfig.loadConfig(configFile);
                        // The old timer is cancelled first, so only one timer is left scheduling
                        // backups after a reload. A new timer is started only when the token is
                        // re-verified and auto-backup is enabled.
                        if (backupTimer != null) {
                            backupTimer.cancel();
                            backupTimer = null;
                        }
                        
                        if (config.isTokenValid()) {
                            initializeDropboxClient();
                            if (isTokenValid && config.isAutoBackupEnabled()) {
                                startAutoBackup();
                            }
                        }
                        
                        // This message is sent whatever the outcome of the token check; /backup
                        // status shows whether the connection works.
                        sendSuccessMessage(context.getSource(), Component.m_237113_(
                            "§a[AutoBackupMod] Configuration reloaded successfully!"));
                        return 1;
                    }));
        
        dispatcher.register(backupCommand);
    }
    
    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // There are two gates: the token string must look configured, and the constructor's live
        // check must have succeeded.
        if (!config.isTokenValid()) {
            System.out.println("[AutoBackupMod] No valid Dropbox token configured in: " + configFile.getAbsolutePath());
            System.out.println("[AutoBackupMod] Please edit the config file and use /backup reload");
            return;
        }
        
        if (!isTokenValid) {
            System.out.println("[AutoBackupMod] Failed to validate Dropbox token. Please check your configuration.");
            return;
        }
        
        try {
            // Any Dropbox error here, including the folder already existing, is logged and startup
            // continues.
            dropboxClient.files().createFolderV2(config.getDropboxBackupFolder());
            System.out.println("[AutoBackupMod] Created " + config.getDropboxBackupFolder() + " folder in Dropbox.");
        } catch (DbxException e) {
            System.out.println("[AutoBackupMod] " + config.getDropboxBackupFolder() + " folder already exists or error occurred: " + e.getMessage());
        }
        
        if (config.isAutoBackupEnabled()) {
            startAutoBackup();
        } else {
            System.out.println("[AutoBackupMod] Auto-backup is disabled in configuration.");
        }
    }
    
    private static void startAutoBackup() {
        // The Timer runs on a daemon thread, so it does not keep the JVM alive on its own. The
        // delay equals the period, so the first run comes one interval after start rather than at
        // once. With the default of 30 minutes, runs fall at 30, 60, 90 minutes and so on.
        backupTimer = new Timer(true);
        backupTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                File serverDir = new File("."); // Current directory is server root
                // A null source means results are only logged and nothing is sent to a command
                // sender.
                backupWorlds(serverDir, null);
            }
        }, config.getBackupIntervalMillis(), config.getBackupIntervalMillis());
        
        System.out.println("[AutoBackupMod] Auto-backup started. Backing up every " + 
            config.getBackupIntervalMinutes() + " minutes.");
    }
    
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        if (backupTimer != null) {
            // The field is not cleared here, so a later reload cancels the same Timer again, which
            // has no further effect.
            backupTimer.cancel();
            System.out.println("[AutoBackupMod] Auto-backup stopped.");
        }
    }
    
    /**
     * Handles the worlds one at a time in the configured order. A missing folder, or a failed zip
     * or upload, affects only that world. source is null for scheduled runs.
     */
    private static void backupWorlds(File serverDir, CommandSourceStack source) {
        if (!isTokenValid) {
            System.err.println("[AutoBackupMod] Cannot backup: No valid Dropbox token configured.");
            return;
        }
        
        int successCount = 0;
        
        for (String worldName : config.getWorldFolders()) {
            File worldFolder = new File(serverDir, worldName);
            // A name that does not exist, or that points at a plain file, is skipped with a log
            // line.
            if (!worldFolder.exists() || !worldFolder.isDirectory()) {
                System.out.println("[AutoBackupMod] World folder '" + worldName + "' not found in server directory.");
                continue;
            }
            
            try {
                // Create a unique zip file name with timestamp
                String timestamp = String.valueOf(System.currentTimeMillis());
                File zipFile = new File(serverDir, worldName + "_" + timestamp + ".zip");
                
                // Create zip file
                zipFolder(worldFolder.toPath(), zipFile.toPath());
                
                // Upload to Dropbox
                try (FileInputStream in = new FileInputStream(zipFile)) {
                    // The remote path joins the folder and the file name with "/". With the
                    // default folder, a file for "world" becomes "/backup/world_<millis>.zip".
                    FileMetadata metadata = dropboxClient.files()
                            .uploadBuilder(config.getDropboxBackupFolder() + "/" + zipFile.getName())
                            .withMode(WriteMode.OVERWRITE)
                            .uploadAndFinish(in);
                    
                    System.out.println("[AutoBackupMod] Successfully backed up world '" + worldName + "' to Dropbox: " + metadata.getPathLower());
                    successCount++;
                    
                    if (source != null) {
                        sendSuccessMessage(source, Component.m_237113_(
                            "§a[AutoBackupMod] Backed up world '" + worldName + "' successfully!"));
                    }
                }
                
                // Delete the local zip file if configured
                if (config.isDeleteLocalZipAfterUpload()) {
                    // This is reached only after a successful upload. If zipping or uploading
                    // throws, the local zip is kept.
                    Files.deleteIfExists(zipFile.toPath());
                }
                
            } catch (IOException | DbxException e) {
                // After logging the error, the loop carries on with the next world.
                System.err.println("[AutoBackupMod] Error backing up world '" + worldName + "': " + e.getMessage());
                if (source != null) {
                    source.m_81352_(Component.m_237113_(
                        "§c[AutoBackupMod] Failed to backup world '" + worldName + "': " + e.getMessage()));
                }
            }
        }
        
        // Pruning runs only if at least one upload in this run succeeded.
        if (successCount > 0) {
            // Clean up old backups if configured
            cleanupOldBackups();
            
            if (source != null) {
                sendSuccessMessage(source, Component.m_237113_(
                    "§a[AutoBackupMod] Backup completed! " + successCount + " worlds backed up."));
            }
        }
    }
    
    /**
     * Keeps the newest maxBackupsToKeep .zip files in the backup folder, ordered by the
     * server-side modification time, and deletes the rest with one call per file. The limit is
     * shared by all worlds: with three worlds and a limit of 10, three full runs plus one file
     * remain.
     */
    private static void cleanupOldBackups() {
        // A limit of 0 or less means pruning is skipped, rather than every backup being deleted.
        if (config.getMaxBackupsToKeep() <= 0) return;
        
        try {
            ListFolderResult result = dropboxClient.files().listFolder(config.getDropboxBackupFolder());
            List<FileMetadata> backupFiles = new ArrayList<>();
            
            for (Metadata metadata : result.getEntries()) {
                // Folders and non-zip files are ignored, but every .zip in the folder counts
                // toward the limit.
                if (metadata instanceof FileMetadata && metadata.getName().endsWith(".zip")) {
                    backupFiles.add((FileMetadata) metadata);
                }
            }
            
            // Sort by server modified date, newest first
            backupFiles.sort((a, b) -> b.getServerModified().compareTo(a.getServerModified()));
            
            // Delete old backups
            if (backupFiles.size() > config.getMaxBackupsToKeep()) {
                // After the newest-first sort, the indices from the limit upward are the oldest
                // files. With 13 zips and a limit of 10, indices 10, 11 and 12 are deleted.
                for (int i = config.getMaxBackupsToKeep(); i < backupFiles.size(); i++) {
                    try {
                        dropboxClient.files().deleteV2(backupFiles.get(i).getPathLower());
                        System.out.println("[AutoBackupMod] Deleted old backup: " + backupFiles.get(i).getName());
                    } catch (DbxException e) {
                        // A failed delete is logged and the remaining deletions still run.
                        System.err.println("[AutoBackupMod] Error deleting old backup: " + e.getMessage());
                    }
                }
            }
        } catch (DbxException e) {
            System.err.println("[AutoBackupMod] Error cleaning up old backups: " + e.getMessage());
        }
    }
    
    /**
     * Writes every non-directory file under sourceFolderPath into the archive, named relative to
     * that folder. For example, world/region/r.0.0.mca is stored as region/r.0.0.mca, and
     * directories get no entries of their own.
     */
    public static void zipFolder(Path sourceFolderPath, Path zipPath) throws IOException {
        // Closing the stream in try-with-resources writes the archive's central directory; without
        // it, the zip would not be readable.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath.toFile()))) {
            Files.walk(sourceFolderPath)
                    .filter(path -> !Files.isDirectory(path))
                    .forEach(path -> {
                        ZipEntry zipEntry = new ZipEntry(sourceFolderPath.relativize(path).toString());
                        try {
                            zos.putNextEntry(zipEntry);
                            // A file that fails to open or copy is logged and skipped, and the
                            // archive is still finished with the remaining files.
                            Files.copy(path, zos);
                            zos.closeEntry();
                        } catch (IOException e) {
                            System.err.println("[AutoBackupMod] Error compressing file " + path + ": " + e.getMessage());
                        }
                    });
        }
    }
}
