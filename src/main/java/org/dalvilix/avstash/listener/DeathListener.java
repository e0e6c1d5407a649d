/*
 * onPlayerDeath runs at HIGHEST priority, so it sees the drop list after lower-priority handlers
 * have changed it. It returns early for kept inventories, empty drops or a place the
 * WorldGuardHook refuses. Otherwise it splits the drops through the ItemFilterManager and gives
 * the kept items, place and damage cause to StashManager.createStash. The webhook and notification
 * manager are held only to be passed on to that call.
 */
package org.dalvilix.avstash.listener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.dalvilix.avstash.AvStash;
import org.dalvilix.avstash.discord.DiscordWebhook;
import org.dalvilix.avstash.hooks.WorldGuardHook;
import org.dalvilix.avstash.manager.ItemFilterManager;
import org.dalvilix.avstash.manager.NotificationManager;
import org.dalvilix.avstash.manager.StashManager;

/**
 * Moves a dying player's drops into a stash, unless the death keeps the inventory or the region
 * rules forbid a stash there. Drops the item filter keeps out stay in the drops or are deleted.
 */
public class DeathListener implements Listener {
    private final AvStash plugin;
    private final StashManager stashManager;
    private final WorldGuardHook worldGuardHook;
    private final ItemFilterManager itemFilterManager;
    private final DiscordWebhook discordWebhook;
    private final NotificationManager notificationManager;

    public DeathListener(AvStash plugin, StashManager stashManager, WorldGuardHook worldGuardHook,
                         ItemFilterManager itemFilterManager, DiscordWebhook discordWebhook,
                         NotificationManager notificationManager) {
        this.plugin = plugin;
        this.stashManager = stashManager;
        this.worldGuardHook = worldGuardHook;
        this.itemFilterManager = itemFilterManager;
        this.discordWebhook = discordWebhook;
        this.notificationManager = notificationManager;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerDeath(PlayerDeathEvent event) {
        if (event.getKeepInventory() || event.getDrops().isEmpty()) return;

        Player player = event.getEntity();
        Location deathLocation = player.getLocation();
        // Returning before the drop list is touched leaves every item to drop normally.
        if (!worldGuardHook.canCreateStash(deathLocation)) return;

        List<ItemStack> stashItems = new ArrayList<>();
        // Removing through the iterator edits the event's own drop list, so whatever stays in it
        // is dropped by the server. Example: drops [DIAMOND, DIRT] with DIRT blacklisted:
        // stashItems = [DIAMOND]; drops keep [DIRT] in DROP mode and end empty in DELETE mode.
        Iterator<ItemStack> drops = event.getDrops().iterator();
        while (drops.hasNext()) {
            ItemStack item = drops.next();
            if (itemFilterManager.isAllowed(item)) {
                stashItems.add(item);
                drops.remove();
            } else if (itemFilterManager.shouldDeleteFiltered()) {
                drops.remove();
            }
        }

        EntityDamageEvent lastDamage = player.getLastDamageCause();
        // stashItems may be empty when the filter keeps every drop out; createStash is still
        // called. The cause is null when the player has no recorded last damage.
        stashManager.createStash(player, stashItems, deathLocation,
                lastDamage != null ? lastDamage.getCause() : null, discordWebhook, notificationManager);
    }
}
