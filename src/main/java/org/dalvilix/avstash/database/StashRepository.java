/*
 * Stores players' item arrays as Base64 text in the avstash_data table, together with owner and
 * death-location columns, and reads, counts and removes those rows. Each public operation builds
 * its SQL inside a lambda handed to retryOperation from BaseRepository, and borrows its own pooled
 * connection. Every removal goes through deleteStashAtomic, which copies the row into
 * DeletedStashRepository's archive and deletes it in one transaction on a shared connection. The
 * bulk and expiry cleanups only collect ids and then call that same method for each id, so the
 * archive step applies to them too.
 */
package org.dalvilix.avstash.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.inventory.ItemStack;
import com.zaxxer.hikari.HikariDataSource;
import org.dalvilix.avstash.constants.PluginConstants;
import org.dalvilix.avstash.utils.Base64Util;

/**
 * Repository for stash operations with retry logic
 */
public class StashRepository extends BaseRepository {

    /**
     * Receives each row's contents just before deletion; it is handed the caller's open connection
     * so the archive write joins the delete's transaction.
     */
    private final DeletedStashRepository deletedStashRepository;

    public StashRepository(HikariDataSource dataSource, Logger logger,
                          CircuitBreaker circuitBreaker,
                          DeletedStashRepository deletedStashRepository) {
        // The dataSource and logger used throughout this class are the inherited fields set up
        // here.
        super(dataSource, logger, circuitBreaker);
        this.deletedStashRepository = deletedStashRepository;
    }

