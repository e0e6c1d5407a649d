package org.dalvilix.avstash.manager;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

// InventoryHolder for stash GUIs
// previewMode marks the inventory as a read-only preview
public class StashHolder implements InventoryHolder {
    /**
     * Overflow GUIs use -1 here.
     */
    private final int stashId;
    private final boolean previewMode;
    /**
     * Overflow entries that did not fit the 54 slots. They are saved again with the shown items.
     */
    private final List<ItemStack> leftovers = new ArrayList<>();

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

    public List<ItemStack> getLeftovers() {
        return leftovers;
    }

    /**
     * No inventory is kept. The holder tags an inventory with a stash id and mode.
     */
    @Override
    public Inventory getInventory() {
        return null;
    }
}
