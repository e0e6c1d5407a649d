package org.dalvilix.avstash.command;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.dalvilix.avstash.AvStash;
import org.dalvilix.avstash.manager.LanguageManager;
import org.dalvilix.avstash.manager.StashManager;

/**
 * Main command handler for the /stash command.
 * Opens the player's overflow stash.
 * Also handles admin commands like /stash reset.
 */
public class StashCommand implements CommandExecutor {

    private final AvStash plugin;
    private final StashManager stashManager;
    private final LanguageManager lang;

    public StashCommand(AvStash plugin, StashManager stashManager) {
        this.plugin = plugin;
        this.stashManager = stashManager;
        this.lang = plugin.getLanguageManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Reset is matched before the player check, so the console can run it. Any other first
        // argument falls through to opening the stash.
        if (args.length > 0 && args[0].equalsIgnoreCase("reset")) {
            // Reset requires avstash.admin even though the base command does not.
            if (!sender.hasPermission("avstash.admin")) {
                sender.sendMessage(lang.getMessage("admin-no-permission"));
                return true;
            }
            
            stashManager.resetAll();
            sender.sendMessage(lang.getMessage("admin-cache-reset"));
            return true;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage(lang.getMessage("admin-player-only"));
            return true;
        }

        // A player sender always gets their own overflow stash opened.
        stashManager.openOverflowStash(player);
        
        // Always true, so Bukkit never prints the usage text from plugin.yml.
        return true;
    }
}
