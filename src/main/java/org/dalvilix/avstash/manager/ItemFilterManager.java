package org.dalvilix.avstash.manager;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.dalvilix.avstash.AvStash;

/**
 * Decides which death drops go into a stash. In blacklist mode the listed materials stay out; in
 * whitelist mode only they go in. Drops kept out stay in the death drops (DROP) or are removed
 * (DELETE).
 */
public class ItemFilterManager {
    private final AvStash plugin;
    private boolean whitelist;
    private boolean deleteFiltered;
    private Set<Material> materials;

    public ItemFilterManager(AvStash plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        whitelist = plugin.getConfig().getString("item-filter.mode", "blacklist").equalsIgnoreCase("whitelist");
        deleteFiltered = plugin.getConfig().getString("item-filter.drop-type", "DROP").equalsIgnoreCase("DELETE");
        materials = EnumSet.noneOf(Material.class);
        for (String name : plugin.getConfig().getStringList("item-filter.items")) {
            Material material = Material.getMaterial(name.trim().toUpperCase());
            if (material == null) {
                plugin.getLogger().warning("Unknown material in item-filter.items: " + name);
            } else {
                materials.add(material);
            }
        }
    }

    public boolean isAllowed(ItemStack item) {
        return materials.contains(item.getType()) == whitelist;
    }

    public boolean shouldDeleteFiltered() {
        return deleteFiltered;
    }
}
