/*
 * Each handler recognises a stash inventory by its StashHolder and ignores any other holder.
 * Clicks and drags are cancelled only in preview mode. On close, a preview reports to
 * onPreviewClose, while a non-preview holder with stash id -1 hands its inventory to
 * saveOverflowGui.
 */
package org.dalvilix.avstash.listener;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.dalvilix.avstash.AvStash;
import org.dalvilix.avstash.manager.StashHolder;
import org.dalvilix.avstash.manager.StashManager;

/**
 * Keeps stash previews read-only and hands closed stash inventories back to the stash manager.
 */
public class GuiListener implements Listener {
    private final AvStash plugin;
    private final StashManager stashManager;

    public GuiListener(AvStash plugin, StashManager stashManager) {
        this.plugin = plugin;
        this.stashManager = stashManager;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Drags fire their own event, so onDrag needs the same cancel for the preview to stay
        // unchanged.
        if (event.getInventory().getHolder() instanceof StashHolder holder && holder.isPreviewMode()) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof StashHolder holder && holder.isPreviewMode()) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        // Only players are passed on; a closing HumanEntity that isn't a Player is ignored.
        if (!(event.getInventory().getHolder() instanceof StashHolder holder) || !(event.getPlayer() instanceof Player player)) {
            return;
        }
        if (holder.isPreviewMode()) {
            stashManager.onPreviewClose(player);
        } else if (holder.getStashId() == -1) {
            stashManager.saveOverflowGui(player, event.getInventory());
        }
    }
}
