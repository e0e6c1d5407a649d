/*
 * Checks the startup log in the compact and detailed styles, and that the commands are registered.
 * A database that cannot be opened disables the plugin and leaves its commands unknown.
 */
package org.dalvilix.avstash;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class StartupTest extends ServerTest {

    @Test
    void enablesWithBundledConfigAndRegistersCommands() throws Exception {
        start("");
        String log = String.join("\n", server.getServer().getOutput());
        assertContains(log, "[INFO] [AvStash] AvStash1.0.0 | H2 | EN", "Features: Notifications");
        assertTrue(plugin().isEnabled());
        assertNotNull(plugin().getCommand("stash").getExecutor());
        assertNotNull(plugin().getCommand("stashadmin").getTabCompleter());
    }

    @Test
    void detailedStyleLogsDetailedLines() throws Exception {
        start("settings:\n  startup-style: detailed\n");
        String log = String.join("\n", server.getServer().getOutput());
        assertContains(log, "AvStash1.0.0 Enabled", "Item Filter: BLACKLIST (DROP)", "Auto-Backup: Disabled");
        // The detailed style replaces the compact line rather than adding to it.
        assertLacks(log, "| H2 |");
    }

    @Test
    void databaseThatCannotOpenDisablesThePlugin() throws Exception {
        // A directory where the database file would be makes opening fail.
        new File(dataFolder(), "database.mv.db").mkdirs();
        start("");
        String log = String.join("\n", server.getServer().getOutput());
        assertContains(log, "[SEVERE] [AvStash] DATABASE CONNECTION FAILED", "Disabled successfully");
        assertFalse(plugin().isEnabled());
        // After the failure, stashadmin is not a known command.
        assertContains(run("stashadmin list"), "Unknown command");
    }
}
