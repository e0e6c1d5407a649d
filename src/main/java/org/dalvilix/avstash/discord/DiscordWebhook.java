/*
 * Sends stash event notifications to a Discord webhook on a background thread. Each public send
 * method checks the enabled and per-event flags, asks the inner template builder for an embed in
 * the configured language, turns it into JSON on the caller's thread and places it in a bounded
 * queue. A single daemon worker takes payloads from that queue, spaces them at least one second
 * apart and POSTs each one over HTTPS. Configuration is read by the constructor and again by
 * reload, and shutdown stops new looping, lets the worker drain the queue and waits up to fifteen
 * seconds for it.
 */
package org.dalvilix.avstash.discord;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.bukkit.Location;
import org.dalvilix.avstash.AvStash;
import org.dalvilix.avstash.constants.PluginConstants;

/**
 * Discord Webhook handler with multi-language support.
 * Uses a message queue, embed builders, and a timed shutdown.
 */
public class DiscordWebhook {

    private final AvStash plugin;
    private final Logger logger;
    private String webhookUrl;
    /**
     * Shared by all four templates to format human-readable dates in the embed fields. It is
     * passed in on every build rather than held by the template object.
     */
    private final SimpleDateFormat dateFormat;

    // Single-threaded executor with queue
    private final ExecutorService executor;
    /**
     * Bounded to QUEUE_CAPACITY entries; the send methods are the producers and the single worker
     * thread is the only consumer.
     */
    private final BlockingQueue<WebhookPayload> messageQueue;
    /**
     * Volatile because shutdown writes it on one thread while the worker loop reads it on another.
     */
    private volatile boolean running;
    /**
     * Makes sure the worker task is submitted to the executor at most once, however many times
     * reload runs.
     */
    private boolean processorStarted;

    // Configuration flags
    private boolean enabled;
    /**
     * The per-event switches default to true, so every event is sent unless the config turns it
     * off.
     */
    private boolean eventStashCreated;
    private boolean eventStashClaimed;
    private boolean eventStashExpired;
    private boolean eventStashDeleted;
    private String language;

    // Message templates (loaded on reload)
    private DiscordTemplates templates;

    // HTTP timeout settings
    private static final int CONNECT_TIMEOUT = 5000; // 5 seconds
    private static final int READ_TIMEOUT = 5000; // 5 seconds
    /**
     * With capacity 100, the 101st payload waiting in the queue is dropped by queueEmbed rather
     * than blocking the caller.
     */
    private static final int QUEUE_CAPACITY = 100;
    /**
     * Minimum gap in milliseconds between two successful sends, measured by the worker loop.
     */
    private static final long RATE_LIMIT_DELAY = 1000; // 1 second between messages

