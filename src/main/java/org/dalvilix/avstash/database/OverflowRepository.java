/*
 * Stores at most one row of overflow items per player, keyed by the UUID string, holding a
 * Base64-encoded ItemStack array and the time it was last written; rows can be read, overwritten,
 * deleted, or purged once stale. Every method runs inside retryOperation on its own pooled
 * connection, so a refused or failed call returns null or is dropped after logging.
 */
package org.dalvilix.avstash.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.inventory.ItemStack;
import com.zaxxer.hikari.HikariDataSource;
import org.dalvilix.avstash.constants.PluginConstants;
import org.dalvilix.avstash.utils.Base64Util;

public class OverflowRepository extends BaseRepository {

    public OverflowRepository(HikariDataSource dataSource, Logger logger, CircuitBreaker circuitBreaker) {
        super(dataSource, logger, circuitBreaker);
    }

    public void initializeTable(Connection conn) throws SQLException {
        String sql = "CREATE TABLE IF NOT EXISTS avstash_overflow (uuid VARCHAR(36) PRIMARY KEY," +
                "data MEDIUMTEXT NOT NULL," +
                "last_updated BIGINT NOT NULL," +
                "INDEX idx_last_updated (last_updated));";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setQueryTimeout(PluginConstants.Database.QUERY_TIMEOUT_SECONDS);
            stmt.execute();
        }
    }

    /**
     * Returns the decoded array, or null both when the player has no row and when the database
     * call fails; callers cannot tell these apart.
     */
    public ItemStack[] getOverflow(UUID playerUuid) {
        return retryOperation(() -> {
            String sql = "SELECT data FROM avstash_overflow WHERE uuid = ?";
            try (Connection conn = dataSource.getConnection()) {
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setQueryTimeout(PluginConstants.Database.QUERY_TIMEOUT_SECONDS);
                    stmt.setString(1, playerUuid.toString());
                    try (ResultSet rs = stmt.executeQuery()) {
                        if (rs.next()) {
                            return Base64Util.fromBase64(rs.getString("data"));
                        }
                    }
                }
                return null;
            }
        });
    }

    public void saveOverflow(UUID playerUuid, ItemStack[] items) {
        retryOperation(() -> {
            // MERGE with KEY(uuid) updates this player's existing row or inserts a new one, so
            // each save replaces earlier contents instead of adding to them, and it refreshes
            // last_updated.
            String sql = "MERGE INTO avstash_overflow (uuid, data, last_updated) KEY(uuid) VALUES (?, ?, ?)";
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setQueryTimeout(PluginConstants.Database.QUERY_TIMEOUT_SECONDS);
                stmt.setString(1, playerUuid.toString());
                stmt.setString(2, Base64Util.toBase64(items));
                stmt.setLong(3, System.currentTimeMillis());
                stmt.executeUpdate();
                // The true result only gives retryOperation a value; the caller of saveOverflow
                // receives nothing back.
                return true;
            }
        });
    }

    public void deleteOverflow(UUID playerUuid) {
        retryOperation(() -> {
            String sql = "DELETE FROM avstash_overflow WHERE uuid = ?";
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setQueryTimeout(PluginConstants.Database.QUERY_TIMEOUT_SECONDS);
                // Deleting for a player with no row affects zero rows and is not an error.
                stmt.setString(1, playerUuid.toString());
                stmt.executeUpdate();
                return true;
            }
        });
    }

    /**
     * Deletes rows whose last_updated is more than expirationMillis before now. For example, at
     * time T with expirationMillis of 86,400,000 (one day), any row last saved before T minus one
     * day is removed. Each save resets last_updated, so only rows left untouched expire.
     */
    public void cleanupExpiredOverflow(long expirationMillis) {
        retryOperation(() -> {
            String sql = "DELETE FROM avstash_overflow WHERE last_updated < ?";
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {

                stmt.setQueryTimeout(PluginConstants.Database.QUERY_TIMEOUT_SECONDS);

                long expirationThreshold = System.currentTimeMillis() - expirationMillis;
                stmt.setLong(1, expirationThreshold);

                int deleted = stmt.executeUpdate();
                if (deleted > 0) {
                    logger.info("Cleaned up " + deleted + " expired overflow stashes.");
                }
                return deleted;
            }
        });
    }
}
