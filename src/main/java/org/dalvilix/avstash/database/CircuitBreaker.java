package org.dalvilix.avstash.database;

import java.util.logging.Logger;

/**
 * Opens after five failures in a row, since only a success clears the count. Once 60 seconds pass
 * after the last failure, the next allowRequest resets the count and lets one request through.
 */
public class CircuitBreaker {
    private final Logger logger;
    private int failureCount = 0;
    private long lastFailTime = 0;

    public CircuitBreaker(Logger logger) {
        this.logger = logger;
    }

    public synchronized boolean allowRequest() {
        if (failureCount >= 5) {
            if (System.currentTimeMillis() - lastFailTime > 60000) {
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

        if (failureCount == 5) {
            logger.severe("Circuit breaker OPENED! Database is likely down.");
        } else if (failureCount > 5 && failureCount % 10 == 0) {
            logger.warning("Circuit breaker still OPEN. Failures: " + failureCount);
        }
    }

    public synchronized boolean isOpen() {
        return failureCount >= 5;
    }
}
