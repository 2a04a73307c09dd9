package lat.zov.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZovPluginTest {
    @TempDir Path dir;

    Server server(String settings) throws Exception {
        Files.createDirectories(dir.resolve("Zov"));
        Files.writeString(dir.resolve("Zov/config.yml"), "api-key-env: UNSET\n" + settings);
        return new Server(dir);
    }

    static String login(Server server, String ip) throws Exception {
        AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(InetAddress.getByName(ip));
        server.getPluginManager().callEvent(event);
        return event.getLoginResult() + " " + event.getKickMessage();
    }

    @Test void staysDisabledWithoutKey() throws Exception {
        assertEquals("ALLOWED ", login(server("enforce-policy: true\nfail-open: false\n"), "203.0.113.7"));
    }
}
