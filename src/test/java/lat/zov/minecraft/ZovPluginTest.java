package lat.zov.minecraft;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.util.*;

import org.bukkit.Server;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import verdict.VerdictApi;

class ZovPluginTest {
    @TempDir Path dir;
    /**
     * Port 0 lets the system pick a free port, which server reads back into api-url.
     */
    VerdictApi api = new VerdictApi(0, "KEY", List.of("203.0.113.7", "10.1.2.3"));

    ZovPluginTest() throws Exception {}
    @AfterEach void stop() { api.server.stop(0); }

    Server server(String settings) throws Exception {
        Files.createDirectories(dir.resolve("Zov"));
        Files.writeString(dir.resolve("Zov/config.yml"), "api-key-env: UNSET\napi-url: http://127.0.0.1:" + api.server.getAddress().getPort() + "\n" + settings);
        return new Server(dir);
    }

    @Test void staysDisabledWithoutKey() throws Exception {
        // Without a key the plug-in stays off, so even enforcing and fail-closed settings let a
        // denied address in.
        assertEquals("ALLOWED ", server("enforce-policy: true\nfail-open: false\n").login("203.0.113.7"));
    }

    @Test void kicksDeniedOnlyWhenEnforcing() throws Exception {
        assertEquals("ALLOWED ", server("api-key: KEY\n").login("203.0.113.7"));
        Server on = server("api-key: KEY\nenforce-policy: true\nblock-message: Go away\n");
        assertEquals("KICK_OTHER Go away", on.login("203.0.113.7"));
        assertEquals("ALLOWED ", on.login("198.51.100.1"));
        assertEquals("ALLOWED ", on.login("10.1.2.3"));
        api.server.stop(0);
        // With the API stopped, the test still expects the earlier DENY for this address to apply.
        assertEquals("KICK_OTHER Go away", on.login("203.0.113.7"));
    }

    @Test void failedLookupKicksOnlyWhenFailClosed() throws Exception {
        String down = "KICK_OTHER Сервис проверки временно недоступен.";
        assertEquals(down, server("api-key: WRONG\nenforce-policy: true\nfail-open: false\n").login("203.0.113.7"));
        // The same failure with fail-open left out lets the player in, so omitting it acts as
        // fail-open.
        assertEquals("ALLOWED ", server("api-key: WRONG\nenforce-policy: true\n").login("203.0.113.7"));
        api.server.stop(0);
        assertEquals(down, server("api-key: KEY\nenforce-policy: true\nfail-open: false\n").login("198.51.100.1"));
    }

    @Test void reportsLoginOutcome() throws Exception {
        server("api-key: KEY\nenforce-policy: true\ncollect-events: true\nasset-id: " + UUID.randomUUID() + "\n").login("203.0.113.7");
        // The report may reach the API after login returns, so this polls up to 50 times at 100
        // ms, five seconds in all.
        for (int i = 0; i < 50 && api.events.isEmpty(); i++) Thread.sleep(100);
        assertTrue(api.events.get(0).contains("\"outcome\":\"KICK_OTHER\""));
    }
}
