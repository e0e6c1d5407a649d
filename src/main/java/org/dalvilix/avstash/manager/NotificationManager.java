package org.dalvilix.avstash.manager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.dalvilix.avstash.AvStash;

/**
 * Tells a joining player how many items wait in their overflow stash, while notifications are
 * enabled. The lookup runs off the main thread; the message is sent on it.
 */
public class NotificationManager {
    private final AvStash plugin;
    private final OverflowManager overflowManager;
    private boolean enabled;

    public NotificationManager(AvStash plugin, OverflowManager overflowManager) {
        this.plugin = plugin;
        this.overflowManager = overflowManager;
        reload();
    }

    public void reload() {
        enabled = plugin.getConfig().getBoolean("notifications.enabled", true);
    }

    public void notifyOverflow(Player player) {
        if (!enabled) return;

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            ItemStack[] items = overflowManager.getOverflowItems(player.getUniqueId());
            int count = 0;
            if (items != null) {
                for (ItemStack item : items) {
                    if (item != null) count++;
                }
            }
            if (count == 0) return;

            String message = plugin.getLanguageManager().getMessage("overflow-notification", "{count}", String.valueOf(count));
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (player.isOnline()) player.sendMessage(message);
            });
        });
    }
}
