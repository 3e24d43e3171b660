package alnoria.bedrockguard;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Catalogue des messages, chargé depuis lang/<code>.yml</code> (langue choisie
 *  via <code>language:</code>). Les messages utilisent String.format (%s/%d/%.1f). */
final class Messages {

    private static volatile YamlConfiguration messages = new YamlConfiguration();

    static void load(JavaPlugin plugin) {
        String language = plugin.getConfig().getString("language", "en");
        InputStream resource = plugin.getResource("lang/" + language + ".yml");
        if (resource == null) {
            plugin.getLogger().warning("Unknown language '" + language + "', using English.");
            resource = plugin.getResource("lang/en.yml");
        }
        messages = YamlConfiguration.loadConfiguration(
                new InputStreamReader(resource, StandardCharsets.UTF_8));
    }

    /** Message localisé formaté ; la clé renvoyée seule signale une traduction manquante. */
    static String get(String key, Object... args) {
        String message = messages.getString(key);
        return message == null ? key : String.format(Locale.ROOT, message, args);
    }
}
