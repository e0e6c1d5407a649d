/*
 * Counts consecutive database failures and refuses requests once CIRCUIT_FAILURE_THRESHOLD is
 * reached, until CIRCUIT_TIMEOUT_MS has passed since the latest failure; any success clears the
 * count.
 */
package org.dalvilix.avstash.database;

import java.util.logging.Logger;

import org.dalvilix.avstash.constants.PluginConstants;

public class CircuitBreaker {
    private final Logger logger;
    private int failureCount = 0;
    private long lastFailTime = 0;

    public CircuitBreaker(Logger logger) {
        this.logger = logger;
    }

    public synchronized boolean allowRequest() {
        if (failureCount >= PluginConstants.Database.CIRCUIT_FAILURE_THRESHOLD) {
            // Past the timeout the count is fully reset, so all callers pass again, not just one
            // trial request.
            if (System.currentTimeMillis() - lastFailTime > PluginConstants.Database.CIRCUIT_TIMEOUT_MS) {
                logger.info("Circuit breaker resetting after timeout");
                failureCount = 0;
                return true;
            }
            return false;
        }
        return true;
    }

    public synchronized void recordSuccess() {
        failureCount = 0;
    }

    public synchronized void recordFailure() {
        failureCount++;
        lastFailTime = System.currentTimeMillis();

        if (failureCount == PluginConstants.Database.CIRCUIT_FAILURE_THRESHOLD) {
            logger.severe("Circuit breaker OPENED! Database is likely down.");
        } else if (failureCount > PluginConstants.Database.CIRCUIT_FAILURE_THRESHOLD && failureCount % 10 == 0) {
            logger.warning("Circuit breaker still OPEN. Failures: " + failureCount);
        }
    }

    /**
     * Checks the count only, so it stays true after the timeout until allowRequest resets it.
     */
    public synchronized boolean isOpen() {
        return failureCount >= PluginConstants.Database.CIRCUIT_FAILURE_THRESHOLD;
    }
}
