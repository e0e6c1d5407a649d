package org.dalvilix.avstash;

import org.bukkit.plugin.java.JavaPlugin;
import org.dalvilix.avstash.command.StashAdminCommand;
import org.dalvilix.avstash.command.StashCommand;
import org.dalvilix.avstash.constants.PluginConstants;
import org.dalvilix.avstash.database.ConnectionFactory;
import org.dalvilix.avstash.database.DatabaseManager;
import org.dalvilix.avstash.discord.DiscordWebhook;
import org.dalvilix.avstash.hooks.WorldGuardHook;
import org.bstats.bukkit.Metrics;
import com.zaxxer.hikari.HikariDataSource;
import org.dalvilix.avstash.listener.DeathListener;
import org.dalvilix.avstash.listener.GuiListener;
import org.dalvilix.avstash.listener.MainListener;
import org.dalvilix.avstash.manager.BackupManager;
import org.dalvilix.avstash.manager.ItemFilterManager;
import org.dalvilix.avstash.manager.LanguageManager;
import org.dalvilix.avstash.manager.NotificationManager;
import org.dalvilix.avstash.manager.StashManager;
import org.dalvilix.avstash.utils.UpdateChecker;

/**
 * Main class for the AvStash plugin.
 * Handles plugin initialization, lifecycle management and core component coordination.
 */
public final class AvStash extends JavaPlugin {

    private HikariDataSource dataSource;
    private DatabaseManager databaseManager;
    private StashManager stashManager;
    private LanguageManager languageManager;
    private WorldGuardHook worldGuardHook;
    private ItemFilterManager itemFilterManager;
    private BackupManager backupManager;
    private DiscordWebhook discordWebhook;
    private NotificationManager notificationManager;
    private UpdateChecker updateChecker;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet, so every config read below sees
        // either the user's file or the defaults.
        saveDefaultConfig();
        
        // Created before the database step so it is set even when enabling stops early on a
        // database failure.
        languageManager = new LanguageManager(this);
        
        // On failure the plugin is already disabled. Returning here skips every manager, listener
        // and command, so those fields stay null.
        if (!initializeDatabase()) {
            return;
        }
        
        // The manager order matters: NotificationManager takes StashManager's overflow manager, so
        // StashManager must be built first.
        stashManager = new StashManager(this, databaseManager);
        worldGuardHook = new WorldGuardHook(this);
        itemFilterManager = new ItemFilterManager(this);
        backupManager = new BackupManager(this, dataSource);
        discordWebhook = new DiscordWebhook(this);
        notificationManager = new NotificationManager(this, stashManager.getOverflowManager());
        
        // Listeners and commands receive manager references when constructed, so they are
        // registered only after every manager exists.
        registerListeners();
        registerCommands();
        
        new Metrics(this, PluginConstants.Metrics.PLUGIN_ID);
        updateChecker = new UpdateChecker(this);
        