    /**
     * Initialize the avstash_data table with its schema and indexes
     *
     * @param conn Active database connection
     */
    public void initializeTable(Connection conn) throws SQLException {
        // owner_uuid fits the 36-character canonical UUID string. The created_at index serves the
        // expiry range scan and the newest-first listing, and the owner_uuid index serves the
        // per-player count. The death_* columns are nullable, so a stash may lack a location or
        // cause.
        String sql = "CREATE TABLE IF NOT EXISTS avstash_data (" +
                "id INTEGER PRIMARY KEY AUTO_INCREMENT," +
                "owner_uuid VARCHAR(36) NOT NULL," +
                "owner_name VARCHAR(16) NOT NULL," +
                "data MEDIUMTEXT NOT NULL," +  // Support up to 16MB
                "created_at BIGINT NOT NULL," +
                "death_world VARCHAR(64)," +
                "death_x DOUBLE," +
                "death_y DOUBLE," +
                "death_z DOUBLE," +
                "death_cause VARCHAR(64)," +
                "INDEX idx_created_at (created_at)," +
                "INDEX idx_owner_uuid (owner_uuid)" +
                ");";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setQueryTimeout(PluginConstants.Database.QUERY_TIMEOUT_SECONDS);
            stmt.execute();
        }
    }

    /**
     * Create a new stash (with retry logic)
     *
     * @return Stash ID, or -1 on failure
     */
    public int createStash(UUID owner, String ownerName, ItemStack[] items, String world,
                          double x, double y, double z, String cause) {
        Integer result = retryOperation(() -> {
            String sql = "INSERT INTO avstash_data (owner_uuid, owner_name, data, created_at, " +
                    "death_world, death_x, death_y, death_z, death_cause) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

            try (Connection conn = dataSource.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS)) {
                stmt.setQueryTimeout(PluginConstants.Database.QUERY_TIMEOUT_SECONDS);

                stmt.setString(1, owner.toString());
                stmt.setString(2, ownerName);
                // The whole item array becomes one string; getStash and countItemsInData reverse
                // it with fromBase64.
                stmt.setString(3, Base64Util.toBase64(items));
                // Wall-clock milliseconds; cleanupExpiredStashes compares this against now minus
                // the expiration span.
                stmt.setLong(4, System.currentTimeMillis());
                stmt.setString(5, world);
                stmt.setDouble(6, x);
                stmt.setDouble(7, y);
                stmt.setDouble(8, z);
                stmt.setString(9, cause);
                stmt.executeUpdate();

                // Extract generated key
                return extractGeneratedKey(stmt);
            }
        });
        // A null from retryOperation is mapped to -1, the same value extractGeneratedKey gives
        // when no key comes back, so callers see one failure value.
        return result != null ? result : -1;
    }

    /**
     * Extract generated key from insert statement
     */
    private int extractGeneratedKey(PreparedStatement stmt) throws SQLException {
        try (ResultSet rs = stmt.getGeneratedKeys()) {
            // An insert that produced no generated key yields -1 rather than an exception.
            if (!rs.next()) {
                return -1;
            }
            return rs.getInt(1);
        }
    }
    /**
     * Verify that a stash exists
     */
    public boolean verifyStashExists(int id) {
        Boolean result = retryOperation(() -> {
            String sql = "SELECT id FROM avstash_data WHERE id = ?";
            try (Connection conn = dataSource.getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setQueryTimeout(PluginConstants.Database.QUERY_TIMEOUT_SECONDS);
                stmt.setInt(1, id);
                try (ResultSet rs = stmt.executeQuery()) {
                    // Existence is simply whether the lookup returned any row.
                    return rs.next();
                }
            }
        });
        return result != null && result;
    }

    /**
     * Get the items of a stash (with retry)
     */
    public ItemStack[] getStash(int id) {
        // The decoded array, or null when no row has this id; retryOperation's result is passed
        // through unchanged, so callers must handle null.
        return retryOperation(() -> {
            String sql = "SELECT data FROM avstash_data WHERE id = ?";
            try (Connection conn = dataSource.getConnection()) {
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setQueryTimeout(PluginConstants.Database.QUERY_TIMEOUT_SECONDS);
                    stmt.setInt(1, id);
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

    /**
     * Delete stash with transaction (atomic with archival for rollback)
     *
     * @return true if deletion was successful, false otherwise
     */
    public boolean deleteStashAtomic(int id, String reason) {
        Boolean result = retryOperation(() -> {
            Connection conn = null;
            try {
                conn = dataSource.getConnection();
                // With autocommit off, the locking select, the archive insert and the delete
                // commit or roll back as one unit.
                conn.setAutoCommit(false);

                // Step 1: Get stash data for archival (with row lock)
                String checkSql = "SELECT * FROM avstash_data WHERE id = ? FOR UPDATE";
                Map<String, Object> stashData = null;

                try (PreparedStatement checkStmt = conn.prepareStatement(checkSql)) {
                    checkStmt.setQueryTimeout(PluginConstants.Database.QUERY_TIMEOUT_SECONDS);
                    checkStmt.setInt(1, id);
                    try (ResultSet rs = checkStmt.executeQuery()) {
                        if (!rs.next()) {
                            // An unknown id ends the transaction and returns false without
                            // throwing, so it is not retried.
                            conn.rollback();
                            return false;
                        }
                        stashData = extractStashData(rs);
                    }
                }

                // Step 2: Archive the stash for potential rollback
                deletedStashRepository.archiveStash(conn, id, stashData, reason);

                // Step 3: Delete from main table
                String deleteSql = "DELETE FROM avstash_data WHERE id = ?";
                try (PreparedStatement deleteStmt = conn.prepareStatement(deleteSql)) {
                    deleteStmt.setQueryTimeout(PluginConstants.Database.QUERY_TIMEOUT_SECONDS);
                    deleteStmt.setInt(1, id);
                    int deleted = deleteStmt.executeUpdate();

                    // Zero deleted rows means nothing was removed, so the archive insert is rolled
                    // back too and no orphan archive entry remains.
                    if (deleted == 0) {
                        conn.rollback();
                        return false;
                    }
                }

                conn.commit();
                return true;

            } catch (SQLException e) {
                if (conn != null) {
                    try {
                        conn.rollback();
                    } catch (SQLException ex) {
                        logError("rolling back transaction", ex);
                    }
                }
                // Only SQLExceptions reach here; the rollback has already undone any partial
                // archive or delete before retryOperation sees the failure.
                throw e; // Re-throw to trigger retry

            } finally {
                if (conn != null) {
                    try {
                        // Autocommit is restored before close so the connection goes back to the
                        // pool in its default mode.
                        conn.setAutoCommit(true);
                        conn.close();
                    } catch (SQLException e) {
                        logError("closing connection", e);
                    }
                }
            }
        });
        return result != null && result;
    }

    /**
     * Extract stash data from result set for archival
     */
    private Map<String, Object> extractStashData(ResultSet rs) throws SQLException {
        // Keys mirror the column names for archiveStash. getDouble turns a SQL NULL death
        // coordinate into 0.0, so a missing location is archived as 0.0.
        Map<String, Object> stashData = new HashMap<>();
        stashData.put("owner_uuid", rs.getString("owner_uuid"));
        stashData.put("owner_name", rs.getString("owner_name"));
        stashData.put("data", rs.getString("data"));
        stashData.put("created_at", rs.getLong("created_at"));
        stashData.put("death_world", rs.getString("death_world"));
        stashData.put("death_x", rs.getDouble("death_x"));
        stashData.put("death_y", rs.getDouble("death_y"));
        stashData.put("death_z", rs.getDouble("death_z"));
        stashData.put("death_cause", rs.getString("death_cause"));
        return stashData;
    }

    /**
     * Get all stashes with metadata in a single query
     */
    public List<Map<String, Object>> getAllStashes() {
        return retryOperation(() -> {
            List<Map<String, Object>> stashes = new ArrayList<>();
            // Newest stashes come first; the full data column is fetched only so the item count
            // can be derived per row.
            String sql = "SELECT id, owner_name, created_at, data FROM avstash_data ORDER BY created_at DESC";

            try (Connection conn = dataSource.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setQueryTimeout(PluginConstants.Database.QUERY_TIMEOUT_SECONDS);
                try (ResultSet rs = stmt.executeQuery()) {

                    while (rs.next()) {
                        stashes.add(buildStashMetadata(rs));
                    }
                }
            }

            return stashes;
        });
    }

    /**
     * Build stash metadata from result set
     */
    private Map<String, Object> buildStashMetadata(ResultSet rs) throws SQLException {
        Map<String, Object> stash = new HashMap<>();
        stash.put("id", rs.getInt("id"));
        stash.put("owner", rs.getString("owner_name"));
        stash.put("created_at", rs.getLong("created_at"));
        // Each row's blob is fully decoded just to measure it, so listing cost grows with stash
        // sizes.
        stash.put("item_count", countItemsInData(rs.getString("data")));
        return stash;
    }

    /**
     * Count item slots in base64-encoded data, or 0 if it can't be decoded
     */
    private int countItemsInData(String data) {
        try {
            // The count is the decoded array's length, so empty slots are counted as well. Any
            // decode failure, including null data, gives 0 instead of failing the whole listing.
            return Base64Util.fromBase64(data).length;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Get detailed info about a specific stash (single query)
     */
    public Map<String, Object> getStashInfo(int id) {
        return retryOperation(() -> {
            String sql = "SELECT * FROM avstash_data WHERE id = ?";

            try (Connection conn = dataSource.getConnection()) {
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setQueryTimeout(PluginConstants.Database.QUERY_TIMEOUT_SECONDS);
                    stmt.setInt(1, id);
                    try (ResultSet rs = stmt.executeQuery()) {
                        if (rs.next()) {
                            return buildFullStashInfo(rs);
                        }
                    }
                }
                // Returns null when no row has this id.
                return null;
            }
        });
    }

    /**
     * Build full stash information from result set
     */
    private Map<String, Object> buildFullStashInfo(ResultSet rs) throws SQLException {
        // The owner name is stored under "owner", matching getAllStashes. Neither the id nor the
        // raw data is included.
        Map<String, Object> info = new HashMap<>();
        info.put("owner", rs.getString("owner_name"));
        info.put("owner_uuid", rs.getString("owner_uuid"));
        info.put("created_at", rs.getLong("created_at"));
        info.put("item_count", countItemsInData(rs.getString("data")));
        info.put("death_world", rs.getString("death_world"));
        info.put("death_x", rs.getDouble("death_x"));
        info.put("death_y", rs.getDouble("death_y"));
        info.put("death_z", rs.getDouble("death_z"));
        info.put("death_cause", rs.getString("death_cause"));
        return info;
    }

    /**
     * Delete all stashes (admin operation, each deleted atomically)
     */
    public int deleteAllStashes() {
        Integer result = retryOperation(() -> {
            // Ids are gathered first, so rows inserted after this select are left untouched.
            String selectSql = "SELECT id FROM avstash_data";

            try (Connection conn = dataSource.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(selectSql)) {
                stmt.setQueryTimeout(PluginConstants.Database.QUERY_TIMEOUT_SECONDS);
                List<Integer> allIds = new ArrayList<>();
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        allIds.add(rs.getInt("id"));
                    }
                }

                // Delete each stash atomically with archival
                int count = 0;
                // Each call opens its own pooled connection and transaction while this outer
                // connection is still held. One failed delete does not stop the loop; it is simply
                // left out of the count.
                for (int id : allIds) {
                    if (deleteStashAtomic(id, "ADMIN_DELETE")) {
                        count++;
                    }
                }

                logger.info("Deleted " + count + " stashes (admin command).");
                return count;
            }
        });
        // A null from retryOperation is reported as 0 deletions.
        return result != null ? result : 0;
    }

    /**
     * Cleanup expired stashes (at most 100 per call)
     */
    public void cleanupExpiredStashes(long expirationMillis) {
        retryOperation(() -> {
            // LIMIT 100 caps the batch, so a larger backlog needs repeated calls to clear.
            String selectSql = "SELECT id FROM avstash_data WHERE created_at < ? LIMIT 100";

            try (Connection conn = dataSource.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(selectSql)) {
                stmt.setQueryTimeout(PluginConstants.Database.QUERY_TIMEOUT_SECONDS);

                // For example, with now at 1,000,000 ms and expirationMillis at 600,000, the
                // threshold is 400,000, and only rows created before 400,000 are selected.
                long expirationThreshold = System.currentTimeMillis() - expirationMillis;

                stmt.setLong(1, expirationThreshold);

                List<Integer> expiredIds = new ArrayList<>();
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        expiredIds.add(rs.getInt("id"));
                    }
                }

                // Delete expired stashes with archival
                for (int id : expiredIds) {
                    // The boolean result is ignored, so the logged number is how many ids were
                    // selected, not how many were actually deleted.
                    deleteStashAtomic(id, "EXPIRED");
                }

                if (!expiredIds.isEmpty()) {
                    logger.info("Cleaned up " + expiredIds.size() + " expired stashes.");
                }

                // The lambda needs a return value, but the count is dropped because the method is
                // void.
                return expiredIds.size();
            }
        });
    }

    /**
     * Count stashes for a specific player
     */
    public int countPlayerStashes(UUID playerUuid) {
        Integer result = retryOperation(() -> {
            String sql = "SELECT COUNT(*) as count FROM avstash_data WHERE owner_uuid = ?";

            try (Connection conn = dataSource.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setQueryTimeout(PluginConstants.Database.QUERY_TIMEOUT_SECONDS);
                stmt.setString(1, playerUuid.toString());
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        // COUNT(*) yields one row even with no matches, giving 0; the fallback
                        // below covers only a missing row.
                        return rs.getInt("count");
                    }
                }
            }
            return 0;
        });
        // A null from retryOperation is reported as 0 stashes.
        return result != null ? result : 0;
    }
}
