package org.dalvilix.avstash.manager;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

// InventoryHolder for stash GUIs
// previewMode marks the inventory as a read-only preview
public class StashHolder implements InventoryHolder {
    /**
     * Overflow GUIs use -1 here.
     */
    private final int stashId;
    private final boolean previewMode;

    public StashHolder(int stashId, boolean previewMode) {
        this.stashId = stashId;
        this.previewMode = previewMode;
    }

    public int getStashId() {
        return stashId;
    }

    public boolean isPreviewMode() {
        return previewMode;
    }

    /**
     * No inventory is kept. The holder only tags an inventory with a stash id and mode.
     */
    @Override
    public Inventory getInventory() {
        return null;
    }
}
