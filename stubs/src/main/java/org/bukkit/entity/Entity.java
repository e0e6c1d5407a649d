// Stand-in for the Bukkit API: an entity with a place, a last damage cause and metadata.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.metadata.MetadataValue;

public abstract class Entity {
    private final UUID uniqueId;
    private final Map<String, List<MetadataValue>> metadata = new HashMap<>();
    protected Location location;
    private EntityDamageEvent lastDamageCause;

    protected Entity(UUID uniqueId, Location location) {
        this.uniqueId = uniqueId;
        this.location = location;
    }

    public UUID getUniqueId() { return uniqueId; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public void teleport(Location target) { location = target.clone(); }
    public EntityDamageEvent getLastDamageCause() { return lastDamageCause; }
    public void setLastDamageCause(EntityDamageEvent event) { lastDamageCause = event; }

    public void setMetadata(String key, MetadataValue value) {
        // Replaces every value under the key, where Bukkit keeps one value per owning plug-in and
        // replaces only that one.
        metadata.put(key, new ArrayList<>(List.of(value)));
    }

    public List<MetadataValue> getMetadata(String key) {
        return new ArrayList<>(metadata.getOrDefault(key, List.of()));
    }

    public boolean hasMetadata(String key) { return metadata.containsKey(key); }
}
