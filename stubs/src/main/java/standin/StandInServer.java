// Stand-in for a Minecraft server: loads one plug-in as a server does (plugin.yml, a class loader
// of its own, data folder plugins/<name>), enables it, and drives it from typed lines until "stop"
// or the end of input. A loaded "WorldGuard" plug-in stands beside it. Lines:
//   join <player> [op] | quit <player> | item <player> <MATERIAL> [amount] | hold <player> <slot>
//   inv <player> | move <player> <world> <x> <y> <z> | die <player> [CAUSE] [keep] | ground
//   pickup <player> | click <player> left|right | place <player> | anvil <player> <new name>
//   open <player> | take <player> <slot> | close <player> | as <player> <command line>
//   tab <player|console> <command line> | tick <n> | wait <ms>
//   region <id> <world> <x1> <y1> <z1> <x2> <y2> <z2> | any other line: a console command
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

/**
 * Builds a Server, registers a WorldGuard plug-in beside it, then loads the one plug-in that
 * plugin.yml names and feeds it each input line. Every line runs on the scheduler's main thread
 * through callOnMain and is followed by settle, so its event handlers and queued work finish
 * before the next line is read. All output goes through server.print, and run returns only the
 * lines added since that line began. load must run before run or stop, because both use the plugin
 * field it sets.
 */
public class StandInServer {
    private static final long SETTLE_MILLIS = 30000;
    private final Server server = new Server();
    private final File folder;
    private JavaPlugin plugin;

    public StandInServer(File folder) throws Exception {
        this.folder = folder;
        Bukkit.setServer(server);
        // The machine has no network, so bStats is switched off before the plug-in starts it.
        File bStats = new File(folder, "plugins/bStats/config.yml");
        if (!bStats.exists()) {
            bStats.getParentFile().mkdirs();
            Files.writeString(bStats.toPath(), "enabled: false\n");
        }
        WorldGuardPlugin worldGuard = new WorldGuardPlugin();
        worldGuard.init(server, new PluginDescriptionFile("WorldGuard", "7.0", WorldGuardPlugin.class.getName()),
                new File(folder, "plugins/WorldGuard"));
        server.getPluginManager().addPlugin(worldGuard);
        worldGuard.setEnabled(true);
    }

    static {
        // CompletableFuture runs async work on the common pool only when its parallelism is above
        // one; settling waits for that pool, so it must be used on a two-core machine too.
        if (System.getProperty("java.util.concurrent.ForkJoinPool.common.parallelism") == null) {
            System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", "4");
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar avstash-stubs-1.0.0.jar <plug-in jar>");
            System.exit(2);
        }
        StandInServer standIn = new StandInServer(new File("."));
        URL jar = new File(args[0]).toURI().toURL();
        standIn.load(new URLClassLoader(new URL[] {jar}, StandInServer.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            // "#" starts a comment, whole-line or after the line's words.
            line = line.contains(" #") ? line.substring(0, line.indexOf(" #")).strip() : line.stripLeading();
            if (!line.isBlank() && !line.startsWith("#")) standIn.run(line);
        }
        standIn.stop();
    }

    public Server getServer() { return server; }

    public JavaPlugin getPlugin() { return plugin; }

    /** Loads and enables the plug-in whose plugin.yml the class loader finds. */
    public void load(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(folder, "plugins/" + description.getName()));
        server.getPluginManager().addPlugin(plugin);
        server.print("* Enabling " + description.getName() + " v" + description.getVersion());
        server.getScheduler().callOnMain(() -> {
            server.getPluginManager().enablePlugin(plugin);
            return null;
        });
        server.getScheduler().settle(SETTLE_MILLIS);
    }

    /** Runs one line on the main thread, waits until its work is done, and returns what it printed. */
    public List<String> run(String line) throws Exception {
        int from = server.getOutput().size();
        String[] w = line.trim().split(" +");
        if (w[0].equals("wait")) {
            Thread.sleep(Long.parseLong(w[1]));
        } else {
            server.getScheduler().callOnMain(() -> {
                try {
                    handle(w, line);
                } catch (Exception e) {
                    server.print("* error: " + e);
                }
                return null;
            });
        }
        server.getScheduler().settle(SETTLE_MILLIS);
        synchronized (server.getOutput()) {
            return new ArrayList<>(server.getOutput().subList(from, server.getOutput().size()));
        }
    }

    public void stop() throws Exception {
        server.getScheduler().callOnMain(() -> {
            server.getOnlinePlayers().forEach(Player::closeInventory);
            server.getPluginManager().disablePlugin(plugin);
            return null;
        });
        server.getScheduler().settle(SETTLE_MILLIS);
        server.getScheduler().shutdown();
        server.print("* Server stopped");
    }

