/* Stand-in for Bukkit's FileConfiguration: nested maps, with a second configuration as defaults. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {

    protected final Map<String, Object> data = new LinkedHashMap<>();
    private FileConfiguration defaults;
    private boolean copyDefaults;

    protected FileConfiguration() {
        super(null, "");
    }

    /** The value at a dotted path, else the defaults' value there. */
    public Object find(String path) {
        Object value = data;
        for (String part : path.split("\\.")) {
            value = value instanceof Map<?, ?> map ? map.get(part) : null;
        }
        return value == null && defaults != null ? defaults.find(path) : value;
    }

    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    public Options options() {
        return new Options();
    }

    public final class Options {

        public Options copyDefaults(boolean value) {
            copyDefaults = value;
            return this;
        }
    }

    /** What a save writes: the values, merged over the defaults when copyDefaults is on. */
    protected Map<String, Object> values() {
        return copyDefaults && defaults != null ? merge(defaults.values(), data) : data;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(Map<String, Object> base, Map<String, Object> over) {
        Map<String, Object> result = new LinkedHashMap<>(base);
        over.forEach((key, value) -> result.merge(key, value, (old, now) -> old instanceof Map && now instanceof Map
                ? merge((Map<String, Object>) old, (Map<String, Object>) now) : now));
        return result;
    }

    public abstract void save(File file) throws IOException;
}
