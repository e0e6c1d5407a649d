package org.dalvilix.avstash.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.dalvilix.avstash.AvStash;
import org.dalvilix.avstash.database.DatabaseManager;

/**
 * Manages overflow stash storage
 * Handles operations for storing excess items
 */
public class OverflowManager {
    private final AvStash plugin;
    private final DatabaseManager databaseManager;
    private final StashCacheManager cacheManager;
    private final StashSecurityManager securityManager;
    private final StashGuiManager guiManager;

    public OverflowManager(AvStash plugin, DatabaseManager databaseManager,
            StashCacheManager cacheManager, StashSecurityManager securityManager,
            StashGuiManager guiManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
        this.cacheManager = cacheManager;
        this.securityManager = securityManager;
        this.guiManager = guiManager;
    }

    /**
     * Adds items to a player's overflow stash
     * 
     * @param playerUuid UUID of the player
     * @param newItems   Items to add
     */
    public void addToOverflow(UUID playerUuid, List<ItemStack> newItems) {
        // Runs off the main thread. The cache is updated before the database so that later reads
        // see the merged list. The lock keeps another addition or a GUI save from reading the
        // same old list.
        CompletableFuture.runAsync(() -> {
            synchronized (this) {
                ItemStack[] current = getOverflowItems(playerUuid);
                ItemStack[] merged = mergeOverflowItems(current, newItems);
                cacheManager.putOverflow(playerUuid, merged);
                databaseManager.saveOverflow(playerUuid, merged);
            }
        });
    }

    /**
     * Gets the overflow items for a player
     */
    public ItemStack[] getOverflowItems(UUID playerUuid) {
        ItemStack[] cached = cacheManager.getOverflow(playerUuid);
        // On a cache miss this reads the database, which may give null. Callers here treat null as
        // nothing stored.
        return cached != null ? cached : databaseManager.getOverflow(playerUuid);
    }

    private ItemStack[] mergeOverflowItems(ItemStack[] existing, List<ItemStack> newItems) {
        // New items come first, then the existing ones, with no stacking. For example, 2 existing
        // plus 3 new gives 5 entries, with the new three at the front.
        List<ItemStack> merged = new ArrayList<>(newItems);
        if (existing != null) {
            Collections.addAll(merged, existing);
        }
        return merged.toArray(new ItemStack[0]);
    }

    /**
     * Opens the overflow stash GUI for a player
     */
    public void openOverflowStash(Player player) {
        // A player already viewing a stash gets a message and no second GUI.
        if (guiManager.isPlayerViewing(player)) {
            player.sendMessage(plugin.getLanguageManager().getMessage("already-viewing-stash"));
            return;
        }

        ItemStack[] cached = cacheManager.getOverflow(player.getUniqueId());
        if (cached != null) {
            guiManager.createOverflowGui(player, cached);
        } else {
            loadAndOpenOverflow(player);
        }
    }

    /**
     * Loads overflow items asynchronously and opens GUI
     */
    private void loadAndOpenOverflow(Player player) {
        CompletableFuture.supplyAsync(() -> databaseManager.getOverflow(player.getUniqueId()))
                .thenAccept(items -> {
                    // Messages and the GUI are handled on the main server thread. An empty or null
                    // result is not cached, so the next open queries the database again.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (items == null || items.length == 0) {
                            player.sendMessage(plugin.getLanguageManager().getMessage("stash-empty"));
                            return;
                        }
                        cacheManager.putOverflow(player.getUniqueId(), items);
                        guiManager.createOverflowGui(player, items);
                    });
                });
    }

    /**
     * Saves the overflow GUI contents to storage
     */
    public void saveOverflowGui(Player player, Inventory inventory) {
        UUID uuid = player.getUniqueId();

        // A rate-limited save is made again a second later. The viewing flag stays set until then,
        // so the stash can't be opened again with the old contents.
        if (securityManager.isOverflowSaveRateLimited(uuid)) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> saveOverflowGui(player, inventory), 20L);
            return;
        }

        securityManager.removeViewingPlayer(uuid);
        guiManager.playCloseSound(player);

        List<ItemStack> contents = guiManager.collectInventoryContents(inventory);
        contents.addAll(((StashHolder) inventory.getHolder()).getLeftovers());
        ItemStack[] array = contents.toArray(new ItemStack[0]);

        // An empty inventory removes both the cache entry and the stored row rather than keeping
        // an empty array.
        synchronized (this) {
            if (contents.isEmpty()) {
                cacheManager.invalidateOverflow(uuid);
            } else {
                cacheManager.putOverflow(uuid, array);
            }
        }
        securityManager.recordOverflowSave(uuid);

        // The cache already holds the new contents, so reads made during this write see them.
        CompletableFuture.runAsync(() -> {
            synchronized (this) {
                if (contents.isEmpty()) {
                    databaseManager.deleteOverflow(uuid);
                } else {
                    databaseManager.saveOverflow(uuid, array);
                }
            }
        });
    }

    /**
     * Handles overflow items when claiming a stash
     */
    public void handleClaimOverflow(Player player, List<ItemStack> overflow) {
        if (!overflow.isEmpty()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("stash-partial-overflow"));
            addToOverflow(player.getUniqueId(), overflow);
        } else {
            player.sendMessage(plugin.getLanguageManager().getMessage("stash-received"));
        }
    }
}
