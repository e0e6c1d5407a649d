/*
 * Creates stash chest items and recognises them later by two persistent data tags on the item
 * meta: an integer stash id and a protection byte set to 1. A chest can be given to a player,
 * falling to the ground when the inventory is full, or dropped at a location with owner and time
 * metadata. The lookup methods return false or -1 for null, air or meta-less items.
 * transferItemsToPlayer returns whatever did not fit, and the overflow manager's
 * handleClaimOverflow can store that list.
 */
package org.dalvilix.avstash.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;
import org.dalvilix.avstash.AvStash;
import org.dalvilix.avstash.constants.PluginConstants;

/**
 * Manages stash item creation, validation, and lifecycle
 * Handles PDC operations and item transfers
 */
public class StashItemManager {
    private final AvStash plugin;
    private final StashSecurityManager securityManager;
    /**
     * The plugin namespace on both keys keeps tags with the same name from other plugins from
     * matching.
     */
    private final NamespacedKey stashKey;
    private final NamespacedKey protectedKey;

    public StashItemManager(AvStash plugin, StashSecurityManager securityManager) {
        this.plugin = plugin;
        this.securityManager = securityManager;
        this.stashKey = new NamespacedKey(plugin, PluginConstants.NBT.STASH_ID);
        this.protectedKey = new NamespacedKey(plugin, PluginConstants.NBT.STASH_PROTECTED);
    }

    public ItemStack createStashChest(Player player, int stashId) {
        // The name is uppercased, so "chest" works, and it defaults to "CHEST" when the key is
        // missing; getMaterial returns null for an unknown name, which is handled below.
        String materialName = plugin.getConfig().getString("settings.stash-material", "CHEST").toUpperCase();
        Material material = Material.getMaterial(materialName);

        if (material == null) {
            material = Material.CHEST;
            plugin.getLogger().warning("Invalid stash material in config: " + materialName + ". Defaulting to CHEST.");
        }

        ItemStack chest = new ItemStack(material);
        ItemMeta meta = chest.getItemMeta();

        // The player name is sanitized before it is put into the {player} placeholder of the
        // display name.
        String safeName = securityManager.sanitizeName(player.getName());
        String name = plugin.getLanguageManager().getMessage("chest-name").replace("{player}", safeName);
        meta.setDisplayName(name);
        meta.setLore(plugin.getLanguageManager().getList("chest-lore"));

        // PDC tags for identification and protection
        meta.getPersistentDataContainer().set(stashKey, PersistentDataType.INTEGER, stashId);
        // isProtectedStashItem accepts exactly this value, 1.
        meta.getPersistentDataContainer().set(protectedKey, PersistentDataType.BYTE, (byte) 1);

        // getItemMeta hands back a copy, so the name, lore and tags reach the item only through
        // this call.
        chest.setItemMeta(meta);
        return chest;
    }

    public void giveStashItemToPlayer(Player player, int stashId) {
        ItemStack chest = createStashChest(player, stashId);
        // addItem returns what did not fit. For a single chest, a non-empty map means nothing was
        // added, so the whole chest is dropped at the player's feet.
        HashMap<Integer, ItemStack> remaining = player.getInventory().addItem(chest);
        if (!remaining.isEmpty())
            player.getWorld().dropItem(player.getLocation(), chest);
    }

    public void dropStashItem(Player player, int stashId, Location location) {
        ItemStack chest = createStashChest(player, stashId);
        Item droppedItem = location.getWorld().dropItem(location, chest);

        // Zero velocity and no pickup delay leave the chest where it was dropped and let anyone
        // nearby pick it up at once.
        droppedItem.setVelocity(new Vector(0, 0, 0));
        droppedItem.setPickupDelay(0);
        // Entity metadata holds the owner's UUID string and the drop time in milliseconds; it
        // lives in memory only and is not saved with the entity.
        droppedItem.setMetadata("avstash_owner",
                new FixedMetadataValue(plugin, player.getUniqueId().toString()));
        droppedItem.setMetadata("avstash_time",
                new FixedMetadataValue(plugin, System.currentTimeMillis()));
    }

    /**
     * True only when the stored id equals expectedId exactly; an untagged item or one with another
     * id returns false.
     */
    public boolean isStashItem(ItemStack item, int expectedId) {
        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta())
            return false;
        Integer storedId = item.getItemMeta().getPersistentDataContainer()
                .get(stashKey, PersistentDataType.INTEGER);
        return storedId != null && storedId.equals(expectedId);
    }

    /**
     * Returns -1 whenever no stash id can be read.
     */
    public int getStashIdFromItem(ItemStack item) {
        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta())
            return -1;
        Integer storedId = item.getItemMeta().getPersistentDataContainer()
                .get(stashKey, PersistentDataType.INTEGER);
        return storedId != null ? storedId : -1;
    }

    public boolean isProtectedStashItem(ItemStack item) {
        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta())
            return false;
        // The stored byte is unboxed and compared with 1; a missing tag or any other value returns
        // false.
        Byte isProtected = item.getItemMeta().getPersistentDataContainer()
                .get(protectedKey, PersistentDataType.BYTE);
        return isProtected != null && isProtected == 1;
    }

    /**
     * The main hand is checked first, so it wins when both hands hold a matching chest; null when
     * neither does.
     */
    public ItemStack findStashItemInHand(Player player, int stashId) {
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (isStashItem(mainHand, stashId))
            return mainHand;

        ItemStack offHand = player.getInventory().getItemInOffHand();
        if (isStashItem(offHand, stashId))
            return offHand;

        return null;
    }

    /**
     * Each non-null stack is added in turn and may merge with stacks already held. For example, 64
     * stone with room for only 40 adds 40 and returns one stack of 24; an empty list means
     * everything fit.
     */
    public List<ItemStack> transferItemsToPlayer(Player player, ItemStack[] items) {
        List<ItemStack> overflow = new ArrayList<>();
        for (ItemStack item : items) {
            if (item == null)
                continue;
            HashMap<Integer, ItemStack> remaining = player.getInventory().addItem(item);
            overflow.addAll(remaining.values());
        }
        return overflow;
    }

    public void consumeStashItem(ItemStack item) {
        // With an amount of 1 this leaves 0, which Bukkit treats as an empty stack.
        item.setAmount(item.getAmount() - 1);
    }

    public void removeStashItem(ItemStack item) {
        // Clears the stack whatever its amount, unlike consumeStashItem, which takes only one.
        item.setAmount(0);
        item.setType(Material.AIR);
    }

    /**
     * Exposed so other classes can read or match the same tags that createStashChest writes.
     */
    public NamespacedKey getStashKey() {
        return stashKey;
    }

    public NamespacedKey getProtectedKey() {
        return protectedKey;
    }
}
