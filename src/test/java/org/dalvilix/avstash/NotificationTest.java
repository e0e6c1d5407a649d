/*
 * Checks the join notice for players who have items in their overflow stash, and the update check
 * run at startup. giveOverflow writes to the database directly, so the notice is seen on the next
 * join. checkUpdates reserves a free port and serves the version there only when asked. It then
 * starts the plugin pointed at that port and returns the log. It always stops both afterwards, so
 * that the next call can start fresh.
 */
package org.dalvilix.avstash;

import java.net.ServerSocket;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import standin.UpdateServer;

class NotificationTest extends ServerTest {

    private void giveOverflow(String player) throws Exception {
        // Two stacks give "2 item(s)" in the notice, not the 5 items they hold.
        plugin().getDatabaseManager().saveOverflow(server.getServer().getPlayer(player).getUniqueId(),
                new ItemStack[] {new ItemStack(Material.DIAMOND, 2), new ItemStack(Material.BREAD, 3)});
    }

    @Test
    void joiningPlayerWithOverflowIsToldUntilDisabled() throws Exception {
        start("");
        run("join Steve", "join Alex");
        giveOverflow("Steve");
        String joined = run("quit Steve", "join Steve", "quit Alex", "join Alex");
        assertContains(joined, "[Steve] You have 2 item(s) waiting in your overflow stash.");
        assertLacks(joined, "[Alex] You have");

        // This changes only the config in memory, and the manager reload applies it.
        plugin().getConfig().set("notifications.enabled", false);
        plugin().getNotificationManager().reload();
        assertLacks(run("quit Steve", "join Steve"), "waiting in your overflow stash");
    }

    private String checkUpdates(String version, boolean serving) throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket closes before the server uses that
        // port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        HttpServer release = serving ? UpdateServer.start(port, version) : null;
        try {
            start("update-checker:\n  url: http://localhost:" + port + "/version\n");
            return String.join("\n", server.getServer().getOutput());
        } finally {
            if (release != null) release.stop(0);
            stop();
            // Clearing the field stops @AfterEach from stopping the server again.
            server = null;
        }
    }

    @Test
    void updateCheckReportsNewerSameAndUnreachable() throws Exception {
        assertContains(checkUpdates("1.1.0", true), "[WARNING] [AvStash] A new version is available: 1.1.0 (running 1.0.0).");
        assertContains(checkUpdates("1.0.0", true), "[INFO] [AvStash] You are running the latest version (1.0.0).");
        // With nothing listening on the port, the check logs a warning.
        assertContains(checkUpdates("1.0.0", false), "[WARNING] [AvStash] Could not check for updates");
    }
}
