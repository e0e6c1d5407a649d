/*
 * Runs the admin command. It checks permission, then sends the first argument to a handler by
 * comparing it with subcommand words taken from the language file. Handlers read and change
 * stashes through StashManager and backups through BackupManager, and they edit the region lists
 * and region mode in the plugin config. Stash lookups that may be slow run in an async scheduler
 * task, and their replies are sent from a follow-up task back on the main thread. Deleting
 * everything is a two-step flow: delete-all writes a timestamp to confirmationQueue, and confirm
 * or deny later reads and removes it. Tab completion offers the same translated words.
 */
package org.dalvilix.avstash.command;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.dalvilix.avstash.AvStash;
import org.dalvilix.avstash.constants.PluginConstants;
import org.dalvilix.avstash.manager.BackupManager;
import org.dalvilix.avstash.manager.LanguageManager;
import org.dalvilix.avstash.manager.StashManager;

/**
 * Serves as both executor and tab completer, so typing and running a command rely on the same
 * language keys for their subcommand words.
 */
public class StashAdminCommand implements CommandExecutor, TabCompleter {

  // Shared confirmation key for non-player senders such as the console
  private static final UUID CONSOLE_ID = new UUID(0L, 0L);

  private final AvStash plugin;
  private final StashManager stashManager;
  private final BackupManager backupManager;
  private final LanguageManager lang;
  /**
   * Holds the time in milliseconds at which each sender asked to delete all stashes. handleDelete
   * adds or overwrites the entry, and handleConfirm or handleDeny removes it; an entry that is
   * never answered stays until that sender confirms or denies.
   */
  private final Map<UUID, Long> confirmationQueue = new HashMap<>();
  /**
   * Shows death coordinates with exactly one decimal place, for example 64 as "64.0" and 12.34 as
   * "12.3".
   */
  private final DecimalFormat coordFormat = new DecimalFormat("0.0");

  public StashAdminCommand(AvStash plugin, StashManager stashManager, BackupManager backupManager) {
    this.plugin = plugin;
    this.stashManager = stashManager;
    this.backupManager = backupManager;
    this.lang = plugin.getLanguageManager();
  }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    // The permission check comes before the help output too, so senders without it see nothing of
    // the command. Returning true stops Bukkit from printing its own usage text.
    if (!sender.hasPermission("avstash.admin")) {
      sender.sendMessage(lang.getMessage("admin-no-permission"));
      return true;
    }

    if (args.length == 0) {
      sendHelp(sender);
      return true;
    }

    String subCmd = args[0].toLowerCase();

    // Each subcommand word is a translated message, so the language file decides which word runs
    // which handler. The chain is tried in order and the first match wins, so if two keys
    // translate to the same word the earlier handler takes it. Unknown words fall back to the help
    // text.
    if (matches(subCmd, "cmd-list")) handleList(sender, args);
    else if (matches(subCmd, "cmd-delete")) handleDelete(sender, args);
    else if (matches(subCmd, "cmd-give")) handleGive(sender, args);
    else if (matches(subCmd, "cmd-info")) handleInfo(sender, args);
    else if (matches(subCmd, "cmd-preview")) handlePreview(sender, args);
    else if (matches(subCmd, "cmd-confirm")) handleConfirm(sender);
    else if (matches(subCmd, "cmd-deny")) handleDeny(sender);
    else if (matches(subCmd, "cmd-reload")) handleReload(sender);
    else if (matches(subCmd, "cmd-region")) handleRegion(sender, args);
    else if (matches(subCmd, "cmd-deleted")) handleDeletedList(sender, args);
    else if (matches(subCmd, "cmd-restore")) handleRestore(sender, args);
    else if (matches(subCmd, "cmd-backup")) handleBackup(sender, args);
    else sendHelp(sender);

