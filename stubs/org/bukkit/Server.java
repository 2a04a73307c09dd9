// Stand-in for a Bukkit server: enables the plug-in that plugin.yml names, then fires a pre-login for each address on standard input.
package org.bukkit;

import java.net.InetAddress;
import java.nio.file.Path;
import java.util.*;

import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final PluginManager plugins = new PluginManager();

    public Server(Path pluginsFolder) throws ReflectiveOperationException {
        Map<String, String> yml = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(yml.get("main")).getConstructor().newInstance();
        plugin.init(this, pluginsFolder.resolve(yml.get("name")));
        plugin.onEnable();
    }

    public PluginManager getPluginManager() { return plugins; }

    public static void main(String[] args) throws Exception {
        Server server = new Server(Path.of("plugins"));
        for (Scanner in = new Scanner(System.in); in.hasNextLine(); ) {
            String ip = in.nextLine().strip();
            System.out.println(ip + " " + server.login(ip));
        }
    }

    /**
     * Bukkit fires AsyncPlayerPreLoginEvent off the main thread; here it runs synchronously on the
     * caller's thread.
     */
    public String login(String ip) throws Exception {
        AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(InetAddress.getByName(ip));
        plugins.callEvent(event);
        return event.getLoginResult() + " " + event.getKickMessage();
    }
}
