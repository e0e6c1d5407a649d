/*
 * Two item markers are used. An integer under the stash key identifies a stash chest and drives
 * onInteract, while a byte 1 under the protected key blocks placing and anvil use. Pickup
 * protection instead reads "avstash_owner" metadata on the dropped item entity. lastAnvilWarning
 * is shared across anvil events to rate-limit the warning per player.
 */
package org.dalvilix.avstash.listener;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataType;
import org.dalvilix.avstash.AvStash;
import org.dalvilix.avstash.constants.PluginConstants;
import org.dalvilix.avstash.discord.DiscordWebhook;
import org.dalvilix.avstash.manager.NotificationManager;
import org.dalvilix.avstash.manager.StashManager;

/**
 * Handles the stash chest in the world: clicks claim or preview it, and it can't be placed,
 * renamed on an anvil or picked up by anyone but its owner. Also greets joining players with
 * their overflow notice.
 */
public class MainListener implements Listener {
    private final AvStash plugin;
    private final StashManager stashManager;
    private final DiscordWebhook discordWebhook;
    private final NotificationManager notificationManager;
    /**
     * Holds each player's last anvil-warning time in milliseconds; entries are added but never
     * removed here.
     */
    private final Map<UUID, Long> lastAnvilWarning = new ConcurrentHashMap<>();

    public MainListener(AvStash plugin, StashManager stashManager, DiscordWebhook discordWebhook,
                        NotificationManager notificationManager) {
        this.plugin = plugin;
        this.stashManager = stashManager;
        this.discordWebhook = discordWebhook;
        this.notificationManager = notificationManager;
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        ItemStack item = event.getItem();
        // An item without meta can't carry the stash key, so the event is left untouched.
        if (item == null || !item.hasItemMeta()) return;
        Integer stashId = item.getItemMeta().getPersistentDataContainer().get(stashManager.getStashKey(), PersistentDataType.INTEGER);
        if (stashId == null) return;

        // The chest is never placed, whichever click it was.
        event.setCancelled(true);
        Action action = event.getAction();
        // Right clicks claim and left clicks preview; any other action, such as a physical one, is
        // only cancelled.
        if (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK) {
            stashManager.claimStash(event.getPlayer(), stashId, discordWebhook, notificationManager);
        } else if (action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK) {
            stashManager.openPreview(event.getPlayer(), stashId);
        }
    }

    /**
     * With ignoreCancelled, placements already cancelled elsewhere skip the check.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (isProtected(event.getItemInHand())) event.setCancelled(true);
    }

    @EventHandler
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        // One protected item in any slot the anvil reports clears the result, so nothing can be
        // taken out.
        for (ItemStack item : event.getInventory().getContents()) {
            if (isProtected(item)) {
                event.setResult(null);
                warnAnvil(event.getView().getPlayer());
                return;
            }
        }
    }

    private void warnAnvil(HumanEntity player) {
        // The config value is in seconds and becomes milliseconds as a long. Example: 5 gives
        // 5000, so warnings at 0 ms and 5000 ms are sent and one at 3000 ms is not; 0 or less
        // warns every time.
        long cooldown = plugin.getConfig().getInt(PluginConstants.Config.ANVIL_WARNING_COOLDOWN,
                PluginConstants.Security.DEFAULT_ANVIL_WARNING_COOLDOWN_SECONDS) * 1000L;
        long now = System.currentTimeMillis();
        Long last = lastAnvilWarning.get(player.getUniqueId());
        // The time is stored only when a warning is sent, so events inside the cooldown don't push
        // it back.
        if (last == null || now - last >= cooldown) {
            lastAnvilWarning.put(player.getUniqueId(), now);
            player.sendMessage(plugin.getLanguageManager().getMessage("anvil-blocked"));
        }
    }

    /**
     * A dropped stash chest carries its owner's UUID; nobody else picks it up.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        List<MetadataValue> owner = event.getItem().getMetadata("avstash_owner");
        if (owner.isEmpty()) return;
        // Any entity that isn't a player is refused. A player is compared by UUID string against
        // the first metadata value only.
        if (!(event.getEntity() instanceof Player player) || !owner.get(0).asString().equals(player.getUniqueId().toString())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // notifyOverflow checks its own enabled flag and does its lookup off the main thread, so
        // joining isn't delayed.
        notificationManager.notifyOverflow(event.getPlayer());
    }

    private boolean isProtected(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        Byte value = item.getItemMeta().getPersistentDataContainer().get(stashManager.getProtectedKey(), PersistentDataType.BYTE);
        // Only the byte 1 counts; any other stored byte leaves the item unprotected.
        return value != null && value == 1;
    }
}
