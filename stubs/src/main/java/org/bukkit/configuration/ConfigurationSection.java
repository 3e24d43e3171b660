/* Stand-in for Bukkit's ConfigurationSection: a dotted-path view into a configuration, typed getters with defaults. */
package org.bukkit.configuration;

import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * A class here, though Bukkit's ConfigurationSection is an interface.
 */
public class ConfigurationSection {

    private final FileConfiguration root;
    private final String path;

    protected ConfigurationSection(FileConfiguration root, String path) {
        this.root = root == null ? (FileConfiguration) this : root;
        this.path = path;
    }

    private String full(String key) {
        return path.isEmpty() ? key : path + "." + key;
    }

    public Object get(String key) {
        return root.find(full(key));
    }

    public ConfigurationSection getConfigurationSection(String key) {
        return get(key) instanceof Map ? new ConfigurationSection(root, full(key)) : null;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String def) {
        Object value = get(key);
        return value == null ? def : String.valueOf(value);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean def) {
        return get(key) instanceof Boolean value ? value : def;
    }

    public int getInt(String key) {
        return get(key) instanceof Number value ? value.intValue() : 0;
    }

    public long getLong(String key) {
        return get(key) instanceof Number value ? value.longValue() : 0L;
    }

    public double getDouble(String key) {
        return get(key) instanceof Number value ? value.doubleValue() : 0.0;
    }
}
