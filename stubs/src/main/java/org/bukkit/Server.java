// Stand-in for the Bukkit API: the server's registry of worlds, players, plug-ins, commands and
// tasks. Output for players and the console goes through print, to stdout and to the kept log.
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.StandInScheduler;

public class Server {
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final StandInScheduler scheduler = new StandInScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());

    public void print(String line) {
        String plain = line.replaceAll("§.", "");
        output.add(plain);
        System.out.println(plain);
    }

    public List<String> getOutput() { return output; }
    public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }
    public PluginManager getPluginManager() { return pluginManager; }
    public StandInScheduler getScheduler() { return scheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    /**
     * Fixed at false here, where Bukkit reports the server's online-mode setting.
     */
    public boolean getOnlineMode() { return false; }
    public String getVersion() { return "stand-in"; }
    public String getName() { return "StandIn"; }

    public World getWorld(String name) {
        // Creates a world for any unknown name, where Bukkit returns null for it.
        return worlds.computeIfAbsent(name, World::new);
    }

    public Collection<World> getWorlds() { return new ArrayList<>(worlds.values()); }

    public void addPlayer(Player player) { players.put(player.getName().toLowerCase(Locale.ROOT), player); }
    public void removePlayer(Player player) { players.remove(player.getName().toLowerCase(Locale.ROOT)); }

    /** An exact name first, then the first online name that starts with the given text. */
    public Player getPlayer(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        Player exact = players.get(lower);
        if (exact != null) return exact;
        return players.values().stream()
                .filter(p -> p.getName().toLowerCase(Locale.ROOT).startsWith(lower)).findFirst().orElse(null);
    }

    public void registerCommand(PluginCommand command) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
        command.getAliases().forEach(alias -> commands.put(alias.toLowerCase(Locale.ROOT), command));
    }

    public void unregisterCommands(org.bukkit.plugin.Plugin plugin) {
        commands.values().removeIf(command -> command.getPlugin() == plugin);
    }

    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    /** Runs a command line such as "stashadmin list 2"; false when no such command exists. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand command = getCommand(words[0]);
        if (command == null || !command.getPlugin().isEnabled()) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        if (command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
            sender.sendMessage("I'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (!command.getExecutor().onCommand(sender, command, words[0], args) && !command.getUsage().isEmpty()) {
            sender.sendMessage(command.getUsage().replace("<command>", words[0]));
        }
        return true;
    }

    /** The completions for a line; a trailing space asks for the next word. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = getCommand(words[0]);
        // Without a tab completer this gives nothing, where Bukkit first tries an executor that
        // completes tabs and then offers online player names.
        if (command == null || command.getTabCompleter() == null) return Collections.emptyList();
        if (command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
            return Collections.emptyList();
        }
        return command.getTabCompleter().onTabComplete(sender, command, words[0],
                Arrays.copyOfRange(words, 1, words.length));
    }
}
