// Stand-in for the Bukkit API: the sounds the plug-in's settings name.
package org.bukkit;

public enum Sound {
    ENTITY_PLAYER_LEVELUP, BLOCK_CHEST_OPEN, BLOCK_CHEST_CLOSE, ENTITY_ITEM_PICKUP, BLOCK_NOTE_BLOCK_PLING
}
