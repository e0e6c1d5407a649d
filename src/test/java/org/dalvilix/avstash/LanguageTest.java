/*
 * Checks that LanguageManager fills placeholders, turns & colour codes into § codes, and
 * translates list entries. Keys missing from a language file fall back to English, and so does a
 * language whose file is missing. Editing a file and running reload takes effect. The tests also
 * cover stash and stashadmin tab completion and permission replies for op and non-op players.
 */
package org.dalvilix.avstash;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dalvilix.avstash.manager.LanguageManager;
import org.junit.jupiter.api.Test;

class LanguageTest extends ServerTest {

    @Test
    void fillsPlaceholdersAndTranslatesColours() throws Exception {
        start("");
        LanguageManager lang = plugin().getLanguageManager();
        // Placeholders and values alternate: "{id}" takes "4" and "{player}" takes "Alex".
        assertEquals("§aGave the chest of stash #4 to Alex.", lang.getMessage("admin-give-success", "{id}", "4", "{player}", "Alex"));
        assertEquals("list", lang.getMessage("cmd-list"));
        // getList translates colour codes in each line as well.
        assertEquals("§7Right click to claim your items.", lang.getList("chest-lore").get(0));
    }

    @Test
    void tabCompletesSubcommandsOnlyForAdmins() throws Exception {
        start("");
        run("join Admin op", "join Guest");
        // Only subcommands that start with "re" are offered.
        assertContains(run("tab console stashadmin re"), "tab [reload, region, restore]");
        assertContains(run("tab console stashadmin region "), "tab [add, remove, list, mode]");
        // After a stash id, online player names are offered.
        assertContains(run("tab Admin stashadmin give 1 "), "tab [Admin, Guest]");
        // A non-op player gets no completions at all.
        assertContains(run("tab Guest stashadmin "), "tab []");
        assertContains(run("as Guest stashadmin list"), "[Guest] You don't have permission to do that.");
        // An unknown subcommand prints the admin help.
        assertContains(run("stashadmin nonsense"), "--- AvStash Admin ---");
        assertContains(run("stash"), "[console] Only players can use this command.");
        assertContains(run("stash reset"), "[console] Stash caches and claim guards were reset.");
        assertContains(run("as Guest stash reset"), "[Guest] You don't have permission to do that.");
    }

    @Test
    void missingKeysAndMissingLanguagesFallBackToEnglish() throws Exception {
        Path lang = dataFolder().toPath().resolve("lang");
        Files.createDirectories(lang);
        // The German file defines only one key.
        Files.writeString(lang.resolve("de.yml"), "admin-no-stashes: \"&7Keine Truhen.\"\n");
        start("settings:\n  language: de\n");
        assertEquals("§7Keine Truhen.", plugin().getLanguageManager().getMessage("admin-no-stashes"));
        // stash-empty is missing from de.yml, so the English text is used.
        assertEquals("§7Your overflow stash is empty.", plugin().getLanguageManager().getMessage("stash-empty"));

        // This changes only the in-memory config, so reload reads the language setting from there.
        plugin().getConfig().set("settings.language", "xx");
        plugin().getLanguageManager().reload();
        assertEquals("§7There are no stashes.", plugin().getLanguageManager().getMessage("admin-no-stashes"));
        assertContains(String.join("\n", server.getServer().getOutput()), "[WARNING] [AvStash] Language file lang/xx.yml not found");
    }

    @Test
    void reloadCommandPicksUpAnEditedFile() throws Exception {
        start("");
        File en = new File(dataFolder(), "lang/en.yml");
        // Editing en.yml on disk shows that reload reads the file rather than the bundled copy.
        Files.writeString(en.toPath(), Files.readString(en.toPath()).replace("&aAvStash reloaded.", "&aFresh text."));
        assertContains(run("stashadmin reload"), "[console] Fresh text.");
    }
}