    private void say(String text) { server.print("* " + text); }

    private <T extends Event> T call(T event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    private static String rest(String line, int words) {
        String[] all = line.trim().split(" +");
        return String.join(" ", Arrays.copyOfRange(all, words, all.length));
    }

    private void handle(String[] w, String line) throws Exception {
        if (w[0].equals("join")) {
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + w[1]).getBytes(StandardCharsets.UTF_8));
            // New players always appear at 0.5, 64, 0.5 in "world", whatever the world's spawn
            // point, and the word "op" as the third word is the only way a player gets operator
            // status.
            Player joined = new Player(w[1], id, new Location(server.getWorld("world"), 0.5, 64, 0.5),
                    w.length > 2 && w[2].equals("op"));
            server.addPlayer(joined);
            say(w[1] + " joined" + (joined.isOp() ? " (op)" : ""));
            call(new PlayerJoinEvent(joined));
            return;
        }
        if (w[0].equals("ground")) {
            server.getWorlds().forEach(world -> world.getItems().forEach(item ->
                    say("ground " + item.getLocation() + ": " + item.getItemStack())));
            return;
        }
        if (w[0].equals("tick")) {
            server.getScheduler().advance(Long.parseLong(w[1]));
            say("tick " + server.getScheduler().getCurrentTick());
            return;
        }
        if (w[0].equals("region")) {
            int[] c = Arrays.stream(Arrays.copyOfRange(w, 3, 9)).mapToInt(Integer::parseInt).toArray();
            WorldGuard.getInstance().getPlatform().getRegionContainer().addRegion(
                    new ProtectedRegion(w[1], w[2], Arrays.copyOfRange(c, 0, 3), Arrays.copyOfRange(c, 3, 6)));
            say("WorldGuard region " + w[1] + " defined");
            return;
        }
        if (w[0].equals("tab")) {
            CommandSender sender = w[1].equals("console") ? server.getConsoleSender() : server.getPlayer(w[1]);
            say("tab " + server.tabComplete(sender, line.substring(line.indexOf(w[1]) + w[1].length() + 1)));
            return;
        }
        List<String> playerLines = List.of("quit", "item", "hold", "inv", "move", "die", "pickup", "click",
                "place", "anvil", "open", "take", "close", "as");
        if (!playerLines.contains(w[0])) {
            server.dispatchCommand(server.getConsoleSender(), line);
            return;
        }
        Player p = server.getPlayer(w[1]);
        if (p == null) {
            say("no player " + w[1]);
            return;
        }
        PlayerInventory inv = p.getInventory();
        ItemStack hand = inv.getItemInMainHand();
        InventoryView view = p.getOpenInventory();
        switch (w[0]) {
            case "quit" -> {
                p.closeInventory();
                p.setOnline(false);
                server.removePlayer(p);
                say(p.getName() + " left");
            }
            case "item" -> {
                Map<Integer, ItemStack> left = inv.addItem(new ItemStack(Material.valueOf(w[2].toUpperCase()),
                        w.length > 3 ? Integer.parseInt(w[3]) : 1));
                say(p.getName() + " got " + w[2].toUpperCase() + (left.isEmpty() ? "" : ", no room for " + left.get(0)));
            }
            case "hold" -> {
                inv.setHeldItemSlot(Integer.parseInt(w[2]));
                say(p.getName() + " holds " + inv.getItemInMainHand());
            }
            case "inv" -> {
                say(p.getName() + "'s inventory:");
                ItemStack[] contents = inv.getContents();
                for (int i = 0; i < contents.length; i++) {
                    if (contents[i] != null) {
                        say("  " + i + (i == inv.getHeldItemSlot() ? " (held)" : "") + ": " + contents[i]);
                    }
                }
            }
            case "move" -> {
                p.teleport(new Location(server.getWorld(w[2]), Double.parseDouble(w[3]),
                        Double.parseDouble(w[4]), Double.parseDouble(w[5])));
                say(p.getName() + " is at " + p.getLocation());
            }
            case "die" -> die(p, w);
            case "pickup" -> {
                // Unlike a real server, every item lying in the player's world is offered to the
                // player in turn, whatever its distance; an item that fits only in part stays on
                // the ground holding what is left.
                for (Item item : p.getWorld().getItems()) {
                    if (call(new EntityPickupItemEvent(p, item)).isCancelled()) {
                        say(p.getName() + " can't pick up " + item.getItemStack());
                        continue;
                    }
                    Map<Integer, ItemStack> left = inv.addItem(item.getItemStack());
                    say(p.getName() + " picked up " + item.getItemStack());
                    if (left.isEmpty()) item.remove();
                    else item.setItemStack(left.get(0));
                }
            }
            case "click" -> {
                // Only the air-click actions are produced, so a handler never sees a block-click
                // action or a clicked block, and an empty hand is passed as null.
                Action action = w[2].equals("left") ? Action.LEFT_CLICK_AIR : Action.RIGHT_CLICK_AIR;
                boolean stopped = call(new PlayerInteractEvent(p, action,
                        hand.getType() == Material.AIR ? null : hand)).isCancelled();
                say(p.getName() + " clicked " + w[2] + (stopped ? " (cancelled)" : ""));
            }
            case "place" -> {
                if (hand.getType() == Material.AIR) {
                    say(p.getName() + " holds nothing");
                } else if (call(new BlockPlaceEvent(p, hand)).isCancelled()) {
                    say(p.getName() + " can't place " + hand);
                } else {
                    say(p.getName() + " placed " + hand.getType());
                    hand.setAmount(hand.getAmount() - 1);
                }
            }
            case "anvil" -> {
                if (hand.getType() == Material.AIR) {
                    say(p.getName() + " holds nothing");
                    return;
                }
                // No real anvil is opened: PrepareAnvilEvent gets a clone of the held item with
                // the new display name as its result, no cost is charged, and the player's own
                // item is left unchanged whatever the handler sets.
                Inventory anvil = new Inventory(null, 3, "Repair & Name");
                anvil.setItem(0, hand.clone());
                ItemStack renamed = hand.clone();
                ItemMeta meta = renamed.getItemMeta();
                meta.setDisplayName(rest(line, 2));
                renamed.setItemMeta(meta);
                ItemStack result = call(new PrepareAnvilEvent(new InventoryView(p, anvil), renamed)).getResult();
                say("anvil result: " + (result == null ? "none" : result));
            }
            case "open" -> {
                if (view == null) {
                    say(p.getName() + " has no inventory open");
                    return;
                }
                say(p.getName() + " has \"" + view.getTopInventory().getTitle() + "\" open:");
                ItemStack[] contents = view.getTopInventory().getContents();
                for (int i = 0; i < contents.length; i++) {
                    if (contents[i] != null) say("  " + i + ": " + contents[i]);
                }
            }
            case "take" -> {
                int slot = Integer.parseInt(w[2]);
                ItemStack item = view == null ? null : view.getTopInventory().getItem(slot);
                if (item == null) {
                    say("nothing in slot " + slot);
                } else if (call(new InventoryClickEvent(view, slot)).isCancelled()) {
                    say(p.getName() + " can't take " + item);
                } else {
                    view.getTopInventory().setItem(slot, null);
                    Map<Integer, ItemStack> left = inv.addItem(item);
                    if (!left.isEmpty()) view.getTopInventory().setItem(slot, left.get(0));
                    say(p.getName() + " took " + item);
                }
            }
            case "close" -> {
                p.closeInventory();
                say(p.getName() + " closed the inventory");
            }
            default -> server.dispatchCommand(p, rest(line, 2));
        }
    }

    private void die(Player p, String[] w) {
        boolean keep = false;
        EntityDamageEvent.DamageCause cause = null;
        for (int i = 2; i < w.length; i++) {
            if (w[i].equals("keep")) keep = true;
            else cause = EntityDamageEvent.DamageCause.valueOf(w[i].toUpperCase());
        }
        // The last damage cause is set directly with a fixed 20 damage, or cleared when no cause
        // is given, and no damage event is fired before the death.
        p.setLastDamageCause(cause == null ? null : new EntityDamageEvent(p, cause, 20));
        p.closeInventory();
        PlayerInventory inv = p.getInventory();
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : inv.getContents()) {
            if (item != null) drops.add(item.clone());
        }
        if (inv.getItemInOffHand().getType() != Material.AIR) drops.add(inv.getItemInOffHand().clone());
        say(p.getName() + " died" + (cause == null ? "" : " (" + cause + ")"));
        PlayerDeathEvent event = call(new PlayerDeathEvent(p, drops, keep));
        // When the event keeps the inventory, nothing is cleared or dropped; otherwise the
        // possibly edited drop list is spawned at the player's location.
        if (!event.getKeepInventory()) {
            inv.clear();
            inv.setItemInOffHand(null);
            event.getDrops().forEach(drop -> p.getWorld().dropItem(p.getLocation(), drop));
        }
    }
}
