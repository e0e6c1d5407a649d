// Stand-in for the Bukkit API: the item types that the stand-in server and its tests use.
package org.bukkit;

public enum Material {
    AIR, CHEST, BARREL, DIRT, STONE, COBBLESTONE, OAK_LOG, TORCH, BREAD, APPLE,
    IRON_INGOT, GOLD_INGOT, DIAMOND, EMERALD, DIAMOND_SWORD, DIAMOND_PICKAXE, BOW, ARROW;

    public static Material getMaterial(String name) {
        for (Material material : values()) {
            if (material.name().equals(name)) return material;
        }
        return null;
    }

    public int getMaxStackSize() { return 64; }
}
