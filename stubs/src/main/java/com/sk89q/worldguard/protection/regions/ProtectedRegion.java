// Stand-in for the WorldGuard API: a named box of blocks in one world, corners included.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;

public class ProtectedRegion {
    private final String id;
    private final String world;
    private final int[] min;
    private final int[] max;

    public ProtectedRegion(String id, String world, int[] corner1, int[] corner2) {
        this.id = id;
        this.world = world;
        this.min = new int[3];
        this.max = new int[3];
        for (int i = 0; i < 3; i++) {
            min[i] = Math.min(corner1[i], corner2[i]);
            max[i] = Math.max(corner1[i], corner2[i]);
        }
    }

    public String getId() { return id; }

    /**
     * Unlike WorldGuard, whose regions hold no world, this stub also compares the world name.
     */
    boolean contains(Location location) {
        int[] block = {location.getBlockX(), location.getBlockY(), location.getBlockZ()};
        for (int i = 0; i < 3; i++) {
            if (block[i] < min[i] || block[i] > max[i]) return false;
        }
        return world.equals(location.getWorldName());
    }
}
