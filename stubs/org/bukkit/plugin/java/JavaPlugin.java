// Stand-in for the Bukkit API: the base of a plug-in, set up by the server stand-in.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.*;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
    private Server server;
    private Path folder;
    private FileConfiguration config;

    public void init(Server server, Path dataFolder) { this.server = server; folder = dataFolder; }
    public void onEnable() {}
    public Server getServer() { return server; }
    public Logger getLogger() { return Logger.getLogger(getClass().getName()); }
    /**
     * Returns null until saveDefaultConfig has run, whereas Bukkit's getConfig loads config.yml on
     * first call.
     */
    public FileConfiguration getConfig() { return config; }

    public void saveDefaultConfig() {
        Path file = folder.resolve("config.yml");
        try {
            if (Files.notExists(file)) try (InputStream in = getClass().getResourceAsStream("/config.yml")) { Files.createDirectories(folder); Files.copy(in, file); }
            try (InputStream in = Files.newInputStream(file)) { config = new FileConfiguration(new Yaml().load(in)); }
        } catch (IOException e) { throw new IllegalStateException(e); }
    }
}
