/*
 * Builds the chest GUIs for stash previews and overflow stashes, and plays the sounds set in the
 * config. Each GUI is tagged with a StashHolder, and the viewer is registered with the security
 * manager before the inventory opens; onPreviewClose, or the overflow save path, clears that
 * registration. The four sounds are read once, in the constructor, and fall back to a default
 * sound on any parse error.
 */
package org.dalvilix.avstash.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.dalvilix.avstash.AvStash;
import org.dalvilix.avstash.constants.PluginConstants;

/**
 * Manages GUI operations for stash inventories
 * Handles inventory creation, content management, and view tracking
 */
public class StashGuiManager {

    private final AvStash plugin;
    private final StashSecurityManager securityManager;

    // Sound configurations from config
    private final SoundConfig createSound;
    private final SoundConfig openSound;
    private final SoundConfig collectSound;
    private final SoundConfig closeSound;

    /**
     * Immutable value for one configured sound, handed unchanged to Player.playSound.
     */
    public static class SoundConfig {
        public final Sound sound;
        public final float volume;
        public final float pitch;

        public SoundConfig(Sound sound, float volume, float pitch) {
            this.sound = sound;
            this.volume = volume;
            this.pitch = pitch;
        }
    }

    public StashGuiManager(AvStash plugin, StashSecurityManager securityManager) {
        this.plugin = plugin;
        this.securityManager = securityManager;

        // Load sound configs
        this.createSound = parseSoundConfig("settings.create-sound", Sound.ENTITY_PLAYER_LEVELUP);
        this.openSound = parseSoundConfig("settings.open-sound", Sound.BLOCK_CHEST_OPEN);
        this.collectSound = parseSoundConfig("settings.collect-sound", Sound.ENTITY_PLAYER_LEVELUP);
        this.closeSound = parseSoundConfig("settings.close-sound", Sound.BLOCK_CHEST_CLOSE);
    }

    /**
     * Accepts two layouts: a section with sound, volume and pitch keys, or a single string
     * "SOUND:VOLUME:PITCH" in which volume and pitch are optional. Any exception returns the
     * caller's fallback sound at default volume and pitch.
     */
    private SoundConfig parseSoundConfig(String path, Sound fallback) {
        try {
            // Check if it's a section with sound/volume/pitch or just a string
            if (plugin.getConfig().isConfigurationSection(path)) {
                String soundName = plugin.getConfig().getString(path + ".sound");
                float volume = (float) plugin.getConfig().getDouble(path + ".volume", PluginConstants.Sound.DEFAULT_VOLUME);
                float pitch = (float) plugin.getConfig().getDouble(path + ".pitch", PluginConstants.Sound.DEFAULT_PITCH);
                // An unknown sound name makes this throw, and the catch below turns that into the
                // fallback, even when volume and pitch were valid.
                Sound sound = Sound.valueOf(soundName);
                return new SoundConfig(sound, volume, pitch);
            } else {
                String config = plugin.getConfig().getString(path);
                // A missing or empty string returns the fallback without going through the
                // exception path.
                if (config == null || config.isEmpty())
                    return new SoundConfig(fallback, PluginConstants.Sound.DEFAULT_VOLUME, PluginConstants.Sound.DEFAULT_PITCH);

                // Format: SOUND:VOLUME:PITCH
                String[] parts = config.split(":");
                // For example, "BLOCK_CHEST_OPEN:0.5" gives that sound at volume 0.5 with the
                // default pitch; any parts after the third are ignored.
                Sound sound = Sound.valueOf(parts[0].trim());
                float volume = PluginConstants.Sound.DEFAULT_VOLUME;
                float pitch = PluginConstants.Sound.DEFAULT_PITCH;

                // A value that is not a number, such as "loud", makes parseFloat throw, so the
                // whole entry falls back, including a sound name that was valid.
                if (parts.length > 1)
                    volume = Float.parseFloat(parts[1].trim());
                if (parts.length > 2)
                    pitch = Float.parseFloat(parts[2].trim());

                return new SoundConfig(sound, volume, pitch);
            }
        } catch (Exception e) {
            // The fallback is the caller's default sound, never a partly parsed result.
            return new SoundConfig(fallback, PluginConstants.Sound.DEFAULT_VOLUME, PluginConstants.Sound.DEFAULT_PITCH);
        }
    }

