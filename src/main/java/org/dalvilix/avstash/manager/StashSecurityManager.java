/*
 * Holds the in-memory guards used around stash claims, previews and overflow saves. These are
 * per-player rate counters that expire a minute after creation, per-player claim cooldown and
 * overflow save times, and per-stash sets marking stashes as being processed or already claimed.
 * The collections are synchronized or concurrent because callers reach them from both async tasks
 * and the main thread. performCleanup prunes the time-stamped maps, cleanUpCaches maintains the
 * Caffeine caches, and resetAll wipes everything.
 */
package org.dalvilix.avstash.manager;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.entity.Player;
import org.dalvilix.avstash.AvStash;
import org.dalvilix.avstash.constants.PluginConstants;

public class StashSecurityManager {
    private final AvStash plugin;
    private final long claimCooldownMs;

    /**
     * Counters are mutated in place rather than rewritten, so the one-minute expiry counts from a
     * player's first request, giving a fixed window.
     */
    private final Cache<UUID, AtomicInteger> claimRateLimiter;
    private final Cache<UUID, AtomicInteger> previewRateLimiter;
    /**
     * Membership acts as a per-stash lock, since add returns false when the id is already present.
     */
    private final Set<Integer> processingStashes = Collections.synchronizedSet(new HashSet<>());
    private final Set<UUID> viewingPlayers = Collections.synchronizedSet(new HashSet<>());
    /**
     * Entries leave only through unmarkStashAsClaimed or resetAll; performCleanup does not prune
     * this set.
     */
    private final Set<Integer> claimedStashes = Collections.synchronizedSet(new HashSet<>());

    private final Map<UUID, Long> lastOverflowSave = new ConcurrentHashMap<>();
    private final Map<Integer, Long> activeClaimTimestamps = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastClaimTime = new ConcurrentHashMap<>();

    public StashSecurityManager(AvStash plugin) {
        this.plugin = plugin;

        int cooldownSeconds = plugin.getConfig().getInt(PluginConstants.Config.CLAIM_COOLDOWN,
                PluginConstants.Security.DEFAULT_CLAIM_COOLDOWN_SECONDS);
        this.claimCooldownMs = TimeUnit.SECONDS.toMillis(cooldownSeconds);

        this.claimRateLimiter = Caffeine.newBuilder()
                .expireAfterWrite(1, TimeUnit.MINUTES)
                .build();

        this.previewRateLimiter = Caffeine.newBuilder()
                .expireAfterWrite(1, TimeUnit.MINUTES)
                .build();
    }

    /**
     * Rejected calls still increment the counter. With a limit of 3, the fourth call in the same
     * minute returns false, and so does every later call until the entry expires.
     */
    public boolean checkClaimRateLimit(Player player) {
        AtomicInteger count = claimRateLimiter.get(player.getUniqueId(), k -> new AtomicInteger(0));
        return count.incrementAndGet() <= PluginConstants.Security.MAX_CLAIMS_PER_MINUTE;
    }

    public boolean checkPreviewRateLimit(Player player) {
        AtomicInteger count = previewRateLimiter.get(player.getUniqueId(), k -> new AtomicInteger(0));
        return count.incrementAndGet() <= PluginConstants.Security.MAX_PREVIEW_PER_MINUTE;
    }

    /**
     * The time is stored only when the check passes, so refusals don't extend the wait. With a
     * 5-second cooldown, claims at 0 s pass, a claim at 3 s fails, and a claim at 5 s passes.
     */
    public boolean checkClaimCooldown(Player player) {
        UUID uuid = player.getUniqueId();
        Long lastClaim = lastClaimTime.get(uuid);

        if (lastClaim != null) {
            long timeSince = System.currentTimeMillis() - lastClaim;
            if (timeSince < claimCooldownMs) {
                return false;
            }
        }

        lastClaimTime.put(uuid, System.currentTimeMillis());
        return true;
    }

