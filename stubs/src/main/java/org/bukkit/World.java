// Stand-in for the Bukkit API: a world that keeps the item entities dropped in it.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final List<Item> items = new ArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public Item dropItem(Location location, ItemStack item) {
        Item entity = new Item(this, location, item.clone());
        items.add(entity);
        return entity;
    }

    public List<Item> getItems() { return new ArrayList<>(items); }

    public void removeItem(Item item) { items.remove(item); }
}
