package org.dalvilix.avstash.database;

import java.io.File;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import org.dalvilix.avstash.AvStash;
import org.dalvilix.avstash.constants.PluginConstants;

/**
 * Builds the connection pool for the configured storage type. Only h2 is supported: a file
 * database in the plugin's data folder, opened in MySQL mode for the tables' DDL.
 */
public class ConnectionFactory {
    private final AvStash plugin;

    public ConnectionFactory(AvStash plugin) {
        this.plugin = plugin;
    }

    public HikariDataSource createDataSource() {
        String storageType = plugin.getConfig().getString(PluginConstants.Config.STORAGE_TYPE, PluginConstants.Config.DEFAULT_STORAGE);
        if (!storageType.equalsIgnoreCase(PluginConstants.Config.DEFAULT_STORAGE)) {
            throw new IllegalStateException("Unsupported storage type: " + storageType);
        }

        HikariConfig config = new HikariConfig();
        config.setPoolName("AvStash-Pool");
        // The driver is named because a plugin's class loader hides it from DriverManager.
        config.setDriverClassName("org.h2.Driver");
        config.setJdbcUrl("jdbc:h2:" + new File(plugin.getDataFolder(), "database").getAbsolutePath() + ";MODE=MySQL");
        config.setMaximumPoolSize(PluginConstants.Database.DEFAULT_MAX_POOL_SIZE);
        config.setMinimumIdle(PluginConstants.Database.DEFAULT_MIN_IDLE);
        config.setConnectionTimeout(PluginConstants.Database.DEFAULT_CONNECTION_TIMEOUT);
        config.setIdleTimeout(PluginConstants.Database.DEFAULT_IDLE_TIMEOUT);
        config.setMaxLifetime(PluginConstants.Database.DEFAULT_MAX_LIFETIME);
        config.setLeakDetectionThreshold(PluginConstants.Database.LEAK_DETECTION_THRESHOLD);
        return new HikariDataSource(config);
    }
}
