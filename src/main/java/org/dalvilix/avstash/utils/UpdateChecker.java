/*
 * The constructor reads update-checker.url once and, if it is set, schedules a single check on an
 * async task. check compares the trimmed response body with the version from plugin.yml by exact
 * string equality, so any difference is logged as a new version, even an older published one.
 * Failures are logged once, with no retry.
 */
package org.dalvilix.avstash.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;
import org.dalvilix.avstash.AvStash;

/**
 * Reads the published version from update-checker.url (a plain text body) off the main thread and
 * logs whether it differs from the running one. An empty URL means no check.
 */
public class UpdateChecker {
    private final AvStash plugin;

    public UpdateChecker(AvStash plugin) {
        this.plugin = plugin;
        String url = plugin.getConfig().getString("update-checker.url", "");
        if (!url.isEmpty()) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> check(url));
        }
    }

    private void check(String url) {
        String current = plugin.getDescription().getVersion();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Five-second connect and read timeouts stop an unreachable host from holding the
            // async thread indefinitely.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            String latest;
            try (InputStream in = connection.getInputStream()) {
                // trim drops a trailing newline, which would otherwise make equal versions differ.
                latest = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
            // Equality, not ordering: "1.2.0" against "1.10.0" only counts as a difference.
            if (latest.equals(current)) {
                plugin.getLogger().info("You are running the latest version (" + current + ").");
            } else {
                plugin.getLogger().warning("A new version is available: " + latest + " (running " + current + ").");
            }
        } catch (IOException e) {
            // getInputStream throws IOException for HTTP error statuses too, so those end up here
            // as well.
            plugin.getLogger().warning("Could not check for updates: " + e.getMessage());
        }
    }
}
