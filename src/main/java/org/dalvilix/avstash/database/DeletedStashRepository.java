/*
 * Keeps an archive table of deleted stashes. Rows are written inside a caller's transaction when a
 * stash is removed, listed and inspected, moved back into the live avstash_data table on restore,
 * and purged once older than a given age. archiveStash uses a connection it is given and does no
 * retrying or committing, while the other methods each open their own pooled connection inside
 * retryOperation. Timestamps are epoch milliseconds from System.currentTimeMillis.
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
import java.util.logging.Logger;

import com.zaxxer.hikari.HikariDataSource;
import org.dalvilix.avstash.constants.PluginConstants;
import org.dalvilix.avstash.utils.Base64Util;

public class DeletedStashRepository extends BaseRepository {

    public DeletedStashRepository(HikariDataSource dataSource, Logger logger, CircuitBreaker circuitBreaker) {
        super(dataSource, logger, circuitBreaker);
    }

    /**
     * Runs on the connection supplied by DatabaseManager, and errors propagate to its shared
     * initialization catch. The deleted_at index backs the newest-first listing and the age-based
     * purge.
     */
    public void initializeTable(Connection conn) throws SQLException {
        String sql = "CREATE TABLE IF NOT EXISTS avstash_deleted (id INTEGER PRIMARY KEY AUTO_INCREMENT," +
                "original_id INTEGER NOT NULL," +
                "owner_uuid VARCHAR(36) NOT NULL," +
                "owner_name VARCHAR(16) NOT NULL," +
                "data MEDIUMTEXT NOT NULL," +
                "created_at BIGINT NOT NULL," +
                "deleted_at BIGINT NOT NULL," +
                "death_world VARCHAR(64)," +
                "death_x DOUBLE," +
                "death_y DOUBLE," +
                "death_z DOUBLE," +
                "death_cause VARCHAR(64)," +
                "deletion_reason VARCHAR(32)," +
                "INDEX idx_deleted_at (deleted_at)," +
                "INDEX idx_original_id (original_id));";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setQueryTimeout(PluginConstants.Database.QUERY_TIMEOUT_SECONDS);
            stmt.execute();
        }
    }

    /**
     * Inserts one archive row on the caller's connection and does not commit, so it joins whatever
     * transaction the caller has open; a thrown SQLException lets the caller roll back its own
     * work along with this insert. stashData must use the live table's column names as keys, with
     * String, Long and Double values, since each value is cast directly.
     */
    public void archiveStash(Connection conn, int originalId, Map<String, Object> stashData,
                              String reason) throws SQLException {
        String archiveSql = "INSERT INTO avstash_deleted (original_id, owner_uuid, owner_name, data, created_at, " +
                "deleted_at, death_world, death_x, death_y, death_z, death_cause, deletion_reason) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (PreparedStatement archiveStmt = conn.prepareStatement(archiveSql)) {
            archiveStmt.setQueryTimeout(PluginConstants.Database.QUERY_TIMEOUT_SECONDS);
            archiveStmt.setInt(1, originalId);
            archiveStmt.setString(2, (String) stashData.get("owner_uuid"));
            archiveStmt.setString(3, (String) stashData.get("owner_name"));
            archiveStmt.setString(4, (String) stashData.get("data"));
            // created_at keeps the stash's original creation time, while deleted_at records the
            // moment of archiving.
            archiveStmt.setLong(5, (Long) stashData.get("created_at"));
            archiveStmt.setLong(6, System.currentTimeMillis());
            archiveStmt.setString(7, (String) stashData.get("death_world"));
            archiveStmt.setDouble(8, (Double) stashData.get("death_x"));
            archiveStmt.setDouble(9, (Double) stashData.get("death_y"));
            archiveStmt.setDouble(10, (Double) stashData.get("death_z"));
            archiveStmt.setString(11, (String) stashData.get("death_cause"));
            // The reason is stored as given; the column holds up to 32 characters.
            archiveStmt.setString(12, reason);

            archiveStmt.executeUpdate();
        }
    }

    /**
     * Returns summary rows only, newest deletion first and capped at 100, so older archives are
     * not listed even though they still exist. Some map keys differ from the column names:
     * archive_id, owner and reason. An empty list means there are no archives; null means the call
     * failed or was refused.
     */
    public List<Map<String, Object>> getDeletedStashes() {
        return retryOperation(() -> {
            List<Map<String, Object>> stashes = new ArrayList<>();
            String sql = "SELECT id, original_id, owner_name, created_at, deleted_at, deletion_reason " +
                    "FROM avstash_deleted ORDER BY deleted_at DESC LIMIT 100";

            try (Connection conn = dataSource.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {

                stmt.setQueryTimeout(PluginConstants.Database.QUERY_TIMEOUT_SECONDS);

                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        Map<String, Object> stash = new HashMap<>();
                        stash.put("archive_id", rs.getInt("id"));
                        stash.put("original_id", rs.getInt("original_id"));
                        stash.put("owner", rs.getString("owner_name"));
                        stash.put("created_at", rs.getLong("created_at"));
                        stash.put("deleted_at", rs.getLong("deleted_at"));
                        stash.put("reason", rs.getString("deletion_reason"));
                        stashes.add(stash);
                    }
                }
            }
            return stashes;
        });
    }

    /**
     * Loads one archive with all its details, or null when no row has that id. Null also comes
     * back when the call fails, so the two cases look the same to callers. The item payload itself
     * is not returned, only its decoded count.
     */
    public Map<String, Object> getDeletedStashInfo(int archiveId) {
        return retryOperation(() -> {
            String sql = "SELECT * FROM avstash_deleted WHERE id = ?";
            try (Connection conn = dataSource.getConnection()) {
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setQueryTimeout(PluginConstants.Database.QUERY_TIMEOUT_SECONDS);
                    stmt.setInt(1, archiveId);

                    try (ResultSet rs = stmt.executeQuery()) {
                        if (rs.next()) {
                            Map<String, Object> info = new HashMap<>();
                            info.put("archive_id", rs.getInt("id"));
                            info.put("original_id", rs.getInt("original_id"));
                            info.put("owner", rs.getString("owner_name"));
                            info.put("owner_uuid", rs.getString("owner_uuid"));
                            info.put("created_at", rs.getLong("created_at"));
                            info.put("deleted_at", rs.getLong("deleted_at"));

                            info.put("item_count", countItemsInData(rs.getString("data")));

                            info.put("death_world", rs.getString("death_world"));
                            info.put("death_x", rs.getDouble("death_x"));
                            info.put("death_y", rs.getDouble("death_y"));
                            info.put("death_z", rs.getDouble("death_z"));
                            info.put("death_cause", rs.getString("death_cause"));
                            info.put("deletion_reason", rs.getString("deletion_reason"));

                            return info;
                        }
                    }
                }
            }
            return null;
        });
    }

    /**
     * Decodes the stored Base64 item array only to measure its length, which counts every slot,
     * empty ones included. It reports 0 for undecodable data instead of failing the whole lookup.
     */
    private int countItemsInData(String data) {
        try {
            return Base64Util.fromBase64(data).length;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Moves one archive back into avstash_data as a single transaction: read the archive row,
     * insert a new live stash, delete the archive row, then commit. The insert supplies no id, so
     * the database assigns one instead of reusing original_id, and created_at is reset to now, so
     * the restored stash's age starts over.
     */
    public boolean restoreStash(int archiveId, StashRepository stashRepository) {
        Boolean result = retryOperation(() -> {
            Connection conn = null;
            try {
                conn = dataSource.getConnection();
                // Manual commit mode ties the insert and delete together, so a failure between
                // them cannot leave the stash both restored and still archived.
                conn.setAutoCommit(false);

                String selectSql = "SELECT * FROM avstash_deleted WHERE id = ?";
                Map<String, Object> data = null;
                try (PreparedStatement selectStmt = conn.prepareStatement(selectSql)) {
                    selectStmt.setQueryTimeout(PluginConstants.Database.QUERY_TIMEOUT_SECONDS);
                    selectStmt.setInt(1, archiveId);

                    try (ResultSet rs = selectStmt.executeQuery()) {
                        if (!rs.next()) {
                            // A missing archive ends the attempt with false; retryOperation counts
                            // that as a success and does not retry.
                            conn.rollback();
                            return false;
                        }

                        data = new HashMap<>();
                        data.put("owner_uuid", rs.getString("owner_uuid"));
                        data.put("owner_name", rs.getString("owner_name"));
                        data.put("data", rs.getString("data"));
                        data.put("death_world", rs.getString("death_world"));
                        data.put("death_x", rs.getDouble("death_x"));
                        data.put("death_y", rs.getDouble("death_y"));
                        data.put("death_z", rs.getDouble("death_z"));
                        data.put("death_cause", rs.getString("death_cause"));
                    }
                }

                String insertSql = "INSERT INTO avstash_data (owner_uuid, owner_name, data, created_at, " +
                        "death_world, death_x, death_y, death_z, death_cause) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
                try (PreparedStatement insertStmt = conn.prepareStatement(insertSql)) {
                    insertStmt.setQueryTimeout(PluginConstants.Database.QUERY_TIMEOUT_SECONDS);
                    insertStmt.setString(1, (String) data.get("owner_uuid"));
                    insertStmt.setString(2, (String) data.get("owner_name"));
                    insertStmt.setString(3, (String) data.get("data"));
                    insertStmt.setLong(4, System.currentTimeMillis());
                    insertStmt.setString(5, (String) data.get("death_world"));
                    insertStmt.setDouble(6, (Double) data.get("death_x"));
                    insertStmt.setDouble(7, (Double) data.get("death_y"));
                    insertStmt.setDouble(8, (Double) data.get("death_z"));
                    insertStmt.setString(9, (String) data.get("death_cause"));
                    insertStmt.executeUpdate();
                }

                String deleteSql = "DELETE FROM avstash_deleted WHERE id = ?";
                try (PreparedStatement deleteStmt = conn.prepareStatement(deleteSql)) {
                    deleteStmt.setQueryTimeout(PluginConstants.Database.QUERY_TIMEOUT_SECONDS);
                    deleteStmt.setInt(1, archiveId);
                    deleteStmt.executeUpdate();
                }

                conn.commit();
                return true;

            } catch (SQLException e) {
                if (conn != null) {
                    try {
                        conn.rollback();
                    } catch (SQLException ex) {
                        logError("rolling back restore", ex);
                    }
                }
                // Rethrowing after the rollback hands the error to retryOperation, which records a
                // breaker failure and retries the whole transaction on a fresh connection.
                throw e;
            } finally {
                if (conn != null) {
                    try {
                        // Autocommit is switched back on before close returns the connection to
                        // the pool, so the next borrower does not inherit manual commit mode.
                        conn.setAutoCommit(true);
                        conn.close();
                    } catch (SQLException e) {
                        logError("closing connection", e);
                    }
                }
            }
        });
        // A null from retryOperation (refused, failed or interrupted) becomes false.
        return result != null && result;
    }

    /**
     * Permanently removes archives whose deleted_at is more than expirationMillis before now. For
     * example, with an age of 604,800,000 ms (seven days), every row archived more than seven days
     * ago is removed. The count is logged only when nonzero, and the result of retryOperation is
     * discarded, so failures show up only in the log.
     */
    public void cleanupDeletedStashes(long expirationMillis) {
        retryOperation(() -> {
            String sql = "DELETE FROM avstash_deleted WHERE deleted_at < ?";
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {

                stmt.setQueryTimeout(PluginConstants.Database.QUERY_TIMEOUT_SECONDS);

                long expirationThreshold = System.currentTimeMillis() - expirationMillis;
                stmt.setLong(1, expirationThreshold);

                int deleted = stmt.executeUpdate();
                if (deleted > 0) {
                    logger.info("Permanently deleted " + deleted + " old archived stashes.");
                }
                return deleted;
            }
        });
    }
}