    public DiscordWebhook(AvStash plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The queue and the executor must exist before reload is called below, because an enabled
        // first load submits the worker at once.
        this.messageQueue = new LinkedBlockingQueue<>(QUEUE_CAPACITY);
        // Set before reload so the worker, if started there, enters its loop rather than exiting
        // straight away.
        this.running = true;

        // Create single worker thread
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "AvStash-Discord");
            // As a daemon, the worker does not keep the JVM alive on its own; shutdown is what
            // gives queued messages time to go out.
            t.setDaemon(true);
            return t;
        });

        // The constructor loads the configuration the same way a reload does, and that first load
        // starts the worker when the webhook is enabled.
        reload();

        if (enabled) {
            logger.info("Discord webhook enabled (" + language.toUpperCase() + ")");
        }
    }

    /**
     * Load message templates for the current language
     */
    private void loadTemplates() {
        this.templates = new DiscordTemplates(plugin, language);
    }

    /**
     * Reload configuration
     */
    public void reload() {
        // All values are read fresh from the plugin config, so a call after the config is reloaded
        // picks up new settings.
        this.enabled = plugin.getConfig().getBoolean("discord.enabled", false);
        this.webhookUrl = plugin.getConfig().getString("discord.webhook-url", "");
        this.language = plugin.getConfig().getString(PluginConstants.Config.LANGUAGE, PluginConstants.Config.DEFAULT_LANGUAGE);
        this.eventStashCreated = plugin.getConfig().getBoolean("discord.events.stash-created", true);
        this.eventStashClaimed = plugin.getConfig().getBoolean("discord.events.stash-claimed", true);
        this.eventStashExpired = plugin.getConfig().getBoolean("discord.events.stash-expired", true);
        this.eventStashDeleted = plugin.getConfig().getBoolean("discord.events.stash-deleted", true);

        // Templates are rebuilt on each reload so a changed language setting takes effect for
        // later messages.
        loadTemplates();

        // A URL that is empty or lacks the Discord webhook prefix forces enabled to false, so
        // every send method returns early and nothing is queued.
        if (enabled && (webhookUrl.isEmpty() || !webhookUrl.startsWith("https://discord.com/api/webhooks/"))) {
            logger.warning("Discord webhook URL is invalid! Discord integration disabled.");
            enabled = false;
        }
        // The worker is started once, by the first load that enables the webhook.
        if (enabled && !processorStarted) {
            // If the first load is disabled and a later reload enables the webhook, the worker
            // starts then. Once started, it keeps running even if a later reload disables sending.
            startQueueProcessor();
        }
    }

    /**
     * Start background queue processor
     */
    private void startQueueProcessor() {
        processorStarted = true;
        executor.submit(() -> {
            long lastSendTime = 0;

            // After shutdown the loop goes on until the queue is empty.
            while (running || !messageQueue.isEmpty()) {
                try {
                    // Wait for next message or timeout
                    WebhookPayload payload = messageQueue.poll(1, TimeUnit.SECONDS);
                    if (payload == null)
                        continue;

                    // Rate limiting (1 message per second)
                    long currentTime = System.currentTimeMillis();
                    long timeSinceLastSend = currentTime - lastSendTime;

                    // Example: if the last send finished at 10000 ms and the next payload is taken
                    // at 10300 ms, the worker sleeps 700 ms. lastSendTime stays 0 until the first
                    // success, so the first message goes out at once.
                    if (timeSinceLastSend < RATE_LIMIT_DELAY) {
                        Thread.sleep(RATE_LIMIT_DELAY - timeSinceLastSend);
                    }

                    // Send webhook
                    try {
                        sendWebhook(payload.json);
                        // The send time is recorded only after a successful call, so a payload
                        // that follows a failed one is not delayed.
                        lastSendTime = System.currentTimeMillis();
                    } catch (Exception e) {
                        // Any failure, including timeouts or a bad URL, is logged and the payload
                        // is discarded, so one bad message never stops the loop.
                        logger.warning("Discord webhook failed: " + e.getMessage());
                        // No retry mechanism - just log the failure
                    }

                } catch (InterruptedException e) {
                    // An interrupt, as sent by shutdownNow, ends the loop even if messages remain.
                    // The interrupt flag is restored before leaving.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        });
    }

    /**
     * Send stash created notification
     */
    public void sendStashCreated(int stashId, String playerName, int itemCount, Location location, String deathCause) {
        // Returns quietly when disabled, so callers need not check the configuration themselves.
        if (!enabled || !eventStashCreated)
            return;

        // The location is formatted here, on the calling thread, so a null location becomes
        // "Unknown" rather than failing later on the worker.
        DiscordEmbed embed = templates.stashCreated(stashId, playerName, itemCount, location, deathCause,
                dateFormat);
        queueEmbed(embed);
    }

    /**
     * Send stash claimed notification
     */
    public void sendStashClaimed(int stashId, String playerName, int itemCount) {
        if (!enabled || !eventStashClaimed)
            return;

        DiscordEmbed embed = templates.stashClaimed(stashId, playerName, itemCount, dateFormat);
        queueEmbed(embed);
    }

    /**
     * Send stash expired notification
     */
    public void sendStashExpired(int stashId, String playerName, int itemCount, long createdAt) {
        if (!enabled || !eventStashExpired)
            return;

        DiscordEmbed embed = templates.stashExpired(stashId, playerName, itemCount, createdAt, dateFormat);
        queueEmbed(embed);
    }

    /**
     * Send stash deleted notification
     */
    public void sendStashDeleted(int stashId, String playerName, int itemCount, String reason) {
        if (!enabled || !eventStashDeleted)
            return;

        DiscordEmbed embed = templates.stashDeleted(stashId, playerName, itemCount, reason, dateFormat);
        queueEmbed(embed);
    }

    /**
     * Queue a webhook message for sending
     */
    private void queueEmbed(DiscordEmbed embed) {
        // The JSON, including its timestamp, is built when the message is queued, so the embed
        // shows queue time and not the time it is actually sent.
        String payload = buildPayload(embed);
        WebhookPayload webhookPayload = new WebhookPayload(payload);

        // Try to add to queue, drop if full
        if (!messageQueue.offer(webhookPayload)) {
            logger.warning("Discord webhook queue is full! Message dropped.");
        }
    }

    /**
     * Build JSON payload by hand
     */
    private String buildPayload(DiscordEmbed embed) {
        StringBuilder json = new StringBuilder(512);

        // Builds a single-embed Discord payload. Every text value except the thumbnail URL goes
        // through escapeJson.
        json.append("{\"embeds\":[{");
        json.append("\"title\":\"").append(escapeJson(embed.title)).append("\",");
        json.append("\"description\":\"").append(escapeJson(embed.description)).append("\",");
        // The colour is written as a decimal JSON number, so 0x2ECC71 appears as 3066993.
        json.append("\"color\":").append(embed.color).append(",");

        // Thumbnail
        if (embed.thumbnailUrl != null && !embed.thumbnailUrl.isEmpty()) {
            // The thumbnail object is left out entirely when the configured URL is null or empty.
            json.append("\"thumbnail\":{\"url\":\"").append(embed.thumbnailUrl).append("\"},");
        }

        // Footer
        json.append("\"footer\":{\"text\":\"").append(escapeJson(embed.footerText)).append("\"},");

        // Timestamp (ISO 8601)
        json.append("\"timestamp\":\"").append(new Date().toInstant().toString()).append("\"");

        // Fields
        if (!embed.fields.isEmpty()) {
            json.append(",\"fields\":[");
            for (int i = 0; i < embed.fields.size(); i++) {
                // A comma goes before every field except the first, so there is no trailing comma
                // in the array.
                if (i > 0)
                    json.append(",");
                DiscordField field = embed.fields.get(i);
                json.append("{\"name\":\"").append(escapeJson(field.name)).append("\",");
                json.append("\"value\":\"").append(escapeJson(field.value)).append("\",");
                json.append("\"inline\":").append(field.inline).append("}");
            }
            json.append("]");
        }

        json.append("}]}");

        return json.toString();
    }

    /**
     * Send webhook via HttpsURLConnection
     */
    private void sendWebhook(String payload) throws IOException {
        HttpsURLConnection connection = null;

        try {
            // The URL is read from the field at send time, so a reload that changes it affects
            // payloads still waiting in the queue.
            URL url = new URL(webhookUrl);
            connection = (HttpsURLConnection) url.openConnection();

            // Connection configuration
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("User-Agent", "AvStash-Webhook/1.0");
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            // Write payload
            byte[] input = payload.getBytes(StandardCharsets.UTF_8);
            // Setting a fixed length sends a Content-Length header instead of chunked encoding. It
            // must be set before getOutputStream is called.
            connection.setFixedLengthStreamingMode(input.length);

            try (OutputStream os = connection.getOutputStream()) {
                os.write(input);
                os.flush();
            }

            // Check response
            int responseCode = connection.getResponseCode();

            // Handle rate limiting
            if (responseCode == 429) {
                logger.warning("Discord webhook rate limited! Slowing down requests.");
            } else if (responseCode != 204 && responseCode != 200) {
                logger.warning("Discord webhook error: HTTP " + responseCode);
            }

        } finally {
            if (connection != null) {
                // Runs on success and on failure, so each send releases its connection.
                connection.disconnect();
            }
        }
    }

    /**
     * Escape JSON string
     */
    private String escapeJson(String str) {
        // Null text becomes an empty JSON string rather than the word null.
        if (str == null)
            return "";
        // The backslash is replaced first; doing it later would double the backslashes added for
        // quotes and control characters.
        return str.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    /**
     * Stop the queue processor and wait for the worker with a timeout
     */
    public void shutdown() {
        // running is volatile, so the worker sees this on its next loop check and stops once the
        // queue is empty.
        running = false;

        // Log remaining messages
        int remaining = messageQueue.size();
        // The count is taken once, before the worker drains the queue, so it is only an estimate
        // for the log.
        if (remaining > 0) {
            logger.info("Processing " + remaining + " remaining Discord messages...");
        }

        // shutdown lets the running worker task finish while accepting no new tasks. The worker
        // leaves its loop because running is now false and the queue eventually empties.
        executor.shutdown();

        try {
            // Wait up to 15 seconds for the worker to finish
            if (!executor.awaitTermination(15, TimeUnit.SECONDS)) {
                // shutdownNow interrupts the worker, which leaves its poll or sleep through
                // InterruptedException and drops anything left in the queue.
                executor.shutdownNow();
                logger.warning("Discord webhook executor forced shutdown - some messages may not have been sent.");
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            // Restores the interrupt flag so the caller can still see that it was interrupted.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Get queue size
     */
    public int getQueueSize() {
        // This is the number of payloads waiting; one that the worker has taken and is still
        // sending is not counted.
        return messageQueue.size();
    }

    // ==================== Message Classes (Inner) ====================

    /**
     * Webhook payload wrapper with timestamp
     */
    private static class WebhookPayload {
        final String json;
        final long timestamp;

        WebhookPayload(String json) {
            this.json = json;
            this.timestamp = System.currentTimeMillis();
        }
    }

    /**
     * Discord embed structure
     */
    static class DiscordEmbed {
        /**
         * The title, description and footer are escaped during JSON building, so they may hold
         * quotes and newlines.
         */
        String title;
        String description;
        int color;
        String thumbnailUrl;
        String footerText;
        /**
         * Initialised empty, so buildPayload can check isEmpty without a null check.
         */
        List<DiscordField> fields = new ArrayList<>();
    }

    /**
     * Discord embed field
     */
    static class DiscordField {
        String name;
        String value;
        /**
         * Written into the JSON as the literal true or false.
         */
        boolean inline;

        DiscordField(String name, String value, boolean inline) {
            this.name = name;
            this.value = value;
            this.inline = inline;
        }
    }

    // ==================== Message Templates (Inner Classes) ====================

    /**
     * Builds the embeds for all stash events in the configured language
     */
    private static class DiscordTemplates {
        private final AvStash plugin;
        private final String lang;

        DiscordTemplates(AvStash plugin, String lang) {
            this.plugin = plugin;
            this.lang = lang;
        }

        DiscordEmbed stashCreated(int stashId, String playerName, int itemCount, Location location, String deathCause,
                SimpleDateFormat dateFormat) {
            DiscordEmbed embed = new DiscordEmbed();

            embed.color = getColor("created");
            embed.thumbnailUrl = getThumbnail();
            embed.footerText = getFooter();

            // Only the exact code "tr" selects Turkish; any other language value falls through to
            // English.
            if (lang.equals("tr")) {
                // Turkish
                embed.title = "Yeni Sandık Oluşturuldu";
                embed.description = String.format("**Oyuncu:** %s\n**Sandık ID:** #%d\n**Eşya Sayısı:** %d",
                        playerName, stashId, itemCount);

                embed.fields.add(new DiscordField("Konum", formatLocation(location), true));
                embed.fields.add(new DiscordField("Ölüm Sebebi", formatCause(deathCause, true), true));
                // The date field is not inline, so it takes its own full-width row under the two
                // inline fields.
                embed.fields.add(new DiscordField("Tarih", dateFormat.format(new Date()), false));
            } else {
                // English
                embed.title = "New Stash Created";
                embed.description = String.format("**Player:** %s\n**Stash ID:** #%d\n**Items:** %d",
                        playerName, stashId, itemCount);

                embed.fields.add(new DiscordField("Location", formatLocation(location), true));
                embed.fields.add(new DiscordField("Death Cause", formatCause(deathCause, false), true));
                embed.fields.add(new DiscordField("Timestamp", dateFormat.format(new Date()), false));
            }

            return embed;
        }

        DiscordEmbed stashClaimed(int stashId, String playerName, int itemCount, SimpleDateFormat dateFormat) {
            DiscordEmbed embed = new DiscordEmbed();

            embed.color = getColor("claimed");
            embed.thumbnailUrl = getThumbnail();
            embed.footerText = getFooter();

            if (lang.equals("tr")) {
                // Turkish
                embed.title = "Sandık Toplandı";
                embed.description = String.format("**Oyuncu:** %s\n**Sandık ID:** #%d\n**Toplanan Eşya:** %d",
                        playerName, stashId, itemCount);

                embed.fields.add(new DiscordField("Tarih", dateFormat.format(new Date()), false));
            } else {
                // English
                embed.title = "Stash Claimed";
                embed.description = String.format("**Player:** %s\n**Stash ID:** #%d\n**Items Recovered:** %d",
                        playerName, stashId, itemCount);

                embed.fields.add(new DiscordField("Timestamp", dateFormat.format(new Date()), false));
            }

            return embed;
        }

        DiscordEmbed stashExpired(int stashId, String playerName, int itemCount, long createdAt,
                SimpleDateFormat dateFormat) {
            DiscordEmbed embed = new DiscordEmbed();

            embed.color = getColor("expired");
            embed.thumbnailUrl = getThumbnail();
            embed.footerText = getFooter();

            // Lifetime in milliseconds from createdAt to the moment the embed is built;
            // formatDuration reduces it to a single unit.
            long duration = System.currentTimeMillis() - createdAt;

            if (lang.equals("tr")) {
                // Turkish
                embed.title = "Sandık Süresi Doldu";
                embed.description = String.format("**Oyuncu:** %s\n**Sandık ID:** #%d\n**Kaybolan Eşya:** %d",
                        playerName, stashId, itemCount);

                embed.fields.add(new DiscordField("Oluşturulma", dateFormat.format(new Date(createdAt)), true));
                embed.fields.add(new DiscordField("Süre Doldu", dateFormat.format(new Date()), true));
                embed.fields.add(new DiscordField("Yaşam Süresi", formatDuration(duration, true), false));
            } else {
                // English
                embed.title = "Stash Expired";
                embed.description = String.format("**Player:** %s\n**Stash ID:** #%d\n**Items Lost:** %d",
                        playerName, stashId, itemCount);

                embed.fields.add(new DiscordField("Created", dateFormat.format(new Date(createdAt)), true));
                embed.fields.add(new DiscordField("Expired", dateFormat.format(new Date()), true));
                embed.fields.add(new DiscordField("Duration", formatDuration(duration, false), false));
            }

            return embed;
        }

        DiscordEmbed stashDeleted(int stashId, String playerName, int itemCount, String reason,
                SimpleDateFormat dateFormat) {
            DiscordEmbed embed = new DiscordEmbed();

            embed.color = getColor("deleted");
            embed.thumbnailUrl = getThumbnail();
            embed.footerText = getFooter();

            if (lang.equals("tr")) {
                // Turkish
                embed.title = "Sandık Silindi";
                embed.description = String.format("**Oyuncu:** %s\n**Sandık ID:** #%d\n**Eşya Sayısı:** %d",
                        playerName, stashId, itemCount);

                embed.fields.add(new DiscordField("Sebep", translateReason(reason, true), true));
                embed.fields.add(new DiscordField("Tarih", dateFormat.format(new Date()), true));
            } else {
                // English
                embed.title = "Stash Deleted";
                embed.description = String.format("**Player:** %s\n**Stash ID:** #%d\n**Items:** %d",
                        playerName, stashId, itemCount);

                embed.fields.add(new DiscordField("Reason", translateReason(reason, false), true));
                embed.fields.add(new DiscordField("Timestamp", dateFormat.format(new Date()), true));
            }

            return embed;
        }

        private int getColor(String event) {
            // Read from config on every build, so a missing or unset colour falls back to the
            // per-event default below.
            return plugin.getConfig().getInt("discord.embed.colors." + event, getDefaultColor(event));
        }

        private int getDefaultColor(String event) {
            switch (event) {
                case "created":
                    // Each event name used by the templates has its own default; any other name
                    // gets the fallback colour.
                    return 0x2ECC71;
                case "claimed":
                    return 0x57F287;
                case "expired":
                    return 0xE74C3C;
                case "deleted":
                    return 0xE67E22;
                default:
                    return 0x58B9FF;
            }
        }

        private String getThumbnail() {
            // The empty default makes buildPayload omit the thumbnail.
            return plugin.getConfig().getString("discord.embed.thumbnail-url", "");
        }

        private String getFooter() {
            return plugin.getConfig().getString("discord.embed.footer-text", "AvStash System");
        }

        private String formatLocation(Location loc) {
            if (loc == null)
                return "Unknown";
            // Coordinates are rounded to whole numbers, so x = 12.6 is shown as 13.
            return String.format("%s (%.0f, %.0f, %.0f)",
                    loc.getWorld().getName(), loc.getX(), loc.getY(), loc.getZ());
        }

        private String formatCause(String cause, boolean turkish) {
            // A null cause or the literal "UNKNOWN" is shown as "Unknown" in the chosen language.
            if (cause == null || cause.equals("UNKNOWN")) {
                return turkish ? "Bilinmiyor" : "Unknown";
            }

            // Turns an underscore-separated upper-case name into title case. For example,
            // "ENTITY_ATTACK" becomes "Entity Attack".
            String[] words = cause.split("_");
            StringBuilder result = new StringBuilder();

            for (String word : words) {
                if (result.length() > 0)
                    result.append(" ");
                // Uses the English locale so case changes do not depend on the server's default
                // locale.
                result.append(word.substring(0, 1).toUpperCase(Locale.ENGLISH))
                        .append(word.substring(1).toLowerCase(Locale.ENGLISH));
            }

            return result.toString();
        }

        private String formatDuration(long millis, boolean turkish) {
            // Integer division cuts down each step. For example, 90061000 ms gives 90061 s, 1501
            // min, 25 h and 1 day, so the result is "1 day".
            long seconds = millis / 1000;
            long minutes = seconds / 60;
            long hours = minutes / 60;
            long days = hours / 24;

            if (days > 0)
                return days + (turkish ? " gün" : " day" + (days > 1 ? "s" : ""));
            if (hours > 0)
                return hours + (turkish ? " saat" : " hour" + (hours > 1 ? "s" : ""));
            if (minutes > 0)
                return minutes + (turkish ? " dakika" : " minute" + (minutes > 1 ? "s" : ""));
            return seconds + (turkish ? " saniye" : " second" + (seconds > 1 ? "s" : ""));
        }

        private String translateReason(String reason, boolean turkish) {
            // English output shows the reason code exactly as given.
            if (!turkish)
                return reason;

            // Known reason codes are mapped to Turkish text; any other code is shown unchanged.
            switch (reason) {
                case "EXPIRED":
                    return "Süre Doldu";
                case "CLAIMED":
                    return "Toplandı";
                case "ADMIN_DELETE":
                    return "Admin Sildi";
                default:
                    return reason;
            }
        }
    }
}