        printStartupInfo();
    }

    /**
     * Initializes the database connection and manager.
     *
     * @return true if initialization succeeded
     */
    private boolean initializeDatabase() {
        // Any exception from building the pool or the DatabaseManager lands here and disables the
        // plugin.
        try {
            ConnectionFactory factory = new ConnectionFactory(this);
            dataSource = factory.createDataSource();
            // If this constructor throws, dataSource is already assigned, so onDisable still
            // closes the pool.
            databaseManager = new DatabaseManager(dataSource, getLogger());
            return true;
        } catch (Exception e) {
            getLogger().severe("DATABASE CONNECTION FAILED");
            e.printStackTrace();
            // Disabling from inside onEnable makes Bukkit run onDisable with some fields still
            // null.
            getServer().getPluginManager().disablePlugin(this);
            return false;
        }
    }

    /**
     * Registers all event listeners.
     */
    private void registerListeners() {
        getServer().getPluginManager().registerEvents(
            new MainListener(this, stashManager, discordWebhook, notificationManager), this);
        
        getServer().getPluginManager().registerEvents(
            new GuiListener(this, stashManager), this);
        
        getServer().getPluginManager().registerEvents(
            new DeathListener(this, stashManager, worldGuardHook, itemFilterManager, discordWebhook, notificationManager), this);
    }

    /**
     * Registers all commands and tab completers.
     */
    private void registerCommands() {
        StashCommand stashCmd = new StashCommand(this, stashManager);
        // getCommand returns null for a command not declared in plugin.yml, and the call would
        // then throw. Only stashadmin gets a tab completer.
        getCommand("stash").setExecutor(stashCmd);
        
        StashAdminCommand adminCmd = new StashAdminCommand(this, stashManager, backupManager);
        getCommand("stashadmin").setExecutor(adminCmd);
        getCommand("stashadmin").setTabCompleter(adminCmd);
    }

    private void printStartupInfo() {
        // A missing key means compact. Any other value, compared case-insensitively, selects the
        // detailed output.
        String style = getConfig().getString("settings.startup-style", "compact");
        
        if (style.equalsIgnoreCase("compact")) {
            printCompactStartup();
        } else {
            printDetailedStartup();
        }
    }

    private void printCompactStartup() {
        String version = getDescription().getVersion();
        String db = getConfig().getString(PluginConstants.Config.STORAGE_TYPE, PluginConstants.Config.DEFAULT_STORAGE).toUpperCase();
        String lang = getConfig().getString(PluginConstants.Config.LANGUAGE, PluginConstants.Config.DEFAULT_LANGUAGE).toUpperCase();
        
        getLogger().info("AvStash" + version + " | " + db + " | " + lang);
        
        StringBuilder features = new StringBuilder("Features: ");
        // Counts the features appended so far, so a separator goes only between entries. With none
        // enabled, the features line is not logged.
        int count = 0;
        
        if (getConfig().getBoolean("discord.enabled")) {
            features.append("Discord");
            count++;
        }
        
        if (getConfig().getBoolean("backup.auto-backup.enabled")) {
            if (count > 0) features.append(", ");
            features.append("Backup");
            count++;
        }
        
        if (getConfig().getBoolean("notifications.enabled")) {
            if (count > 0) features.append(", ");
            features.append("Notifications");
            count++;
        }
        
        if (count > 0) {
            getLogger().info(features.toString());
        }
    }

    private void printDetailedStartup() {
        getLogger().info("AvStash" + getDescription().getVersion() + " Enabled");
        getLogger().info("Language: " + getConfig().getString(PluginConstants.Config.LANGUAGE, PluginConstants.Config.DEFAULT_LANGUAGE));
        getLogger().info("Database: " + getConfig().getString(PluginConstants.Config.STORAGE_TYPE, PluginConstants.Config.DEFAULT_STORAGE).toUpperCase());
        getLogger().info("Item Filter: " + getConfig().getString("item-filter.mode", "blacklist").toUpperCase() + 
            " (" + getConfig().getString("item-filter.drop-type", "DROP") + ")");
        getLogger().info("Discord: " + (getConfig().getBoolean("discord.enabled") ? "Enabled" : "Disabled"));
        getLogger().info("Notifications: " + (getConfig().getBoolean("notifications.enabled") ? "Enabled" : "Disabled"));
        getLogger().info("Auto-Backup: " + (getConfig().getBoolean("backup.auto-backup.enabled") ? "Enabled" : "Disabled"));
    }

    @Override
    public void onDisable() {
        getLogger().info("Shutting down...");
        
        // The webhook worker is stopped while the database is still open. The field is null when
        // enabling stopped early.
        if (discordWebhook != null) {
            discordWebhook.shutdown();
        }
        
        // The manager closes before the pool it was built on. Both checks cover a failed or
        // partial enable.
        if (databaseManager != null) {
            databaseManager.close();
        }
        
        // The isClosed check keeps a pool that is already shut down from being closed again.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
        
        getLogger().info("Disabled successfully");
    }

    public DatabaseManager getDatabaseManager() { return databaseManager; }
    public StashManager getStashManager() { return stashManager; }
    public LanguageManager getLanguageManager() { return languageManager; }
    public WorldGuardHook getWorldGuardHook() { return worldGuardHook; }
    public ItemFilterManager getItemFilterManager() { return itemFilterManager; }
    public BackupManager getBackupManager() { return backupManager; }
    public DiscordWebhook getDiscordWebhook() { return discordWebhook; }
    public NotificationManager getNotificationManager() { return notificationManager; }
    public UpdateChecker getUpdateChecker() { return updateChecker; }
    public HikariDataSource getDataSource() { return dataSource; }
}
