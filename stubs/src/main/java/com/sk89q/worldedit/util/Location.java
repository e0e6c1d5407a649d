// Stand-in for the WorldEdit API: a block position in a named world.
package com.sk89q.worldedit.util;

public class Location {
    private final String worldName;
    private final int blockX;
    private final int blockY;
    private final int blockZ;

    public Location(String worldName, int blockX, int blockY, int blockZ) {
        this.worldName = worldName;
        this.blockX = blockX;
        this.blockY = blockY;
        this.blockZ = blockZ;
    }

    public String getWorldName() { return worldName; }
    public int getBlockX() { return blockX; }
    public int getBlockY() { return blockY; }
    public int getBlockZ() { return blockZ; }
}
