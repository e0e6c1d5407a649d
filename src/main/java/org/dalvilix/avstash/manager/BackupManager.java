/*
 * createBackup and restoreBackup each borrow a pooled connection inside
 * CompletableFuture.supplyAsync, so they run on the common fork-join pool. They report success as
 * a Boolean rather than throwing and log any SQLException. The optional timer started by the
 * constructor calls createBackup(true) from a scheduler async task. listBackups reads the folder
 * directly, so any .sql file placed there is listed, whoever made it.
 */
package org.dalvilix.avstash.manager;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.zaxxer.hikari.HikariDataSource;
import org.bukkit.Bukkit;
import org.dalvilix.avstash.AvStash;

/**
 * Backs up the three tables to SQL scripts in the data folder's backups/ and restores them.
 * File names start with auto_ or manual_; the work runs off the main thread.
 */
public class BackupManager {
    /**
     * The list is pasted into the SCRIPT statement, so the names must stay valid SQL table names.
     */
    private static final String TABLES = "avstash_data, avstash_overflow, avstash_deleted";

    private final AvStash plugin;
    private final HikariDataSource dataSource;
    private final File backupFolder;

    public BackupManager(AvStash plugin, HikariDataSource dataSource) {
        this.plugin = plugin;
        this.dataSource = dataSource;
        this.backupFolder = new File(plugin.getDataFolder(), "backups");

        if (plugin.getConfig().getBoolean("backup.auto-backup.enabled")) {
            // 72000 ticks is one hour at 20 ticks per second.
            long interval = plugin.getConfig().getInt("backup.auto-backup.interval-hours", 24) * 72000L;
            Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> createBackup(true), interval, interval);
        }
    }

    public CompletableFuture<Boolean> createBackup(boolean automatic) {
        return CompletableFuture.supplyAsync(() -> {
            // The result of mkdirs is ignored; if the folder can't be made, SCRIPT fails and the
            // future yields false.
            backupFolder.mkdirs();
            // The millisecond timestamp keeps names apart for backups made more than a millisecond
            // apart, and names with the same prefix sort by time.
            String filename = (automatic ? "auto_" : "manual_")
                    + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS").format(new Date()) + ".sql";
            // DROP puts a DROP TABLE before each CREATE, so a restore replaces the tables.
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement stmt = conn.prepareStatement("SCRIPT DROP TO ? TABLE " + TABLES)) {
                stmt.setString(1, new File(backupFolder, filename).getAbsolutePath());
                stmt.execute();
                plugin.getLogger().info("Backup created: " + filename);
                return true;
            } catch (SQLException e) {
                plugin.getLogger().severe("Backup failed: " + e.getMessage());
                return false;
            }
        });
    }

    public CompletableFuture<Boolean> restoreBackup(String filename) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement stmt = conn.prepareStatement("RUNSCRIPT FROM ?")) {
                // RUNSCRIPT runs every statement in the file, so a file from createBackup drops
                // and recreates the three tables with their saved rows.
                stmt.setString(1, new File(backupFolder, filename).getAbsolutePath());
                stmt.execute();
                plugin.getLogger().info("Backup restored: " + filename);
                return true;
            } catch (SQLException e) {
                plugin.getLogger().severe("Restore of " + filename + " failed: " + e.getMessage());
                return false;
            }
        });
    }

    /**
     * Newest first.
     */
    public List<BackupInfo> listBackups() {
        List<BackupInfo> backups = new ArrayList<>();
        // listFiles returns null when the folder doesn't exist yet, which gives an empty list.
        File[] files = backupFolder.listFiles((dir, name) -> name.endsWith(".sql"));
        if (files != null) {
            for (File file : files) {
                // Sizes round up to whole KB: 0 bytes gives 0, 1 to 1024 give 1, and 1025 gives 2.
                backups.add(new BackupInfo(file.getName(), (file.length() + 1023) / 1024, new Date(file.lastModified())));
            }
        }
        // reversed() wraps the whole comparator, so dates sort newest first and equal dates sort
        // by filename descending. Example: with the same timestamp, manual_… comes before auto_….
        backups.sort(Comparator.comparing(BackupInfo::getDate).thenComparing(BackupInfo::getFilename).reversed());
        return backups;
    }

    /**
     * An immutable row for the backup list; sizeKB is already rounded up.
     */
    public static class BackupInfo {
        private final String filename;
        private final long sizeKB;
        private final Date date;

        public BackupInfo(String filename, long sizeKB, Date date) {
            this.filename = filename;
            this.sizeKB = sizeKB;
            this.date = date;
        }

        public String getFilename() {
            return filename;
        }

        public long getSizeKB() {
            return sizeKB;
        }

        public Date getDate() {
            return date;
        }
    }
}
