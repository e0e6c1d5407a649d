// Stand-in for the Bukkit API: an online player. Messages and sounds print as "[Name] text".
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;

public class Player extends HumanEntity implements OfflinePlayer {
    private final boolean op;
    private boolean online = true;

    public Player(String name, UUID uniqueId, Location location, boolean op) {
        super(name, uniqueId, location);
        this.op = op;
    }

    public boolean isOp() { return op; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }

    @Override
    public boolean hasPermission(String permission) {
        // Only the declared default decides here, where Bukkit also applies the permission
        // attachments given to the player.
        String def = Bukkit.getPluginManager().getPermissionDefault(permission);
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    @Override
    public void sendMessage(String message) { Bukkit.getServer().print("[" + getName() + "] " + message); }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        Bukkit.getServer().print("[" + getName() + "] sound " + sound + " " + volume + " " + pitch);
    }
}
