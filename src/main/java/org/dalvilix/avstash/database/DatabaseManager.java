/*
 * Builds the three repositories for stashes, overflow items and deleted-stash archives around one
 * data source and one shared circuit breaker, creates their tables at construction, and forwards
 * each public call to the matching repository. Because the breaker is shared, failures in any
 * table count toward blocking all of them. Apart from countPlayerStashes, every call runs on the
 * caller's thread and blocks on the database.
 */
package org.dalvilix.avstash.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import org.bukkit.inventory.ItemStack;
import com.zaxxer.hikari.HikariDataSource;

public class DatabaseManager {
    private final HikariDataSource dataSource;
    private final Logger logger;
    private final CircuitBreaker circuitBreaker;

    private final StashRepository stashRepository;
    private final OverflowRepository overflowRepository;
    private final DeletedStashRepository deletedStashRepository;

    public DatabaseManager(HikariDataSource dataSource, Logger logger) {
        this.dataSource = dataSource;
        this.logger = logger;
        this.circuitBreaker = new CircuitBreaker(logger);

        // Created first because StashRepository receives it as a constructor argument.
        this.deletedStashRepository = new DeletedStashRepository(dataSource, logger, circuitBreaker);
        this.stashRepository = new StashRepository(dataSource, logger, circuitBreaker, deletedStashRepository);
        this.overflowRepository = new OverflowRepository(dataSource, logger, circuitBreaker);

        // A failure here is only logged, not thrown, so construction still succeeds.
        initializeTables();
    }

    private void initializeTables() {
        // All three CREATE TABLE IF NOT EXISTS statements share one connection; if an earlier one
        // throws, the later tables are not attempted in this call.
        try (Connection conn = dataSource.getConnection()) {
            stashRepository.initializeTable(conn);
            overflowRepository.initializeTable(conn);
            deletedStashRepository.initializeTable(conn);
            logger.info("Database tables initialized successfully.");
        } catch (SQLException e) {
            logger.severe("Failed to initialize database tables: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public int createStash(UUID owner, String ownerName, ItemStack[] items, String world, double x, double y, double z, String cause) {
        return stashRepository.createStash(owner, ownerName, items, world, x, y, z, cause);
    }

    public boolean verifyStashExists(int id) {
        return stashRepository.verifyStashExists(id);
    }

    public ItemStack[] getStash(int id) {
        return stashRepository.getStash(id);
    }

    public boolean deleteStashAtomic(int id, String reason) {
        return stashRepository.deleteStashAtomic(id, reason);
    }

    public List<Map<String, Object>> getAllStashes() {
        return stashRepository.getAllStashes();
    }

    public Map<String, Object> getStashInfo(int id) {
        return stashRepository.getStashInfo(id);
    }

    public int deleteAllStashes() {
        return stashRepository.deleteAllStashes();
    }

    public void cleanupExpiredStashes(long expirationMillis) {
        stashRepository.cleanupExpiredStashes(expirationMillis);
    }

    public CompletableFuture<Integer> countPlayerStashes(UUID playerUuid) {
        // Runs on the common ForkJoinPool, since supplyAsync is given no executor here, so the
        // database wait stays off the calling thread.
        return CompletableFuture.supplyAsync(() -> stashRepository.countPlayerStashes(playerUuid));
    }

    public ItemStack[] getOverflow(UUID playerUuid) {
        return overflowRepository.getOverflow(playerUuid);
    }

    public void saveOverflow(UUID playerUuid, ItemStack[] items) {
        overflowRepository.saveOverflow(playerUuid, items);
    }

    public void deleteOverflow(UUID playerUuid) {
        overflowRepository.deleteOverflow(playerUuid);
    }

    /**
     * As with cleanupDeletedStashes, expirationMillis is an age in milliseconds that the
     * repository subtracts from the current time.
     */
    public void cleanupExpiredOverflow(long expirationMillis) {
        overflowRepository.cleanupExpiredOverflow(expirationMillis);
    }

    public List<Map<String, Object>> getDeletedStashes() {
        return deletedStashRepository.getDeletedStashes();
    }

    /**
     * Returns false both when the archive row is missing and when the database call fails.
     */
    public boolean restoreStash(int archiveId) {
        return deletedStashRepository.restoreStash(archiveId, stashRepository);
    }

    public Map<String, Object> getDeletedStashInfo(int archiveId) {
        return deletedStashRepository.getDeletedStashInfo(archiveId);
    }

    public void cleanupDeletedStashes(long expirationMillis) {
        deletedStashRepository.cleanupDeletedStashes(expirationMillis);
    }

    public void close() {
        // The null and isClosed checks make repeated close calls harmless.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
            logger.info("Database connection closed.");
        }
    }

    public CircuitBreaker getCircuitBreaker() {
        return circuitBreaker;
    }

    /**
     * These getters hand out the repositories themselves, bypassing the forwarding methods above;
     * all of them share the same breaker.
     */
    public StashRepository getStashRepository() {
        return stashRepository;
    }

    public OverflowRepository getOverflowRepository() {
        return overflowRepository;
    }

    public DeletedStashRepository getDeletedStashRepository() {
        return deletedStashRepository;
    }
}
