package org.dalvilix.avstash;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Runs the plug-in, loaded from the classpath, in the stand-in server inside a temporary folder.
 */
abstract class ServerTest {
    @TempDir
    Path folder;
    StandInServer server;

    /** Starts the server with these config.yml lines; the bundled file backs every other key. */
    void start(String config) throws Exception {
        File data = dataFolder();
        data.mkdirs();
        Files.writeString(new File(data, "config.yml").toPath(), config);
        server = new StandInServer(folder.toFile());
        server.load(getClass().getClassLoader());
    }

    File dataFolder() {
        return folder.resolve("plugins/AvStash").toFile();
    }

    AvStash plugin() {
        return (AvStash) server.getPlugin();
    }

    String run(String... lines) throws Exception {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            server.run(line).forEach(printed -> out.append(printed).append('\n'));
        }
        return out.toString();
    }

    /** A death that leaves a stash chest on the ground, picked up and held by its owner. */
    void dieAndPickUp(String player, String... items) throws Exception {
        for (String item : items) run("item " + player + " " + item);
        String out = run("die " + player, "pickup " + player, "hold " + player + " 0");
        assertTrue(out.contains(player + " picked up CHEST"), out);
    }

    static void assertContains(String text, String... parts) {
        for (String part : parts) assertTrue(text.contains(part), () -> "missing \"" + part + "\" in:\n" + text);
    }

    static void assertLacks(String text, String... parts) {
        for (String part : parts) assertTrue(!text.contains(part), () -> "unexpected \"" + part + "\" in:\n" + text);
    }

    @AfterEach
    void stop() throws Exception {
        if (server != null) server.stop();
    }
}
