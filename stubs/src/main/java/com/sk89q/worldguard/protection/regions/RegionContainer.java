// Stand-in for the WorldGuard API: holds the regions that the stand-in server's "region" line
// defines (addRegion is this stand-in's own).
package com.sk89q.worldguard.protection.regions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RegionContainer {
    private final List<ProtectedRegion> regions = new CopyOnWriteArrayList<>();

    public void addRegion(ProtectedRegion region) {
        regions.removeIf(existing -> existing.getId().equals(region.getId()));
        regions.add(region);
    }

    public RegionQuery createQuery() { return new RegionQuery(regions); }
}
