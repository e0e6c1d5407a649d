// Stand-in for the Bukkit API: a tree of settings addressed by dotted paths, with an optional
// tree of defaults behind it. As in Bukkit, a getter given its own default does not consult the
// defaults tree; one without does.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class FileConfiguration {
    /**
     * Nested sections are plain maps here, so get returns a Map where Bukkit returns a
     * ConfigurationSection.
     */
    protected Map<String, Object> root = new LinkedHashMap<>();
    protected FileConfiguration defaults;

    public abstract String saveToString();

    public abstract void loadFromString(String contents);

    @SuppressWarnings("unchecked")
    private static Object find(Map<String, Object> map, String path) {
        Object current = map;
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map)) return null;
            current = ((Map<String, Object>) current).get(part);
        }
        return current;
    }

    /**
     * An empty path finds nothing here, where Bukkit returns the whole section.
     */
    public Object get(String path) {
        Object value = find(root, path);
        return value != null || defaults == null ? value : defaults.get(path);
    }

    public Object get(String path, Object def) {
        Object value = find(root, path);
        return value != null ? value : def;
    }

    public boolean isSet(String path) { return find(root, path) != null; }

    public boolean isConfigurationSection(String path) { return get(path) instanceof Map; }

    public String getString(String path) {
        Object value = get(path);
        return value != null ? value.toString() : null;
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    public boolean getBoolean(String path) { return get(path) instanceof Boolean b && b; }

    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }

    public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }

    public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            values.stream().filter(v -> v != null).forEach(v -> list.add(String.valueOf(v)));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> map = root;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = map.get(parts[i]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                map.put(parts[i], next);
            }
            map = (Map<String, Object>) next;
        }
        if (value == null) map.remove(parts[parts.length - 1]);
        else map.put(parts[parts.length - 1], value);
    }

    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new YamlConfiguration();
        defaults.set(path, value);
    }

    /**
     * Accepts null here and so drops the defaults, where Bukkit rejects null with an exception.
     */
    public void setDefaults(FileConfiguration defaults) { this.defaults = defaults; }

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
