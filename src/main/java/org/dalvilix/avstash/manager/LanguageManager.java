/*
 * The constructor calls reload, which must run before getMessage or getList can be used. reload
 * copies the bundled en.yml into the data folder only when it is missing, and always takes the
 * fallback keys from the jar copy. getMessage substitutes placeholders, then translates '&' colour
 * codes; getList only translates codes.
 */
package org.dalvilix.avstash.manager;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.dalvilix.avstash.AvStash;
import org.dalvilix.avstash.constants.PluginConstants;

/**
 * Serves the messages of lang/<settings.language>.yml from the data folder. The bundled en.yml is
 * written there on first start and backs every key a language file lacks. '&' colour codes are
 * translated; no prefix is added.
 */
public class LanguageManager {
    private static final String DEFAULT_FILE = "lang/en.yml";

    private final AvStash plugin;
    private YamlConfiguration messages;

    public LanguageManager(AvStash plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        // Passing false together with the exists check keeps an edited en.yml from being
        // overwritten.
        if (!new File(plugin.getDataFolder(), DEFAULT_FILE).exists()) {
            plugin.saveResource(DEFAULT_FILE, false);
        }
        // Defaults come from the jar resource, not from the copy in the data folder.
        YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                new InputStreamReader(plugin.getResource(DEFAULT_FILE), StandardCharsets.UTF_8));

        String language = plugin.getConfig().getString(PluginConstants.Config.LANGUAGE, PluginConstants.Config.DEFAULT_LANGUAGE);
        File file = new File(plugin.getDataFolder(), "lang/" + language + ".yml");
        if (!file.exists()) {
            plugin.getLogger().warning("Language file lang/" + language + ".yml not found, using English.");
            // Here messages are the jar's English texts, so edits to the data folder's en.yml are
            // ignored when the chosen language file is missing.
            messages = defaults;
            return;
        }
        messages = YamlConfiguration.loadConfiguration(file);
        // With defaults set, getString falls back to the jar's value for any key the language file
        // lacks.
        messages.setDefaults(defaults);
    }

    /**
     * Replacements come in pairs, e.g. getMessage("admin-info-header", "{id}", "5").
     */
    public String getMessage(String key, String... replacements) {
        String message = messages.getString(key);
        if (message == null) {
            // An unknown key is returned as it is, uncoloured, so a missing text shows up in chat
            // instead of causing an error.
            return key;
        }
        // Pairs apply in order, and a trailing unpaired value is ignored. Example: ("{id}", "5",
        // "{x}") replaces only {id}. Substitution comes before colour translation, so '&' codes
        // inside values are translated too.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            message = message.replace(replacements[i], replacements[i + 1]);
        }
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    public List<String> getList(String key) {
        // A missing key gives an empty list.
        return messages.getStringList(key).stream()
                .map(line -> ChatColor.translateAlternateColorCodes('&', line))
                .collect(Collectors.toList());
    }
}
