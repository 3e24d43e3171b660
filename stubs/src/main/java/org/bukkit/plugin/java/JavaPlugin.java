/* Stand-in for Bukkit's JavaPlugin: made by the stand-in Server from plugin.yml, with a data folder
 * plugins/<name>/, config.yml there over the jar's config.yml as defaults, and a logger per plugin. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

    private final Server server = Bukkit.getServer();
    private final Map<String, Object> description = server.pluginBeingLoaded();
    private final String name = String.valueOf(description.get("name"));
    private final File configFile = new File(new File(server.getPluginsFolder(), name), "config.yml");
    private final Logger logger = Logger.getLogger(name);
    private FileConfiguration config;

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String getName() {
        return name;
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginMeta getPluginMeta() {
        return () -> String.valueOf(description.get("version"));
    }

    public InputStream getResource(String path) {
        return getClass().getClassLoader().getResourceAsStream(path);
    }

    public PluginCommand getCommand(String command) {
        return server.getPluginCommand(command);
    }

    public void saveDefaultConfig() {
        if (configFile.exists()) {
            return;
        }
        // A jar without config.yml gives a NullPointerException here, where Bukkit throws
        // IllegalArgumentException.
        try (InputStream in = getResource("config.yml")) {
            configFile.getParentFile().mkdirs();
            Files.copy(in, configFile.toPath());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + configFile, e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /**
     * Bukkit skips the defaults when the jar has no config.yml, but here a missing resource makes
     * this throw.
     */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile);
        config.setDefaults(YamlConfiguration.loadConfiguration(
                new InputStreamReader(getResource("config.yml"), StandardCharsets.UTF_8)));
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.severe("Could not save config to " + configFile + ": " + e);
        }
    }

    public static <T extends JavaPlugin> T getPlugin(Class<T> type) {
        return type.cast(Bukkit.getServer().getPlugin(type));
    }
}
