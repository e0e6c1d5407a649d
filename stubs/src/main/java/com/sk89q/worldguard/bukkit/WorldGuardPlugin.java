// Stand-in for the WorldGuard plug-in: loaded by the stand-in server so that "WorldGuard" is enabled.
package com.sk89q.worldguard.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

public class WorldGuardPlugin extends JavaPlugin {
}
