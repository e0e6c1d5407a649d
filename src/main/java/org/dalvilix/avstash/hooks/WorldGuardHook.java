/*
 * canCreateStash is the only public check: it ORs the coordinate-box test with the WorldGuard
 * test, then keeps that result in whitelist mode and inverts it otherwise. reload reads the mode
 * and both lists from the config. The constructor calls it, so the hook works at once, and a later
 * call replaces the lists used by the next check.
 */
package org.dalvilix.avstash.hooks;

import java.util.List;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.dalvilix.avstash.AvStash;
import org.dalvilix.avstash.constants.PluginConstants;

/**
 * Decides whether a stash may be made at a place. Listed regions are coordinate boxes stored as
 * "world,x1,y1,z1,x2,y2,z2" (corners in either order, both included) and WorldGuard region ids,
 * checked only while WorldGuard is loaded. In blacklist mode no stash is made inside a listed
 * region; in whitelist mode only inside one.
 */
public class WorldGuardHook {
    private final AvStash plugin;
    private String mode;
    private List<String> worldGuardRegions;
    private List<String> coordinateRegions;

    public WorldGuardHook(AvStash plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        mode = plugin.getConfig().getString(PluginConstants.Config.REGION_MODE, PluginConstants.Config.DEFAULT_REGION_MODE);
        worldGuardRegions = plugin.getConfig().getStringList("regions.worldguard-regions");
        coordinateRegions = plugin.getConfig().getStringList("regions.coordinate-regions");
    }

    public boolean canCreateStash(Location location) {
        // The || short-circuits, so the WorldGuard query runs only when no coordinate box matched.
        boolean listed = isInCoordinateRegion(location) || isInWorldGuardRegion(location);
        // Any mode other than "whitelist" (case ignored) acts as blacklist. Example: a place
        // inside a listed box gives listed = true, so whitelist allows it and blacklist refuses
        // it.
        return mode.equalsIgnoreCase(PluginConstants.RegionMode.WHITELIST) ? listed : !listed;
    }

    private boolean isInCoordinateRegion(Location location) {
        int[] block = {location.getBlockX(), location.getBlockY(), location.getBlockZ()};
        for (String region : coordinateRegions) {
            String[] parts = region.split(",");
            // Entries that don't split into exactly seven fields, or that name another world, are
            // skipped without a warning; the world name must match exactly after trimming, case
            // included.
            if (parts.length != 7 || !parts[0].trim().equals(location.getWorld().getName())) {
                continue;
            }
            try {
                boolean inside = true;
                for (int axis = 0; axis < 3; axis++) {
                    int a = Integer.parseInt(parts[axis + 1].trim());
                    int b = Integer.parseInt(parts[axis + 4].trim());
                    // min and max let corners come in either order, and both bounds count.
                    // Example: x1 = 10, x2 = -5 and block x = 0 gives -5 <= 0 <= 10; the block
                    // must pass on all three axes.
                    inside &= block[axis] >= Math.min(a, b) && block[axis] <= Math.max(a, b);
                }
                if (inside) {
                    return true;
                }
            } catch (NumberFormatException e) {
                // The warning repeats on every check that reaches this entry, and the loop goes on
                // to the next entry.
                plugin.getLogger().warning("Invalid coordinate region: " + region);
            }
        }
        return false;
    }

    private boolean isInWorldGuardRegion(Location location) {
        // The WorldGuard API is reached only while WorldGuard is enabled and at least one region
        // id is listed; otherwise this test is simply false.
        if (worldGuardRegions.isEmpty() || !Bukkit.getPluginManager().isPluginEnabled("WorldGuard")) {
            return false;
        }
        for (ProtectedRegion region : WorldGuard.getInstance().getPlatform().getRegionContainer()
                .createQuery().getApplicableRegions(BukkitAdapter.adapt(location))) {
            // Listed ids match region ids regardless of case; one applicable region on the list is
            // enough.
            if (worldGuardRegions.stream().anyMatch(id -> id.equalsIgnoreCase(region.getId()))) {
                return true;
            }
        }
        return false;
    }
}
