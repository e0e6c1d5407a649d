/*
 * Tests that stash events reach a Discord webhook. An HTTPS receiver on this machine collects each
 * posted body into one queue that all tests share. The receiver starts once for the class and
 * stops after the last test. Each test clears the queue first, so that nextPost reads only its own
 * posts. The tests cover posts on death and claim, turning the webhook on by reload, expiry and
 * deletion posts in Turkish, and an event that is turned off.
 */
package org.dalvilix.avstash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpsServer;

import standin.DiscordReceiver;

/**
 * Posts to a receiver on port 443 of this machine: surefire makes discord.com resolve here and
 * trusts the key store that keytool makes below.
 */
class DiscordTest extends ServerTest {
    /**
     * Minimal webhook config; the tests make variants of it by string replacement or by appending
     * lines.
     */
    private static final String CONFIG = "discord:\n  enabled: true\n  webhook-url: https://discord.com/api/webhooks/1/token\n";
    private static final BlockingQueue<String> POSTS = new LinkedBlockingQueue<>();
    private static HttpsServer receiver;

    @BeforeAll
    static void startReceiver() throws Exception {
        // The property must be set, because a null path makes new File throw.
        String keyStore = System.getProperty("javax.net.ssl.trustStore");
        // The key pair is made only when the file is missing, so later runs reuse it.
        if (!new File(keyStore).exists()) {
            // The certificate names discord.com in both CN and SAN, so the host check on the
            // webhook URL passes. The same file serves as the receiver's key store and the
            // client's trust store.
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "discord", "-keyalg", "RSA", "-dname", "CN=discord.com", "-ext", "SAN=dns:discord.com",
                    "-validity", "30", "-storetype", "PKCS12", "-keystore", keyStore,
                    "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
            // A nonzero exit fails the setup before the receiver starts without a key.
            assertEquals(0, keytool.waitFor());
        }
        receiver = DiscordReceiver.start(keyStore, "changeit", 443, POSTS);
    }

    @AfterAll
    static void stopReceiver() {
        receiver.stop(0);
    }

    private static String nextPost() throws InterruptedException {
        // poll returns null after 15 seconds with nothing queued; the next line turns that into a
        // failure.
        String post = POSTS.poll(15, TimeUnit.SECONDS);
        assertNotNull(post, "nothing was posted");
        return post;
    }

    @Test
    void deathAndClaimArePosted() throws Exception {
        POSTS.clear();
        start(CONFIG);
        run("join Steve", "move Steve world 12.4 70 -3.6");
        dieAndPickUp("Steve", "DIAMOND 3", "BREAD 2");
        // The item count is 2 because it counts stacks, not the 5 items. The position 12.4, 70,
        // -3.6 is posted as the block coordinates (12, 70, -4).
        assertContains(nextPost(), "\"title\":\"New Stash Created\"", "**Player:** Steve\\n**Stash ID:** #1\\n**Items:** 2",
                "world (12, 70, -4)", "\"color\":3066993");
        run("click Steve right");
        assertContains(nextPost(), "\"title\":\"Stash Claimed\"", "**Items Recovered:** 2");

        // Disabling the plugin stops the webhook's worker thread.
        stop();
        // Clearing the field stops @AfterEach from stopping the server a second time.
        server = null;
        // This gives the worker thread time to end before the thread list is checked.
        Thread.sleep(200);
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("AvStash-Discord")));
    }

    @Test
    void webhookEnabledByReloadPosts() throws Exception {
        POSTS.clear();
        // The only "enabled: true" is the webhook's, so the plugin starts with the webhook off.
        // The next line then writes the enabled config to disk for the reload to read.
        start(CONFIG.replace("enabled: true", "enabled: false"));
        Files.writeString(new File(dataFolder(), "config.yml").toPath(), CONFIG);
        run("stashadmin reload", "join Steve");
        dieAndPickUp("Steve", "DIAMOND");
        assertContains(nextPost(), "New Stash Created");
    }

    @Test
    void expiredAndDeletedEventsArePostedInTurkish() throws Exception {
        POSTS.clear();
        start(CONFIG + "settings:\n  language: tr\n");
        // 90,000,000 ms is 25 hours, which is expected to show as 1 day.
        plugin().getDiscordWebhook().sendStashExpired(4, "Steve", 3, System.currentTimeMillis() - 90_000_000L);
        plugin().getDiscordWebhook().sendStashDeleted(5, "Alex", 1, "ADMIN_DELETE");
        // The queue is FIFO, so the posts are checked in the order they were sent.
        assertContains(nextPost(), "Sandık Süresi Doldu", "**Kaybolan Eşya:** 3", "1 gün");
        assertContains(nextPost(), "Sandık Silindi", "Admin Sildi");
    }

    @Test
    void disabledClaimEventIsNotPosted() throws Exception {
        POSTS.clear();
        // This inserts an events block before webhook-url, so stash-claimed: false nests under the
        // webhook's events key.
        start(CONFIG.replace("webhook-url", "events:\n    stash-claimed: false\n  webhook-url"));
        run("join Steve");
        dieAndPickUp("Steve", "DIAMOND");
        assertContains(nextPost(), "New Stash Created");
        // With the 1.5 s wait and the 1 s poll, 2.5 s pass without a claim post.
        run("click Steve right", "wait 1500");
        assertEquals(null, POSTS.poll(1, TimeUnit.SECONDS));
    }
}
