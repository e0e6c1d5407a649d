/*
 * Shared base for the database repositories: holds the pooled data source, logger and a circuit
 * breaker, and runs each database action through a retry loop that checks and updates that
 * breaker.
 */
package org.dalvilix.avstash.database;

import java.util.concurrent.Callable;
import java.util.logging.Logger;

import com.zaxxer.hikari.HikariDataSource;
import org.dalvilix.avstash.constants.PluginConstants;

public abstract class BaseRepository {
    protected final HikariDataSource dataSource;
    protected final Logger logger;
    protected final CircuitBreaker circuitBreaker;

    protected BaseRepository(HikariDataSource dataSource, Logger logger, CircuitBreaker circuitBreaker) {
        this.dataSource = dataSource;
        this.logger = logger;
        this.circuitBreaker = circuitBreaker;
    }

    /**
     * Runs the action up to MAX_RETRY_ATTEMPTS times and returns its first successful result. It
     * returns null when the breaker rejects the call, when every attempt throws, or when the sleep
     * is interrupted, so callers cannot tell those cases from a genuine null result.
     */
    protected <T> T retryOperation(Callable<T> operation) {
        Exception lastException = null;
        for (int attempt = 0; attempt < PluginConstants.Database.MAX_RETRY_ATTEMPTS; attempt++) {
            if (!circuitBreaker.allowRequest()) {
                logger.severe("Circuit breaker is OPEN - rejecting request");
                return null;
            }

            try {
                T result = operation.call();
                circuitBreaker.recordSuccess();
                return result;
            } catch (Exception e) {
                lastException = e;
                circuitBreaker.recordFailure();

                if (attempt < PluginConstants.Database.MAX_RETRY_ATTEMPTS - 1) {
                    try {
                        // Back-off grows linearly: the first retry waits one RETRY_DELAY_MS, the
                        // second waits two, and so on.
                        long delay = PluginConstants.Database.RETRY_DELAY_MS * (attempt + 1);
                        logger.warning("Retry attempt " + (attempt + 1) + " after " + delay + "ms");
                        Thread.sleep(delay);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag for the caller and stops retrying.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }

        if (lastException != null) {
            logger.severe("Operation failed after " + PluginConstants.Database.MAX_RETRY_ATTEMPTS + " attempts");
            lastException.printStackTrace();
        }

        return null;
    }

    protected void logError(String operation, Exception e) {
        logger.severe("Error " + operation + ": " + e.getMessage());
        e.printStackTrace();
    }
}
