/*
 * Coordinates the life of death stashes. On a player's death the drops are written to the database
 * off the main thread, cached, announced to an optional webhook, and represented by a stash item
 * dropped at the death spot. Previews and claims later read the items back from the cache or the
 * database. Claims pass rate, cooldown and per-stash lock checks in StashSecurityManager before an
 * atomic database delete, and only then are the items handed to the player, with leftovers routed
 * to OverflowManager. Two repeating async timers started in the constructor prune expired rows and
 * in-memory tracking.
 */
package org.dalvilix.avstash.manager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.dalvilix.avstash.AvStash;
import org.dalvilix.avstash.constants.PluginConstants;
import org.dalvilix.avstash.database.DatabaseManager;
import org.dalvilix.avstash.discord.DiscordWebhook;

public class StashManager {
    private final AvStash plugin;
    private final DatabaseManager databaseManager;
    private final StashCacheManager cacheManager;
    private final StashSecurityManager securityManager;
    private final StashGuiManager guiManager;
    private final OverflowManager overflowManager;
    private final StashItemManager itemManager;

    /**
     * Lifetimes are in milliseconds, or hold the UNLIMITED sentinel unchanged when the config asks
     * for no expiry.
     */
    private final long stashExpirationTime;
    private final long overflowExpirationTime;
    private final long deletedCleanupTime;
    private final boolean autoDeleteUsed;

    public StashManager(AvStash plugin, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;

        // The security manager is built before the GUI and overflow managers because both receive
        // it, so claim locks and viewing state are shared by every helper, as is the one cache.
        this.cacheManager = new StashCacheManager();
        this.securityManager = new StashSecurityManager(plugin);
        this.guiManager = new StashGuiManager(plugin, securityManager);
        this.overflowManager = new OverflowManager(
                plugin,
                databaseManager,
                cacheManager,
                securityManager,
                guiManager
        );

        this.itemManager = new StashItemManager(plugin, securityManager);

        this.stashExpirationTime = calculateExpirationTime(PluginConstants.Config.STASH_LIFETIME,
                PluginConstants.Expiration.DEFAULT_STASH_HOURS);
        this.overflowExpirationTime = calculateExpirationTime(PluginConstants.Config.OVERFLOW_LIFETIME,
                PluginConstants.Expiration.DEFAULT_OVERFLOW_HOURS);
        this.deletedCleanupTime = calculateExpirationTime(PluginConstants.Config.DELETED_CLEANUP,
                PluginConstants.Expiration.DEFAULT_DELETED_CLEANUP_HOURS);
        this.autoDeleteUsed = plugin.getConfig().getBoolean(PluginConstants.Config.AUTO_DELETE_USED, true);

        // The timers start as soon as the manager is constructed.
        scheduleCleanupTask();
        scheduleMemoryCleanup();
    }

    /**
     * Reads a lifetime in hours and converts it to milliseconds, so 48 becomes 172,800,000. The
     * UNLIMITED sentinel is returned as is, so callers compare against the sentinel rather than a
     * converted number.
     */
    private long calculateExpirationTime(String configKey, int defaultHours) {
        int hours = plugin.getConfig().getInt(configKey, defaultHours);
        return hours == PluginConstants.Expiration.UNLIMITED
                ? PluginConstants.Expiration.UNLIMITED : TimeUnit.HOURS.toMillis(hours);
    }

