package org.dalvilix.avstash.constants;

/**
 * Plugin-wide constants for values that don't change during runtime.
 * This provides a single source of truth that cannot be misconfigured by users.
 * 
 * <p>For configurable values, see config.yml.</p>
 */
public final class PluginConstants {
    
    /**
     * Throwing here blocks creation even through reflection.
     */
    private PluginConstants() {
        throw new UnsupportedOperationException("Utility class");
    }
    
    // ==================== CACHE CONFIGURATION ====================
    
    public static final class Cache {
        /** Time before cache entries expire (minutes) */
        public static final long EXPIRATION_MINUTES = 10;
        
        /** Maximum number of stashes to keep in memory */
        public static final int STASH_CACHE_SIZE = 1000;
        
        /** Maximum number of overflow items to keep in memory */
        public static final int OVERFLOW_CACHE_SIZE = 500;
        
        /** Maximum number of owner entries to keep in memory */
        public static final int OWNER_CACHE_SIZE = 1000;
    }
    
    // ==================== DATABASE CONFIGURATION ====================
    
    public static final class Database {
        /** Default maximum pool size for HikariCP */
        public static final int DEFAULT_MAX_POOL_SIZE = 10;
        
        /** Default minimum idle connections */
        public static final int DEFAULT_MIN_IDLE = 2;
        
        /** Connection timeout (milliseconds) */
        public static final long DEFAULT_CONNECTION_TIMEOUT = 30000;
        
        /** Idle timeout (milliseconds) */
        public static final long DEFAULT_IDLE_TIMEOUT = 600000;
        
        /** Maximum connection lifetime (milliseconds) */
        public static final long DEFAULT_MAX_LIFETIME = 1800000;
        
        /** Query timeout (seconds) */
        public static final int QUERY_TIMEOUT_SECONDS = 10;
        
        /** Leak detection threshold (milliseconds) */
        public static final long LEAK_DETECTION_THRESHOLD = 60000;
        
        /** Prepared statement cache size */
        public static final String PREP_STMT_CACHE_SIZE = "250";
        
        /** Prepared statement cache SQL limit */
        public static final String PREP_STMT_CACHE_SQL_LIMIT = "2048";
        
        /** Circuit breaker failure threshold */
        public static final int CIRCUIT_FAILURE_THRESHOLD = 5;
        
        /** Circuit breaker timeout (milliseconds) */
        public static final long CIRCUIT_TIMEOUT_MS = 60000;
        
        /** Maximum retry attempts for operations */
        public static final int MAX_RETRY_ATTEMPTS = 3;
        
        /** Delay between retries (milliseconds) */
        public static final long RETRY_DELAY_MS = 1000;
    }
    
    // ==================== TASK CONFIGURATION ====================
    
    public static final class Tasks {
        /** Cleanup task interval (20 ticks = 1 second) */
        public static final long CLEANUP_INTERVAL_TICKS = 600 * 60;
        
        /** Initial cleanup delay (30 minutes) */
        public static final long CLEANUP_INITIAL_DELAY_TICKS = 600 * 60;
        
        /** Memory cleanup interval (5 minutes) */
        public static final long MEMORY_CLEANUP_INTERVAL_TICKS = 300 * 20;
    }
    
    // ==================== ADMIN COMMANDS ====================
    
    public static final class Admin {
        /** Admin command confirmation timeout (milliseconds) */
        public static final long CONFIRMATION_TIMEOUT_MS = 30000;
        
        /** Items per page in admin stash view */
        public static final int ITEMS_PER_PAGE = 10;
    }
    
    // ==================== EXPIRATION DEFAULTS ====================
    
    public static final class Expiration {
        /** Default stash lifetime (hours) - 14 days */
        public static final int DEFAULT_STASH_HOURS = 336;
        
        /** Default overflow lifetime (hours) - 3 hours */
        public static final int DEFAULT_OVERFLOW_HOURS = 3;
        
        /** Default deleted stash cleanup (hours) - 7 days */
        public static final int DEFAULT_DELETED_CLEANUP_HOURS = 168;
        
        /** Value indicating an item never expires */
        public static final int UNLIMITED = -1;
    }
    
    // ==================== DATABASE TABLES ====================
    