    /**
     * Null or empty becomes Unknown. Truncation happens before stripping, so the result can be
     * shorter than the limit. A name made only of stripped characters becomes an empty string.
     */
    public String sanitizeName(String name) {
        if (name == null || name.isEmpty()) {
            return "Unknown";
        }

        if (name.length() > PluginConstants.Security.MAX_NAME_LENGTH) {
            name = name.substring(0, PluginConstants.Security.MAX_NAME_LENGTH);
        }

        name = name.replaceAll("[<>&\"']", "");

        // The second pass runs only when the pattern does not match. It keeps letters, digits,
        // underscore, whitespace and hyphen, since apostrophes were already removed.
        if (!name.matches(PluginConstants.Security.ALLOWED_NAME_PATTERN)) {
            name = name.replaceAll("[^a-zA-Z0-9_\\s\\-']", "");
        }

        return name;
    }

    public boolean isStashBeingProcessed(int stashId) {
        return processingStashes.contains(stashId);
    }

    public boolean markStashAsProcessing(int stashId) {
        return processingStashes.add(stashId);
    }

    public void releaseStashProcessing(int stashId) {
        processingStashes.remove(stashId);
    }

    public boolean isStashClaimed(int stashId) {
        return claimedStashes.contains(stashId);
    }

    public void markStashAsClaimed(int stashId) {
        claimedStashes.add(stashId);
    }

    public void unmarkStashAsClaimed(int stashId) {
        claimedStashes.remove(stashId);
    }

    /**
     * A two-second window, checked by claimStash against the time recorded just before its
     * database lookup.
     */
    public boolean isRecentlyClaimedTimestamp(int stashId) {
        Long lastClaim = activeClaimTimestamps.get(stashId);
        return lastClaim != null && System.currentTimeMillis() - lastClaim < 2000;
    }

    public void recordClaimTimestamp(int stashId) {
        activeClaimTimestamps.put(stashId, System.currentTimeMillis());
    }

    public boolean isPlayerViewing(Player player) {
        return viewingPlayers.contains(player.getUniqueId());
    }

    public void addViewingPlayer(UUID playerUuid) {
        viewingPlayers.add(playerUuid);
    }

    public void removeViewingPlayer(UUID playerUuid) {
        viewingPlayers.remove(playerUuid);
    }

    /**
     * Allows at most one overflow save per player per second, measured from the last recorded
     * save.
     */
    public boolean isOverflowSaveRateLimited(UUID playerUuid) {
        Long lastSave = lastOverflowSave.get(playerUuid);
        return lastSave != null && System.currentTimeMillis() - lastSave < 1000;
    }

    public void recordOverflowSave(UUID playerUuid) {
        lastOverflowSave.put(playerUuid, System.currentTimeMillis());
    }

    /**
     * Claim timestamps are dropped after an hour, and overflow save and claim cooldown times after
     * five minutes. Younger entries are kept.
     */
    public void performCleanup() {
        long oneHourAgo = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1);
        activeClaimTimestamps.entrySet().removeIf(entry -> entry.getValue() < oneHourAgo);

        long fiveMinutesAgo = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5);
        lastOverflowSave.entrySet().removeIf(entry -> entry.getValue() < fiveMinutesAgo);
        lastClaimTime.entrySet().removeIf(entry -> entry.getValue() < fiveMinutesAgo);
    }

    /**
     * Runs Caffeine's pending maintenance so expired counters are evicted even when no reads
     * happen.
     */
    public void cleanUpCaches() {
        claimRateLimiter.cleanUp();
        previewRateLimiter.cleanUp();
    }

    public void resetAll() {
        claimRateLimiter.invalidateAll();
        previewRateLimiter.invalidateAll();
        claimedStashes.clear();
        activeClaimTimestamps.clear();
        lastOverflowSave.clear();
        lastClaimTime.clear();
        processingStashes.clear();
        viewingPlayers.clear();
    }
}
