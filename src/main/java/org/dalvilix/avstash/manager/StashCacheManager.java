/*
 * Keeps three in-memory Caffeine caches: stash contents keyed by integer stash id, overflow
 * contents keyed by player UUID, and owner UUIDs keyed by stash id. All three come from one
 * builder, so every entry expires a fixed number of minutes after its last write and each cache is
 * capped by its own entry count. Every getter returns null on a miss, which callers such as the
 * overflow manager treat as a cue to read the database and put the loaded array back.
 */
package org.dalvilix.avstash.manager;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.inventory.ItemStack;
import org.dalvilix.avstash.constants.PluginConstants;

/**
 * Manages all caching operations for the plugin
 * Handles stash items, overflow items, and ownership mappings
 */
public class StashCacheManager {
    /**
     * A null from this cache means "not cached", not "empty stash".
     */
    private final Cache<Integer, ItemStack[]> stashCache;
    private final Cache<UUID, ItemStack[]> overflowCache;
    /**
     * Expires and evicts apart from stashCache, so an owner can still be cached after the stash
     * contents are gone, or the other way round.
     */
    private final Cache<Integer, UUID> stashOwners;

    public StashCacheManager() {
        this.stashCache = buildCache(PluginConstants.Cache.STASH_CACHE_SIZE);
        this.overflowCache = buildCache(PluginConstants.Cache.OVERFLOW_CACHE_SIZE);
        this.stashOwners = buildCache(PluginConstants.Cache.OWNER_CACHE_SIZE);
    }

    /**
     * One generic builder serves all three key and value types. maxSize is an entry count; Caffeine
     * evicts entries once a cache grows beyond it.
     */
    @SuppressWarnings("unchecked")
    private <K, V> Cache<K, V> buildCache(int maxSize) {
        // Expiry is reset by each put, not by reads, so an entry that is read often but never
        // rewritten still drops out after EXPIRATION_MINUTES.
        return Caffeine.newBuilder()
                .expireAfterWrite(PluginConstants.Cache.EXPIRATION_MINUTES, TimeUnit.MINUTES)
                .maximumSize(maxSize)
                .build();
    }

    public ItemStack[] getStash(int stashId) {
        return stashCache.getIfPresent(stashId);
    }

    public void putStash(int stashId, ItemStack[] items) {
        stashCache.put(stashId, items);
    }

    public void invalidateStash(int stashId) {
        stashCache.invalidate(stashId);
    }

    /**
     * An entry can expire between this check and a later getStash call, so that call may still
     * return null.
     */
    public boolean hasStash(int stashId) {
        return stashCache.getIfPresent(stashId) != null;
    }

    public ItemStack[] getOverflow(UUID playerUuid) {
        return overflowCache.getIfPresent(playerUuid);
    }

    public void putOverflow(UUID playerUuid, ItemStack[] items) {
        overflowCache.put(playerUuid, items);
    }

    public void invalidateOverflow(UUID playerUuid) {
        overflowCache.invalidate(playerUuid);
    }

    public boolean hasOverflow(UUID playerUuid) {
        return overflowCache.getIfPresent(playerUuid) != null;
    }

    public UUID getOwner(int stashId) {
        return stashOwners.getIfPresent(stashId);
    }

    public void putOwner(int stashId, UUID owner) {
        stashOwners.put(stashId, owner);
    }

    public void invalidateOwner(int stashId) {
        stashOwners.invalidate(stashId);
    }

    /**
     * Invalidates all caches
     */
    public void invalidateAll() {
        stashCache.invalidateAll();
        overflowCache.invalidateAll();
        stashOwners.invalidateAll();
    }

    /**
     * Cleans up expired cache entries
     */
    public void cleanUp() {
        // Caffeine removes expired and evicted entries lazily during other cache operations;
        // cleanUp does that pending work at once.
        stashCache.cleanUp();
        overflowCache.cleanUp();
        stashOwners.cleanUp();
    }

    public String getStats() {
        // estimatedSize can still count entries that have expired but are not yet removed, so
        // these figures are approximate.
        return String.format("Stash: %d, Overflow: %d, Owners: %d",
                stashCache.estimatedSize(),
                overflowCache.estimatedSize(),
                stashOwners.estimatedSize());
    }
}