    /**
     * Runs database expiry and security-map pruning together on an async timer thread, keeping
     * both off the main thread. The delay and interval are in server ticks.
     */
    private void scheduleCleanupTask() {
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            performCleanup();
            securityManager.performCleanup();
        }, PluginConstants.Tasks.CLEANUP_INITIAL_DELAY_TICKS, PluginConstants.Tasks.CLEANUP_INTERVAL_TICKS);
    }

    /**
     * The first run waits one full interval because the same constant serves as delay and period.
     * Each run evicts cache entries, runs pending Caffeine maintenance, then requests a garbage
     * collection.
     */
    private void scheduleMemoryCleanup() {
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            cacheManager.cleanUp();
            securityManager.cleanUpCaches();
            System.gc();
        }, PluginConstants.Tasks.MEMORY_CLEANUP_INTERVAL_TICKS, PluginConstants.Tasks.MEMORY_CLEANUP_INTERVAL_TICKS);
    }

    /**
     * Overflow cleanup is always called with its lifetime. Stash expiry and deleted-stash purging
     * are skipped entirely when set to UNLIMITED.
     */
    private void performCleanup() {
        databaseManager.cleanupExpiredOverflow(overflowExpirationTime);

        if (stashExpirationTime != PluginConstants.Expiration.UNLIMITED) {
            databaseManager.cleanupExpiredStashes(stashExpirationTime);
        }

        if (deletedCleanupTime != PluginConstants.Expiration.UNLIMITED) {
            databaseManager.cleanupDeletedStashes(deletedCleanupTime);
        }
    }

    /**
     * Returns silently on null or empty drops, so no row or stash item is made for a death with
     * nothing dropped.
     */
    public void createStash(Player player, List<ItemStack> drops, Location deathLoc,
                            EntityDamageEvent.DamageCause cause,
                            DiscordWebhook discord, NotificationManager notifications) {
        if (drops == null || drops.isEmpty()) return;

        // Everything the async task needs is copied out of the player, location and cause first,
        // so the database call works on plain values. A null cause is stored as UNKNOWN.
        final ItemStack[] items = drops.toArray(new ItemStack[0]);
        final String world = deathLoc.getWorld().getName();
        final double x = deathLoc.getX();
        final double y = deathLoc.getY();
        final double z = deathLoc.getZ();
        final String causeStr = cause != null ? cause.name() : "UNKNOWN";
        final String sanitizedName = securityManager.sanitizeName(player.getName());

        // The insert runs on the common fork-join pool, and handleStashCreation runs on the thread
        // that completes it, not on the main server thread.
        CompletableFuture.supplyAsync(() ->
                        databaseManager.createStash(player.getUniqueId(), sanitizedName, items,
                                world, x, y, z, causeStr))
                .thenAccept(stashId -> handleStashCreation(player, stashId, items, deathLoc, causeStr, discord, notifications));
    }

    /**
     * A stashId of -1 from the database means the insert failed. Otherwise the items and owner are
     * cached before the stash item is dropped, so a preview right after creation hits the cache.
     * Dropping the item and playing the sound are scheduled back onto the main server thread.
     */
    private void handleStashCreation(Player player, int stashId, ItemStack[] items,
                                     Location location, String deathCause,
                                     DiscordWebhook discord, NotificationManager notifications) {
        if (stashId == -1) {
            player.sendMessage(plugin.getLanguageManager().getMessage("error-database"));
            return;
        }

        cacheManager.putStash(stashId, items);
        cacheManager.putOwner(stashId, player.getUniqueId());

        if (discord != null) {
            discord.sendStashCreated(stashId, player.getName(), items.length, location, deathCause);
        }

        Bukkit.getScheduler().runTask(plugin, () -> {
            itemManager.dropStashItem(player, stashId, location);
            guiManager.playCreateSound(player);
        });
    }

    public void openPreview(Player player, int stashId) {
        // The rate limit is checked first, so a refused preview made while already viewing still
        // counts toward the per-minute limit.
        if (!securityManager.checkPreviewRateLimit(player)) {
            player.sendMessage(plugin.getLanguageManager().getMessage("rate-limit-preview"));
            return;
        }

        if (guiManager.isPlayerViewing(player)) {
            player.sendMessage(plugin.getLanguageManager().getMessage("already-viewing-stash"));
            return;
        }

        // A cache hit opens the GUI at once; a miss loads the items asynchronously.
        ItemStack[] cached = cacheManager.getStash(stashId);
        if (cached != null) {
            guiManager.openPreviewGui(player, stashId, cached);
        } else {
            loadAndOpenPreview(player, stashId);
        }
    }

    /**
     * The database read runs off-thread, then the GUI opens on the main thread. A null result
     * means the stash no longer exists. A found stash is cached for later previews.
     */
    private void loadAndOpenPreview(Player player, int stashId) {
        CompletableFuture.supplyAsync(() -> databaseManager.getStash(stashId))
                .thenAccept(items -> Bukkit.getScheduler().runTask(plugin, () -> {
                    if (items == null) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("stash-expired"));
                        return;
                    }

                    cacheManager.putStash(stashId, items);
                    guiManager.openPreviewGui(player, stashId, items);
                }));
    }

    /**
     * The checks run in a fixed order, and the rate limit and cooldown both count the attempt
     * before the per-stash lock is taken. Once markStashAsProcessing succeeds, every exit must
     * call releaseStashProcessing: the early returns here, the exceptionally handler, or the
     * finally block in processStashClaim.
     */
    public void claimStash(Player player, int stashId, DiscordWebhook discord, NotificationManager notifications) {
        if (!securityManager.checkClaimRateLimit(player)) {
            player.sendMessage(plugin.getLanguageManager().getMessage("rate-limit-claim"));
            return;
        }

        if (!securityManager.checkClaimCooldown(player)) {
            player.sendMessage(plugin.getLanguageManager().getMessage("claim-cooldown"));
            return;
        }

        if (!securityManager.markStashAsProcessing(stashId)) {
            player.sendMessage(plugin.getLanguageManager().getMessage("stash-in-use"));
            return;
        }

        if (securityManager.isStashClaimed(stashId)) {
            securityManager.releaseStashProcessing(stashId);
            player.sendMessage(plugin.getLanguageManager().getMessage("stash-expired"));
            return;
        }

        // Refuses a second claim on the same stash within two seconds of the last recorded
        // attempt, even one from another player.
        if (securityManager.isRecentlyClaimedTimestamp(stashId)) {
            securityManager.releaseStashProcessing(stashId);
            player.sendMessage(plugin.getLanguageManager().getMessage("stash-in-use"));
            return;
        }

        // Recorded before the database lookup, so a failed attempt still blocks retries for two
        // seconds.
        securityManager.recordClaimTimestamp(stashId);

        // Existence is checked before the items are read. A missing stash yields null, which
        // processStashClaim reports as expired.
        CompletableFuture.supplyAsync(() -> databaseManager.verifyStashExists(stashId))
                .thenCompose(exists -> {
                    if (!exists) return CompletableFuture.completedFuture(null);
                    return CompletableFuture.supplyAsync(() -> databaseManager.getStash(stashId));
                })
                .thenAccept(items -> Bukkit.getScheduler().runTask(plugin, () ->
                        processStashClaim(player, stashId, items, discord, notifications)))
                .exceptionally(ex -> {
                    // Any exception in the lookup chain lands here. This releases the lock that
                    // processStashClaim would otherwise release, and the player sees a database
                    // error.
                    securityManager.releaseStashProcessing(stashId);
                    plugin.getLogger().severe("Error claiming stash " + stashId + ": " + ex.getMessage());
                    player.sendMessage(plugin.getLanguageManager().getMessage("error-database"));
                    return null;
                });
    }

    /**
     * Runs on the main thread. The claimed mark is set before the atomic delete, so a concurrent
     * stashExists or claim already sees the stash as gone. If the delete reports failure, the mark
     * is undone and nothing is given. Items are handed over only after a successful delete, so
     * they can be received once.
     */
    private void processStashClaim(Player player, int stashId, ItemStack[] items,
                                   DiscordWebhook discord, NotificationManager notifications) {
        try {
            if (items == null) {
                player.sendMessage(plugin.getLanguageManager().getMessage("stash-expired"));
                return;
            }

            if (securityManager.isStashClaimed(stashId)) {
                player.sendMessage(plugin.getLanguageManager().getMessage("stash-expired"));
                return;
            }

            // The matching stash item must be in the player's hand when the claim is processed,
            // after the async lookup, not only when the claim started.
            ItemStack stashItem = itemManager.findStashItemInHand(player, stashId);
            if (stashItem == null) {
                player.sendMessage(plugin.getLanguageManager().getMessage("stash-not-in-hand"));
                return;
            }

            securityManager.markStashAsClaimed(stashId);

            boolean deleted = databaseManager.deleteStashAtomic(stashId, "CLAIMED");
            if (!deleted) {
                player.sendMessage(plugin.getLanguageManager().getMessage("stash-expired"));
                securityManager.unmarkStashAsClaimed(stashId);
                return;
            }

            // Items that do not fit come back as overflow and go to OverflowManager after the
            // stash item has been removed or consumed.
            List<ItemStack> overflow = itemManager.transferItemsToPlayer(player, items);

            // autoDeleteUsed, which defaults to true, decides whether the stash item is removed or
            // consumed.
            if (autoDeleteUsed) {
                itemManager.removeStashItem(stashItem);
            } else {
                itemManager.consumeStashItem(stashItem);
            }

            guiManager.playCollectSound(player);

            overflowManager.handleClaimOverflow(player, overflow);
            // Evicts the cached items and owner, so later lookups go to the database, where the
            // stash is now deleted.
            finalizeStashClaim(stashId);

            if (discord != null) {
                discord.sendStashClaimed(stashId, player.getName(), items.length);
            }

        } finally {
            securityManager.releaseStashProcessing(stashId);
        }
    }

    private void finalizeStashClaim(int stashId) {
        cacheManager.invalidateStash(stashId);
        cacheManager.invalidateOwner(stashId);
    }

    public void openOverflowStash(Player player) {
        overflowManager.openOverflowStash(player);
    }

    public void saveOverflowGui(Player player, Inventory inventory) {
        overflowManager.saveOverflowGui(player, inventory);
    }

    public void onPreviewClose(Player player) {
        guiManager.onPreviewClose(player);
    }

    /**
     * Answers from the cache first, then from the claimed set, and only then with a synchronous
     * database query, which blocks the calling thread on a miss.
     */
    public boolean stashExists(int stashId) {
        if (cacheManager.hasStash(stashId)) return true;
        if (securityManager.isStashClaimed(stashId)) return false;
        return databaseManager.verifyStashExists(stashId);
    }

    /**
     * Clears in-memory state only; database rows are left untouched.
     */
    public void resetAll() {
        cacheManager.invalidateAll();
        securityManager.resetAll();
    }

    public NamespacedKey getStashKey() {
        return itemManager.getStashKey();
    }

    public NamespacedKey getProtectedKey() {
        return itemManager.getProtectedKey();
    }

    public List<Map<String, Object>> getAllStashes() {
        return databaseManager.getAllStashes();
    }

    /**
     * Marks the stash claimed and evicts it before the async delete, so claims and existence
     * checks stop at once. The delete's result is not checked.
     */
    public void deleteStashById(int stashId) {
        securityManager.markStashAsClaimed(stashId);
        cacheManager.invalidateStash(stashId);
        cacheManager.invalidateOwner(stashId);

        CompletableFuture.runAsync(() ->
                databaseManager.deleteStashAtomic(stashId, "ADMIN_DELETE")
        );
    }

    /**
     * Falls back to a synchronous database read on a cache miss and does not cache that result.
     */
    public ItemStack[] getStashItemsById(int stashId) {
        ItemStack[] cached = cacheManager.getStash(stashId);
        return cached != null ? cached : databaseManager.getStash(stashId);
    }

    public void giveStashItemToPlayer(Player player, int stashId) {
        itemManager.giveStashItemToPlayer(player, stashId);
    }

    public Map<String, Object> getStashInfo(int stashId) {
        return databaseManager.getStashInfo(stashId);
    }

    /**
     * Memory state is cleared before the database delete, and the returned count comes from the
     * database.
     */
    public int deleteAllStashes() {
        cacheManager.invalidateAll();
        securityManager.resetAll();
        return databaseManager.deleteAllStashes();
    }

    public List<Map<String, Object>> getDeletedStashes() {
        return databaseManager.getDeletedStashes();
    }

    public boolean restoreStash(int archiveId) {
        return databaseManager.restoreStash(archiveId);
    }

    public OverflowManager getOverflowManager() {
        return overflowManager;
    }

    public Map<String, Object> getDeletedStashInfo(int archiveId) {
        return databaseManager.getDeletedStashInfo(archiveId);
    }
}