    public static final class Tables {
        /**
         * These are the stored table names. Renaming one makes the plugin look for a table under
         * the new name.
         */
        public static final String STASH_DATA = "avstash_data";
        public static final String OVERFLOW = "avstash_overflow";
        public static final String DELETED_STASH = "avstash_deleted";
    }
    
    // ==================== INVENTORY SIZES ====================
    
    public static final class Inventory {
        /** Size of GUI inventories (rows * 9) */
        public static final int GUI_SIZE = 54;
    }
    
    // ==================== SOUND DEFAULTS ====================
    
    public static final class Sound {
        /** Default volume for sound effects */
        public static final float DEFAULT_VOLUME = 1.0f;
        
        /** Default pitch for sound effects */
        public static final float DEFAULT_PITCH = 1.0f;
    }
    
    // ==================== CONFIG VALUE NAMES ====================
    
    public static final class Config {
        /**
         * Paths into config.yml. They must match the keys in the bundled file.
         */
        public static final String STORAGE_TYPE = "database.storage-type";
        public static final String LANGUAGE = "settings.language";
        public static final String REGION_MODE = "regions.mode";
        /**
         * Lifetimes here are in hours. The defaults work out as 336 = 14 × 24 and 168 = 7 × 24.
         */
        public static final String STASH_LIFETIME = "expiration.stash-lifetime-hours";
        public static final String OVERFLOW_LIFETIME = "expiration.overflow-lifetime-hours";
        public static final String DELETED_CLEANUP = "expiration.deleted-stash-cleanup-hours";
        public static final String CLAIM_COOLDOWN = "security.claim-cooldown-seconds";
        public static final String ANVIL_WARNING_COOLDOWN = "security.anvil-warning-cooldown-seconds";
        public static final String AUTO_DELETE_USED = "settings.auto-delete-used-stash";
        
        /** Default storage type */
        public static final String DEFAULT_STORAGE = "h2";
        
        /** Default language */
        public static final String DEFAULT_LANGUAGE = "en";
        
        /** Default region mode */
        public static final String DEFAULT_REGION_MODE = "blacklist";
    }
    
    // ==================== REGION MODES ====================
    
    public static final class RegionMode {
        /**
         * Lowercase strings matching the values in config.yml. The default region mode equals
         * BLACKLIST.
         */
        public static final String BLACKLIST = "blacklist";
        public static final String WHITELIST = "whitelist";
    }
    
    // ==================== NBT KEYS ====================
    
    public static final class NBT {
        /**
         * Keys stored on items. Items already tagged keep the old key if one of these changes.
         */
        public static final String STASH_ID = "stash_id";
        public static final String STASH_PROTECTED = "stash_protected";
    }
    
    // ==================== METRICS ====================
    
    public static final class Metrics {
        /** bStats plugin ID for this plugin */
        public static final int PLUGIN_ID = 29004;
    }
    
    // ==================== SECURITY ====================
    
    /**
     * Security-related constants for rate limiting and protection.
     */
    public static final class Security {
        /** Maximum claim attempts per minute per player */
        public static final int MAX_CLAIMS_PER_MINUTE = 10;
        
        /** Maximum preview attempts per minute per player */
        public static final int MAX_PREVIEW_PER_MINUTE = 20;
        
        /** Maximum stash name length */
        public static final int MAX_NAME_LENGTH = 64;
        
        /** Allowed characters in stash names (regex) */
        public static final String ALLOWED_NAME_PATTERN = "^[a-zA-Z0-9_\\s\\-']+$";
        
        /** Default claim cooldown (seconds) */
        public static final int DEFAULT_CLAIM_COOLDOWN_SECONDS = 2;
        
        /** Default anvil warning cooldown (seconds) */
        public static final int DEFAULT_ANVIL_WARNING_COOLDOWN_SECONDS = 3;
    }
    
    // ==================== PERFORMANCE ====================
    
    /**
     * Performance-related constants for optimization.
     */
    public static final class Performance {
        /** Maximum items per batch for bulk operations */
        public static final int BATCH_SIZE = 100;
        
        /** Maximum memory cache size (MB) */
        public static final long MAX_CACHE_MEMORY_MB = 100;
    }
}
