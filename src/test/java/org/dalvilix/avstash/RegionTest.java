/*
 * Tests where stashes may be made under coordinate regions and WorldGuard regions in blacklist and
 * whitelist mode. Also tests how the item filter sorts drops, and that region commands write
 * config.yml. dieAt kills Steve holding a diamond at a given place and reads the ground. It
 * reports a chest as "stash" and loose diamonds as "items", then clears the ground.
 */
package org.dalvilix.avstash;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class RegionTest extends ServerTest {

    /**
     * %s takes the mode. The coordinate box runs from 0,0,0 to 10,10,10 in world, and "spawn" gets
     * its bounds from each test's region line.
     */
    private static final String REGIONS = "regions:\n  mode: %s\n  coordinate-regions: ['world,0,0,0,10,10,10']\n  worldguard-regions: [spawn]\n";

    /** Dies at a place and tells whether a stash chest or the items lie there. */
    private String dieAt(String x, String y, String z) throws Exception {
        run("item Steve DIAMOND", "move Steve world " + x + " " + y + " " + z, "die Steve");
        String ground = run("ground");
        run("pickup Steve", "quit Steve", "join Steve");
        // Chest is checked first, because a stash shows as a chest on the ground.
        return ground.contains("CHEST") ? "stash" : ground.contains("DIAMOND") ? "items" : "nothing";
    }

    @Test
    void blacklistedRegionsLeaveTheItemsOnTheGround() throws Exception {
        start(String.format(REGIONS, "blacklist"));
        run("region spawn world 100 0 100 110 100 110", "join Steve");
        // 10, 10, 0 lies on the box's edge, and edges count as inside.
        assertEquals("items", dieAt("10", "10", "0"));
        // This is inside spawn: 110.9 falls in block 110, which is the box's maximum z.
        assertEquals("items", dieAt("105.5", "50", "110.9"));
        // x 11 is one block past the box's maximum of 10.
        assertEquals("stash", dieAt("11", "5", "5"));
        assertEquals("stash", dieAt("50", "50", "50"));
    }

    @Test
    void whitelistedRegionsAreTheOnlyPlacesForStashes() throws Exception {
        start(String.format(REGIONS, "whitelist"));
        run("region spawn world 100 0 100 110 100 110", "join Steve");
        assertEquals("stash", dieAt("0", "0", "0"));
        // 100, 100, 100 is a corner of spawn.
        assertEquals("stash", dieAt("100", "100", "100"));
        assertEquals("items", dieAt("-1", "5", "5"));
    }

    @Test
    void itemFilterKeepsBlacklistedDropsOutAndDropsOrDeletesThem() throws Exception {
        start("item-filter:\n  items: [DIRT]\n");
        run("join Steve", "item Steve DIRT 5", "item Steve DIAMOND 3", "die Steve");
        // With the default filter, DIRT is dropped loose and only the diamonds go into the stash.
        assertContains(run("ground"), "DIRT x5", "CHEST");
        assertContains(run("stashadmin info 1"), "Items: 1");

        plugin().getConfig().set("item-filter.drop-type", "DELETE");
        // In whitelist mode only DIRT may enter the stash; DELETE removes the diamonds instead of
        // dropping them.
        plugin().getConfig().set("item-filter.mode", "whitelist");
        plugin().getItemFilterManager().reload();
        // Alex dies at 50, 0, 50, away from any region, so the stash is made.
        run("pickup Steve", "join Alex", "item Alex DIRT 5", "item Alex DIAMOND 3", "move Alex world 50 0 50", "die Alex");
        String ground = run("ground");
        assertContains(ground, "ground world 50.0 0.0 50.0: CHEST x1 \"Alex's Stash\"");
        assertLacks(ground, "DIAMOND");
        assertContains(run("stashadmin info 2"), "Items: 1");
    }

    @Test
    void regionCommandsSaveTheConfig() throws Exception {
        start("");
        run("join Admin op");
        // Without a world prefix, the region is added in the player's world, "world".
        assertContains(run("as Admin stashadmin region add 0,0,0,10,10,10"), "Coordinate region world,0,0,0,10,10,10 added.");
        // The added region applies at once: no stash inside the blacklisted box.
        run("item Admin DIAMOND", "move Admin world 5 5 5", "die Admin");
        String ground = run("ground", "pickup Admin");
        assertContains(ground, "DIAMOND x1");
        assertLacks(ground, "CHEST");
        // Seven comma-separated parts add a coordinate region, and a bare name adds a WorldGuard
        // region.
        assertContains(run("stashadmin region add world,20,0,20,30,10,30", "stashadmin region add spawn"),
                "WorldGuard region spawn added.");
        assertContains(run("stashadmin region add spawn"), "That region is already listed.");
        assertContains(run("stashadmin region mode", "stashadmin region mode nonsense"), "Region mode: BLACKLIST",
                "The mode must be blacklist or whitelist.");
        // The mode name is matched ignoring case and is written in lowercase.
        assertContains(run("stashadmin region mode WhiteList"), "Region mode set to WHITELIST.");
        assertContains(run("stashadmin region remove world,20,0,20,30,10,30", "stashadmin region remove nowhere"),
                "Coordinate region world,20,0,20,30,10,30 removed.", "That region is not listed.");
        assertContains(run("stashadmin region list"), "Mode: WHITELIST", "WorldGuard regions (1):", " - spawn", " - world,0,0,0,10,10,10");

        // The file is read back from disk to prove the commands saved it.
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(new File(dataFolder(), "config.yml"));
        assertEquals("whitelist", saved.getString("regions.mode"));
        assertEquals(List.of("world,0,0,0,10,10,10"), saved.getStringList("regions.coordinate-regions"));
        assertEquals(List.of("spawn"), saved.getStringList("regions.worldguard-regions"));
    }
}