    /**
     * Opens a standard stash GUI for preview mode
     */
    public void openPreviewGui(Player player, int stashId, ItemStack[] items) {
        String title = plugin.getLanguageManager().getMessage("gui-title-preview");
        // The holder records the stash id and previewMode true, so the inventory can later be
        // recognised as a read-only preview from its holder alone.
        Inventory gui = Bukkit.createInventory(
                new StashHolder(stashId, true), PluginConstants.Inventory.GUI_SIZE, title);

        addItemsToInventory(gui, items);
        // Registered before opening, so isPlayerViewing is already true while the GUI is shown;
        // onPreviewClose clears it.
        securityManager.addViewingPlayer(player.getUniqueId());
        player.openInventory(gui);
        playOpenSound(player);
        player.sendMessage(plugin.getLanguageManager().getMessage("stash-preview-hint"));
    }

    /**
     * Opens an overflow stash GUI
     */
    public void createOverflowGui(Player player, ItemStack[] items) {
        // Overflow GUIs have no stash of their own, so they carry id -1 and previewMode false.
        StashHolder holder = new StashHolder(-1, false);
        Inventory gui = Bukkit.createInventory(
                holder, PluginConstants.Inventory.GUI_SIZE,
                plugin.getLanguageManager().getMessage("gui-title"));

        // Stacks that do not fit the GUI are kept on the holder, so saving the GUI writes them
        // back together with the visible items instead of losing them.
        holder.getLeftovers().addAll(addItemsToInventory(gui, items));
        securityManager.addViewingPlayer(player.getUniqueId());
        player.openInventory(gui);
        playOpenSound(player);
    }

    public List<ItemStack> addItemsToInventory(Inventory inv, ItemStack[] items) {
        // addItem merges with matching stacks, so the array's slot positions are not kept. Null
        // entries are skipped, and what does not fit is returned.
        List<ItemStack> leftovers = new ArrayList<>();
        // The array itself must not be null; only its entries may be null.
        for (ItemStack item : items) {
            if (item != null)
                leftovers.addAll(inv.addItem(item).values());
        }
        return leftovers;
    }

    public List<ItemStack> collectInventoryContents(Inventory inventory) {
        List<ItemStack> contents = new ArrayList<>();
        // Skips null and AIR slots, so the list follows slot order with no gaps. A GUI emptied by
        // the player yields an empty list, which the overflow save treats as a delete.
        for (ItemStack item : inventory.getContents()) {
            if (item != null && item.getType() != Material.AIR)
                contents.add(item);
        }
        return contents;
    }

    public boolean isPlayerViewing(Player player) {
        return securityManager.isPlayerViewing(player);
    }

    /**
     * Clears the viewing flag that openPreviewGui set, so the player can open a stash again.
     */
    public void onPreviewClose(Player player) {
        securityManager.removeViewingPlayer(player.getUniqueId());
        playCloseSound(player);
    }

    public void removeViewingPlayer(UUID playerUuid) {
        securityManager.removeViewingPlayer(playerUuid);
    }

    public void playCreateSound(Player player) {
        playSound(player, createSound);
    }

    public void playOpenSound(Player player) {
        playSound(player, openSound);
    }

    public void playCollectSound(Player player) {
        playSound(player, collectSound);
    }

    public void playCloseSound(Player player) {
        playSound(player, closeSound);
    }

    private void playSound(Player player, SoundConfig soundConfig) {
        // Played at the player's own location through the player, so only that player hears it.
        player.playSound(player.getLocation(), soundConfig.sound, soundConfig.volume, soundConfig.pitch);
    }

    public SoundConfig getCreateSound() {
        return createSound;
    }

    public SoundConfig getOpenSound() {
        return openSound;
    }

    public SoundConfig getCollectSound() {
        return collectSound;
    }

    public SoundConfig getCloseSound() {
        return closeSound;
    }
}