    return true;
  }

  /**
   * Reads the keyword again on every call, so words from a reloaded language apply without
   * rebuilding this object. The comparison ignores case.
   */
  private boolean matches(String input, String messageKey) {
    String keyword = lang.getMessage(messageKey);
    return input.equalsIgnoreCase(keyword);
  }

  private void handleList(CommandSender sender, String[] args) {
    // A missing or non-numeric page argument means page 1.
    int page = args.length > 1 ? parseInt(args[1], 1) : 1;
    List<Map<String, Object>> stashes = stashManager.getAllStashes();

    if (stashes.isEmpty()) {
      sender.sendMessage(lang.getMessage("admin-no-stashes"));
      return;
    }

    // With a page size of 10, for example, 23 stashes give ceil(2.3) = 3 pages. The empty case
    // returns earlier, so totalPages is at least 1 here.
    int totalPages = (int) Math.ceil(stashes.size() / (double) PluginConstants.Admin.ITEMS_PER_PAGE);
    if (page < 1 || page > totalPages) {
      sender.sendMessage(lang.getMessage("admin-invalid-page", "{total}", String.valueOf(totalPages)));
      return;
    }

    sender.sendMessage(lang.getMessage("admin-list-header",
        "{page}", String.valueOf(page),
        "{total}", String.valueOf(totalPages)));

    // Page 3 of those 23 stashes gives start 20 and end min(30, 23) = 23, so the last page shows 3
    // entries.
    int start = (page - 1) * PluginConstants.Admin.ITEMS_PER_PAGE;
    int end = Math.min(start + PluginConstants.Admin.ITEMS_PER_PAGE, stashes.size());

    for (int i = start; i < end; i++) {
      Map<String, Object> stash = stashes.get(i);
      // Each map must hold a Long under created_at and a String under owner; a null created_at
      // fails when it is unboxed. The age is shown in the rounded form from formatTime.
      sender.sendMessage(lang.getMessage("admin-list-entry",
          "{id}", String.valueOf(stash.get("id")),
          "{owner}", (String) stash.get("owner"),
          "{items}", String.valueOf(stash.get("item_count")),
          "{age}", formatTime(System.currentTimeMillis() - (Long) stash.get("created_at"))));
    }
    sender.sendMessage(lang.getMessage("admin-list-footer"));
  }

  // Deleted Stashes commands
  private void handleDeletedList(CommandSender sender, String[] args) {
    int page = args.length > 1 ? parseInt(args[1], 1) : 1;
    // The archive list is fetched off the main thread, and all validation and messaging happen in
    // the runTask callback back on the main thread. The page is checked only after the fetch,
    // because the page count depends on the list size.
    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
      List<Map<String, Object>> deleted = stashManager.getDeletedStashes();
      Bukkit.getScheduler().runTask(plugin, () -> {
        if (deleted.isEmpty()) {
          sender.sendMessage(lang.getMessage("admin-no-deleted-stashes"));
          return;
        }
        int totalPages = (int) Math.ceil(deleted.size() / (double) PluginConstants.Admin.ITEMS_PER_PAGE);
        if (page < 1 || page > totalPages) {
          sender.sendMessage(lang.getMessage("admin-invalid-page", "{total}", String.valueOf(totalPages)));
          return;
        }
        sender.sendMessage(lang.getMessage("admin-deleted-list-header",
            "{page}", String.valueOf(page),
            "{total}", String.valueOf(totalPages)));
        int start = (page - 1) * PluginConstants.Admin.ITEMS_PER_PAGE;
        int end = Math.min(start + PluginConstants.Admin.ITEMS_PER_PAGE, deleted.size());
        for (int i = start; i < end; i++) {
          Map<String, Object> stash = deleted.get(i);
          sender.sendMessage(lang.getMessage("admin-deleted-list-entry",
              "{id}", String.valueOf(stash.get("archive_id")),
              "{original}", String.valueOf(stash.get("original_id")),
              "{owner}", (String) stash.get("owner"),
              "{reason}", (String) stash.get("reason"),
              "{age}", formatTime(System.currentTimeMillis() - (Long) stash.get("deleted_at"))));
        }
        sender.sendMessage(lang.getMessage("admin-deleted-list-footer"));
      });
    });
  }

  /**
   * Called only from handleInfo when no live stash has the given id, so that same number is then
   * looked up as an archive id.
   */
  private void handleDeletedInfo(CommandSender sender, int archiveId) {
    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
      Map<String, Object> info = stashManager.getDeletedStashInfo(archiveId);
      Bukkit.getScheduler().runTask(plugin, () -> {
        if (info == null) {
          sender.sendMessage(lang.getMessage("admin-stash-not-found", "{id}", String.valueOf(archiveId)));
          return;
        }

        // Both timestamps must be present as Longs, because they are unboxed straight into
        // primitives.
        long created = (Long) info.get("created_at");
        long deleted = (Long) info.get("deleted_at");

        sender.sendMessage(lang.getMessage("admin-deleted-info-header", "{id}", String.valueOf(archiveId)));
        sender.sendMessage(lang.getMessage("admin-deleted-info-original", "{original}", String.valueOf(info.get("original_id"))));
        sender.sendMessage(lang.getMessage("admin-info-owner", "{owner}", (String) info.get("owner")));
        sender.sendMessage(lang.getMessage("admin-info-item-count", "{count}", String.valueOf(info.get("item_count"))));
        sender.sendMessage(lang.getMessage("admin-info-created", "{age}", formatTime(System.currentTimeMillis() - created)));
        sender.sendMessage(lang.getMessage("admin-deleted-info-deleted-ago", "{age}", formatTime(System.currentTimeMillis() - deleted)));
        sender.sendMessage(lang.getMessage("admin-deleted-info-deletion-reason", "{reason}", (String) info.get("deletion_reason")));

        // The coordinates are read only when a death world is recorded, and each must then be a
        // Double.
        String world = (String) info.get("death_world");
        if (world != null) {
          double x = (Double) info.get("death_x");
          double y = (Double) info.get("death_y");
          double z = (Double) info.get("death_z");
          sender.sendMessage(lang.getMessage("admin-info-death-location",
              "{world}", world, "{x}", coordFormat.format(x),
              "{y}", coordFormat.format(y), "{z}", coordFormat.format(z)));
        }

        // The cause is optional. When present, it is turned into spaced title case by formatCause.
        String cause = (String) info.get("death_cause");
        if (cause != null) {
          sender.sendMessage(lang.getMessage("admin-info-death-cause", "{cause}", formatCause(cause)));
        }
      });
    });
  }

  private void handleRestore(CommandSender sender, String[] args) {
    if (args.length < 2) {
      sender.sendMessage(lang.getMessage("admin-restore-usage"));
      return;
    }
    // -1 marks a failed parse, so a literal argument of -1 is refused in the same way as text. The
    // other handlers that parse ids with a -1 default do the same.
    int archiveId = parseInt(args[1], -1);
    if (archiveId == -1) {
      sender.sendMessage(lang.getMessage("admin-invalid-stash-id"));
      return;
    }
    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
      // The restore runs off the main thread, and its boolean result is reported on the main
      // thread. A false result is shown as "not found".
      boolean success = stashManager.restoreStash(archiveId);
      Bukkit.getScheduler().runTask(plugin, () -> {
        if (success) sender.sendMessage(lang.getMessage("admin-restore-success", "{id}", String.valueOf(archiveId)));
        else sender.sendMessage(lang.getMessage("admin-restore-not-found", "{id}", String.valueOf(archiveId)));
      });
    });
  }

  private void handleDelete(CommandSender sender, String[] args) {
    if (args.length < 2) {
      sender.sendMessage(lang.getMessage("admin-delete-usage"));
      return;
    }

    // The translated "all" word starts the confirmation flow instead of deleting anything. A
    // repeated request overwrites the stored time and so restarts the timeout.
    if (matches(args[1], "cmd-all")) {
      UUID id = sender instanceof Player ? ((Player) sender).getUniqueId() : CONSOLE_ID;
      confirmationQueue.put(id, System.currentTimeMillis());

      sender.sendMessage(lang.getMessage("admin-delete-warning-header"));
      sender.sendMessage(lang.getMessage("admin-delete-warning-text"));
      sender.sendMessage(lang.getMessage("admin-delete-warning-undo"));
      sender.sendMessage(lang.getMessage("admin-delete-confirm-msg"));
      sender.sendMessage(lang.getMessage("admin-delete-deny-msg"));
      sender.sendMessage(lang.getMessage("admin-delete-timeout"));
      return;
    }

    // A single stash is deleted at once on the calling thread, with no confirmation step.
    int stashId = parseInt(args[1], -1);
    if (stashId == -1) {
      sender.sendMessage(lang.getMessage("admin-invalid-stash-id"));
      return;
    }

    stashManager.deleteStashById(stashId);
    sender.sendMessage(lang.getMessage("admin-delete-success", "{id}", String.valueOf(stashId)));
  }

  private void handleGive(CommandSender sender, String[] args) {
    if (args.length < 3) {
      sender.sendMessage(lang.getMessage("admin-give-usage"));
      return;
    }

    // Expects args[1] to be the stash id and args[2] to be the name of the player to receive it.
    int id = parseInt(args[1], -1);
    if (id == -1) {
      sender.sendMessage(lang.getMessage("admin-invalid-stash-id"));
      return;
    }

    // Bukkit.getPlayer resolves only players who are online, so giving to an offline player ends
    // here.
    Player target = Bukkit.getPlayer(args[2]);
    if (target == null) {
      sender.sendMessage(lang.getMessage("admin-player-not-found"));
      return;
    }

    // The items are fetched only to learn whether the stash exists, with null meaning it does not.
    // The handover itself is done by giveStashItemToPlayer using the id.
    ItemStack[] items = stashManager.getStashItemsById(id);
    if (items == null) {
      sender.sendMessage(lang.getMessage("admin-stash-not-found", "{id}", String.valueOf(id)));
      return;
    }

    stashManager.giveStashItemToPlayer(target, id);
    sender.sendMessage(lang.getMessage("admin-give-success",
        "{id}", String.valueOf(id), "{player}", target.getName()));
    target.sendMessage(lang.getMessage("admin-give-received"));
  }

  private void handleInfo(CommandSender sender, String[] args) {
    if (args.length < 2) {
      sender.sendMessage(lang.getMessage("admin-info-usage"));
      return;
    }
    int id = parseInt(args[1], -1);
    if (id == -1) {
      sender.sendMessage(lang.getMessage("admin-invalid-stash-id"));
      return;
    }

    // Looks up the live stash off the main thread. If none is found, the reply falls through to
    // the archive lookup with the same id, so one info command covers both kinds.
    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
      Map<String, Object> info = stashManager.getStashInfo(id);
      Bukkit.getScheduler().runTask(plugin, () -> {
        if (info == null) {
          handleDeletedInfo(sender, id);
          return;
        }

        long created = (Long) info.get("created_at");
        sender.sendMessage(lang.getMessage("admin-info-header", "{id}", String.valueOf(id)));
        sender.sendMessage(lang.getMessage("admin-info-owner", "{owner}", (String) info.get("owner")));
        sender.sendMessage(lang.getMessage("admin-info-item-count", "{count}", String.valueOf(info.get("item_count"))));
        sender.sendMessage(lang.getMessage("admin-info-created", "{age}", formatTime(System.currentTimeMillis() - created)));
        // Date.toString formats the creation time in the JVM's default time zone.
        sender.sendMessage(lang.getMessage("admin-info-created-at", "{date}", new Date(created).toString()));

        String world = (String) info.get("death_world");
        if (world != null) {
          double x = (Double) info.get("death_x");
          double y = (Double) info.get("death_y");
          double z = (Double) info.get("death_z");
          sender.sendMessage(lang.getMessage("admin-info-death-location",
              "{world}", world, "{x}", coordFormat.format(x),
              "{y}", coordFormat.format(y), "{z}", coordFormat.format(z)));
        }

        String cause = (String) info.get("death_cause");
        if (cause != null) {
          sender.sendMessage(lang.getMessage("admin-info-death-cause", "{cause}", formatCause(cause)));
        }
      });
    });
  }

  private void handlePreview(CommandSender sender, String[] args) {
    // openPreview takes a Player, so the console and other non-player senders are refused before
    // any parsing.
    if (!(sender instanceof Player)) {
      sender.sendMessage(lang.getMessage("admin-player-only"));
      return;
    }
    if (args.length < 2) {
      sender.sendMessage(lang.getMessage("admin-preview-usage"));
      return;
    }
    int id = parseInt(args[1], -1);
    if (id == -1) {
      sender.sendMessage(lang.getMessage("admin-invalid-stash-id"));
      return;
    }
    stashManager.openPreview((Player) sender, id);
  }

  private void handleConfirm(CommandSender sender) {
    // Builds the key the same way handleDelete does, so a confirmation only matches a request from
    // the same player, or from any non-player sender.
    UUID id = sender instanceof Player ? ((Player) sender).getUniqueId() : CONSOLE_ID;
    if (!confirmationQueue.containsKey(id)) {
      sender.sendMessage(lang.getMessage("admin-delete-no-confirmation"));
      return;
    }

    long time = confirmationQueue.get(id);
    // The check is a strict greater-than, so a confirm arriving at exactly the timeout still
    // counts. An expired entry is removed, so a later confirm reports that nothing is pending.
    if (System.currentTimeMillis() - time > PluginConstants.Admin.CONFIRMATION_TIMEOUT_MS) {
      confirmationQueue.remove(id);
      sender.sendMessage(lang.getMessage("admin-delete-expired"));
      return;
    }

    // Runs on the calling thread. The entry is removed only after the deletion, so a success
    // consumes the request and it cannot be confirmed twice.
    int count = stashManager.deleteAllStashes();
    confirmationQueue.remove(id);
    sender.sendMessage(lang.getMessage("admin-delete-all-success", "{count}", String.valueOf(count)));
  }

  private void handleDeny(CommandSender sender) {
    UUID id = sender instanceof Player ? ((Player) sender).getUniqueId() : CONSOLE_ID;
    // Map.remove returns the previous value, so a non-null result means a request was pending and
    // has now been dropped.
    if (confirmationQueue.remove(id) != null) {
      sender.sendMessage(lang.getMessage("admin-delete-cancelled"));
    } else {
      sender.sendMessage(lang.getMessage("admin-delete-no-confirmation"));
    }
  }

  private void handleReload(CommandSender sender) {
    sender.sendMessage(lang.getMessage("admin-reload-start"));

    // The config is reloaded first so that each later reload reads the new values, and stash state
    // is reset last. An exception stops the remaining steps, while the steps already done stay
    // applied.
    try {
      plugin.reloadConfig();
      plugin.getLanguageManager().reload();
      plugin.getWorldGuardHook().reload();
      plugin.getItemFilterManager().reload();
      plugin.getDiscordWebhook().reload();
      plugin.getNotificationManager().reload();
      stashManager.resetAll();

      sender.sendMessage(lang.getMessage("admin-reload-success"));
      plugin.getLogger().info(sender.getName() + " reloaded the plugin configuration");
    } catch (Exception e) {
      // This text is a literal and not a language lookup, so it does not depend on whatever
      // language state the failed reload left behind.
      sender.sendMessage("§cReload failed! Check console for errors.");
      plugin.getLogger().severe("Reload error: " + e.getMessage());
      e.printStackTrace();
    }
  }

  private void handleRegion(CommandSender sender, String[] args) {
    if (args.length < 2) {
      sender.sendMessage(lang.getMessage("admin-region-usage"));
      return;
    }

    // Unlike add, remove and list, the word "mode" is not translated. Tab completion offers the
    // same literal word.
    String action = args[1].toLowerCase();

    if (matches(action, "cmd-add")) handleRegionAdd(sender, args);
    else if (matches(action, "cmd-remove")) handleRegionRemove(sender, args);
    else if (matches(action, "cmd-list")) handleRegionList(sender);
    else if (action.equals("mode")) handleRegionMode(sender, args);
    else sender.sendMessage(lang.getMessage("admin-region-usage"));
  }

  private void handleRegionAdd(CommandSender sender, String[] args) {
    if (args.length < 3) {
      sender.sendMessage(lang.getMessage("admin-region-add-usage"));
      return;
    }

    // Joins every remaining argument with spaces, so a region name made of several words stays
    // whole.
    String region = String.join(" ", Arrays.copyOfRange(args, 2, args.length));

    // When a player gives exactly six comma-separated values, the player's current world is put in
    // front. For example, "0,0,0,10,10,10" typed in world "world" is stored as
    // "world,0,0,0,10,10,10". Other senders must include the world themselves.
    if (sender instanceof Player && region.split(",").length == 6) {
      Player player = (Player) sender;
      String world = player.getWorld().getName();
      region = world + "," + region;
    }

    // Any comma makes the input a coordinate region; input without one is a WorldGuard region
    // name.
    boolean isCoord = region.contains(",");
    String key = isCoord ? "regions.coordinate-regions" : "regions.worldguard-regions";

    List<String> regions = plugin.getConfig().getStringList(key);

    // Duplicates are found by exact string equality, so the same box written with extra spaces
    // counts as a new entry.
    if (regions.contains(region)) {
      sender.sendMessage(lang.getMessage("admin-region-exists"));
      return;
    }

    regions.add(region);
    // Sets the list, writes the config to disk, and then reloads the hook.
    plugin.getConfig().set(key, regions);
    plugin.saveConfig();
    // The hook is reloaded so the new region applies without a full reload.
    plugin.getWorldGuardHook().reload();

    String msg = isCoord ? "admin-region-added-coord" : "admin-region-added-wg";
    sender.sendMessage(lang.getMessage(msg, "{region}", region));
  }

  private void handleRegionRemove(CommandSender sender, String[] args) {
    if (args.length < 3) {
      sender.sendMessage(lang.getMessage("admin-region-remove-usage"));
      return;
    }

    // Removal does not add the world, so a coordinate region must be typed exactly as stored,
    // world included.
    String region = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
    boolean isCoord = region.contains(",");
    String key = isCoord ? "regions.coordinate-regions" : "regions.worldguard-regions";

    List<String> regions = plugin.getConfig().getStringList(key);
    // List.remove takes out the first equal entry and returns false when there is none, which
    // covers the not-found case.
    if (!regions.remove(region)) {
      sender.sendMessage(lang.getMessage("admin-region-not-found"));
      return;
    }

    plugin.getConfig().set(key, regions);
    plugin.saveConfig();
    plugin.getWorldGuardHook().reload();

    String msg = isCoord ? "admin-region-removed-coord" : "admin-region-removed-wg";
    sender.sendMessage(lang.getMessage(msg, "{region}", region));
  }

   private void handleRegionMode(CommandSender sender, String[] args) {
    if (args.length < 3) {
      // Falls back to the default mode when none is set, and is shown in upper case.
      String currentMode = plugin.getConfig().getString(PluginConstants.Config.REGION_MODE,
          PluginConstants.Config.DEFAULT_REGION_MODE).toUpperCase();
      sender.sendMessage(lang.getMessage("admin-region-mode-current", "{mode}", currentMode));
      sender.sendMessage(lang.getMessage("admin-region-mode-usage"));
      return;
    }

    // The input is lowercased before it is compared with the two mode constants, and that
    // lowercased text is what gets stored. Upper case is used only for display.
    String newMode = args[2].toLowerCase();
    if (!newMode.equals(PluginConstants.RegionMode.BLACKLIST) && !newMode.equals(PluginConstants.RegionMode.WHITELIST)) {
      sender.sendMessage(lang.getMessage("admin-region-mode-invalid"));
      return;
    }

    plugin.getConfig().set(PluginConstants.Config.REGION_MODE, newMode);
    plugin.saveConfig();

    plugin.getWorldGuardHook().reload();

    sender.sendMessage(lang.getMessage("admin-region-mode-changed", "{mode}", newMode.toUpperCase()));
  }

  // Backup commands
  private void handleBackup(CommandSender sender, String[] args) {
    if (args.length < 2) {
      sender.sendMessage(lang.getMessage("admin-backup-usage"));
      return;
    }

    String action = args[1].toLowerCase();

    // "restore" is a literal word here, unlike create and list, and tab completion uses the same
    // literal.
    if (matches(action, "cmd-create")) {
      handleBackupCreate(sender);
    } else if (action.equals("restore")) {
      handleBackupRestore(sender, args);
    } else if (matches(action, "cmd-list")) {
      handleBackupList(sender);
    } else {
      sender.sendMessage(lang.getMessage("admin-backup-usage"));
    }
  }

  private void handleBackupCreate(CommandSender sender) {
    sender.sendMessage(lang.getMessage("admin-backup-create-start"));

    // The future may finish on a thread other than the main one, so the result is passed to
    // runTask before any messaging or further BackupManager calls.
    backupManager.createBackup(false).thenAccept(success -> {
      Bukkit.getScheduler().runTask(plugin, () -> {
        if (success) {
          List<BackupManager.BackupInfo> backups = backupManager.listBackups();
          if (!backups.isEmpty()) {
            // The first entry from listBackups is reported as the file just created. An empty list
            // shows "Unknown" instead.
            BackupManager.BackupInfo latest = backups.get(0);
            sender.sendMessage(lang.getMessage("admin-backup-create-success", "{filename}", latest.getFilename()));
          } else {
            sender.sendMessage(lang.getMessage("admin-backup-create-success", "{filename}", "Unknown"));
          }
        } else {
          sender.sendMessage(lang.getMessage("admin-backup-create-failed"));
        }
      });
    });
  }

  private void handleBackupRestore(CommandSender sender, String[] args) {
    if (args.length < 3) {
      sender.sendMessage(lang.getMessage("admin-backup-restore-usage"));
      return;
    }

    String filename = args[2];

    // The filename must exactly match one from listBackups, so restoreBackup is only ever given a
    // listed name.
    List<BackupManager.BackupInfo> backups = backupManager.listBackups();
    boolean exists = backups.stream().anyMatch(b -> b.getFilename().equals(filename));

    if (!exists) {
      sender.sendMessage(lang.getMessage("admin-backup-not-found", "{filename}", filename));
      return;
    }

    sender.sendMessage(lang.getMessage("admin-backup-restore-start", "{filename}", filename));

    backupManager.restoreBackup(filename).thenAccept(success -> {
      Bukkit.getScheduler().runTask(plugin, () -> {
        if (success) {
          sender.sendMessage(lang.getMessage("admin-backup-restore-success"));
          // resetAll runs only after a successful restore. On failure the current stash state is
          // left as it is.
          stashManager.resetAll();
        } else {
          sender.sendMessage(lang.getMessage("admin-backup-restore-failed"));
        }
      });
    });
  }

  private void handleBackupList(CommandSender sender) {
    List<BackupManager.BackupInfo> backups = backupManager.listBackups();

    if (backups.isEmpty()) {
      sender.sendMessage(lang.getMessage("admin-backup-list-none"));
      return;
    }

    sender.sendMessage(lang.getMessage("admin-backup-list-header"));

    // A new formatter is made on every call, so this instance is never shared between calls or
    // threads.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    // Numbering starts at 1 and follows the order returned by listBackups.
    for (int i = 0; i < backups.size(); i++) {
      BackupManager.BackupInfo backup = backups.get(i);
      sender.sendMessage(lang.getMessage("admin-backup-list-entry",
          "{index}", String.valueOf(i + 1),
          "{filename}", backup.getFilename(),
          "{size}", String.valueOf(backup.getSizeKB()),
          "{date}", dateFormat.format(backup.getDate())));
    }
  }

  private void handleRegionList(CommandSender sender) {
    // Shows the stored mode in upper case, or the default when none is set.
    String mode = plugin.getConfig().getString(PluginConstants.Config.REGION_MODE, PluginConstants.Config.DEFAULT_REGION_MODE);
    List<String> wg = plugin.getConfig().getStringList("regions.worldguard-regions");
    List<String> coord = plugin.getConfig().getStringList("regions.coordinate-regions");

    sender.sendMessage(lang.getMessage("admin-region-list-header"));
    sender.sendMessage(lang.getMessage("admin-region-list-mode", "{mode}", mode.toUpperCase()));

    sender.sendMessage(lang.getMessage("admin-region-list-wg", "{count}", String.valueOf(wg.size())));
    if (wg.isEmpty()) sender.sendMessage(lang.getMessage("admin-region-list-none"));
    else wg.forEach(r -> sender.sendMessage(lang.getMessage("admin-region-list-entry", "{region}", r)));

    sender.sendMessage(lang.getMessage("admin-region-list-coord", "{count}", String.valueOf(coord.size())));
    if (coord.isEmpty()) sender.sendMessage(lang.getMessage("admin-region-list-none"));
    else coord.forEach(r -> sender.sendMessage(lang.getMessage("admin-region-list-entry", "{region}", r)));
  }

  private void sendHelp(CommandSender sender) {
    sender.sendMessage(lang.getMessage("admin-help-header"));
    sender.sendMessage(lang.getMessage("admin-help-list"));
    sender.sendMessage(lang.getMessage("admin-help-delete"));
    sender.sendMessage(lang.getMessage("admin-help-give"));
    sender.sendMessage(lang.getMessage("admin-help-info"));
    sender.sendMessage(lang.getMessage("admin-help-preview"));
    sender.sendMessage(lang.getMessage("admin-help-reload"));
    sender.sendMessage(lang.getMessage("admin-help-rg-add"));
    sender.sendMessage(lang.getMessage("admin-help-rg-remove"));
    sender.sendMessage(lang.getMessage("admin-help-rg-list"));
    sender.sendMessage(lang.getMessage("admin-help-rg-mode"));
  }

  @Override
  public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
    // Senders without permission get no suggestions at all.
    if (!sender.hasPermission("avstash.admin")) return Collections.emptyList();

    String cmdList = lang.getMessage("cmd-list");
    String cmdDelete = lang.getMessage("cmd-delete");
    String cmdGive = lang.getMessage("cmd-give");
    String cmdInfo = lang.getMessage("cmd-info");
    String cmdPreview = lang.getMessage("cmd-preview");
    String cmdReload = lang.getMessage("cmd-reload");
    String cmdRegion = lang.getMessage("cmd-region");
    String cmdConfirm = lang.getMessage("cmd-confirm");
    String cmdDeny = lang.getMessage("cmd-deny");
    String cmdAdd = lang.getMessage("cmd-add");
    String cmdRemove = lang.getMessage("cmd-remove");
    String cmdAll = lang.getMessage("cmd-all");
    String cmdRestore = lang.getMessage("cmd-restore");
    String cmdDeleted = lang.getMessage("cmd-deleted");
    String cmdBackup = lang.getMessage("cmd-backup");

    // For the first argument, each translated subcommand word is offered when it starts with the
    // typed text, ignoring case.
    if (args.length == 1) {
      return filter(args[0], cmdList, cmdDelete, cmdGive, cmdInfo, cmdPreview, cmdReload, cmdRegion, cmdConfirm, cmdDeny, cmdDeleted, cmdRestore, cmdBackup);
    }

    if (args.length == 2) {
      // After the delete word, only the "all" word is suggested, whatever has been typed so far.
      if (matches(args[0], "cmd-delete")) return Collections.singletonList(cmdAll);
      if (matches(args[0], "cmd-region")) return filter(args[1], cmdAdd, cmdRemove, cmdList, "mode");
      if (matches(args[0], "cmd-backup")) {
        String cmdCreate = lang.getMessage("cmd-create");
        return filter(args[1], cmdCreate, "restore", cmdList);
      }
    }

    if (args.length == 3) {
      if (matches(args[0], "cmd-give")) {
        // Suggests the names of online players that start with the typed text, ignoring case.
        return Bukkit.getOnlinePlayers().stream()
            .map(OfflinePlayer::getName)
            .filter(n -> n.toLowerCase().startsWith(args[2].toLowerCase()))
            .collect(Collectors.toList());
      }
      // Backup restore tab completion
      if (matches(args[0], "cmd-backup") && args[1].equalsIgnoreCase("restore")) {
        List<BackupManager.BackupInfo> backups = backupManager.listBackups();
        return backups.stream()
            .map(BackupManager.BackupInfo::getFilename)
            .filter(name -> name.toLowerCase().startsWith(args[2].toLowerCase()))
            .collect(Collectors.toList());
      }
      // The modes are suggested in upper case, and handleRegionMode lowercases its input, so
      // either form is accepted.
      if (matches(args[0], "cmd-region")) {
        if (args[1].equalsIgnoreCase("mode")) {
          return filter(args[2], "BLACKLIST", "WHITELIST");
        }
        if (matches(args[1], "cmd-remove")) {
          // Both region lists are merged for suggestions, because removal picks its list from the
          // typed text and not from a separate choice.
          List<String> allRegions = new ArrayList<>();
          allRegions.addAll(plugin.getConfig().getStringList("regions.worldguard-regions"));
          allRegions.addAll(plugin.getConfig().getStringList("regions.coordinate-regions"));
          return allRegions.stream()
              .filter(r -> r.toLowerCase().startsWith(args[2].toLowerCase()))
              .collect(Collectors.toList());
        }
      }
    }

    return Collections.emptyList();
  }

  /**
   * Keeps the options that start with the input, ignoring case. An empty input keeps every option;
   * for example, "li" keeps "list" but drops "reload".
   */
  private List<String> filter(String input, String... options) {
    return Arrays.stream(options)
        .filter(o -> o.toLowerCase().startsWith(input.toLowerCase()))
        .collect(Collectors.toList());
  }

  /**
   * Returns def for text that is not a number and for numbers outside the int range, since
   * Integer.parseInt throws NumberFormatException for both.
   */
  private int parseInt(String s, int def) {
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException e) {
      return def;
    }
  }

  /**
   * Shows only the largest whole unit, truncated. For example, 90,000 ms gives s = 90 and m = 1,
   * so the result is "1m", and 53 hours gives "2d". A negative difference, such as -3000 ms, gives
   * "-3s".
   */
  private String formatTime(long ms) {
    long s = ms / 1000, m = s / 60, h = m / 60, d = h / 24;
    if (d > 0) return d + "d";
    if (h > 0) return h + "h";
    if (m > 0) return m + "m";
    return s + "s";
  }

  /**
   * Splits the cause on underscores and capitalises each part, so "FALL_DAMAGE" becomes "Fall
   * Damage". Every part must be non-empty, because charAt(0) is read from each one.
   */
  private String formatCause(String cause) {
    if (cause == null || cause.equals("UNKNOWN")) return "Unknown";
    return Arrays.stream(cause.split("_"))
        .map(word -> word.charAt(0) + word.substring(1).toLowerCase())
        .collect(Collectors.joining(" "));
  }
}
