/*
 * Screens each non-local player's IP address before login by asking a remote API for a policy
 * verdict, then reports the login outcome back as an event. onEnable reads settings once and
 * registers the listener only when an API key is found. check runs on the async pre-login thread,
 * consulting a per-IP cache before making a limited number of concurrent blocking lookups. Every
 * checked login ends in collect, which posts asynchronously under its own in-flight cap.
 */
package lat.zov.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent.Result;
import org.bukkit.plugin.java.JavaPlugin;

public final class ZovPlugin extends JavaPlugin implements Listener {
    private HttpClient http;
    private String key;
    private boolean enforce;
    private boolean failOpen;
    private Duration timeout;
    private String asset;
    private String url;
    /**
     * Counts event posts in flight: collect increments it before sending and the completion
     * callback decrements it, capping posts at 8.
     */
    private final AtomicInteger pending = new AtomicInteger();
    /**
     * Verdicts keyed by IP text, each with an absolute expiry in epoch milliseconds, shared by
     * concurrent pre-login threads.
     */
    private final ConcurrentHashMap<String, Cache> cache = new ConcurrentHashMap<>();
    /**
     * Limits simultaneous verdict lookups to 8; because tryAcquire does not wait, a ninth
     * concurrent lookup fails at once.
     */
    private final Semaphore slots = new Semaphore(8);
    private record Cache(String action, long expires) {}

    @Override public void onEnable() {
        saveDefaultConfig();
        // The config names an environment variable holding the key; the key in the config file is
        // used only if that variable is unset or blank.
        key = System.getenv(getConfig().getString("api-key-env", "ZOV_API_KEY"));
        if (key == null || key.isBlank()) key = getConfig().getString("api-key", "");
        enforce = getConfig().getBoolean("enforce-policy", false);
        failOpen = getConfig().getBoolean("fail-open", true);
        // Clamped to 200–5000 ms, so 50 becomes 200 and 9000 becomes 5000; it serves as both the
        // connect and the request timeout.
        timeout = Duration.ofMillis(Math.max(200, Math.min(5000, getConfig().getLong("request-timeout-ms", 1500))));
        asset = getConfig().getString("asset-id", "");
        url = getConfig().getString("api-url", "https://api.verdict.example");
        http = HttpClient.newBuilder().connectTimeout(timeout).build();
        // Without a key the listener is never registered, so no lookups happen.
        if (key.isBlank()) { getLogger().warning("API key missing; plugin disabled"); getServer().getPluginManager().disablePlugin(this); return; }
        getServer().getPluginManager().registerEvents(this, this);
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void check(AsyncPlayerPreLoginEvent event) {
        String ip = event.getAddress().getHostAddress();
        // Local and private addresses are never looked up
        if (event.getAddress().isAnyLocalAddress() || event.getAddress().isLoopbackAddress() || event.getAddress().isSiteLocalAddress() || event.getAddress().isLinkLocalAddress()) return;
        boolean acquired = false;
        // Kept when nothing else assigns it; it is not DENY, so on its own it never blocks a
        // player.
        String action = "REVIEW";
        try {
            Cache old = cache.get(ip);
            if (old != null && old.expires > System.currentTimeMillis()) action = old.action; else {
                // Throwing sends a saturated limit down the same path as an API failure, and
                // acquired records whether a release is owed.
                if (!(acquired = slots.tryAcquire())) throw new IllegalStateException("Lookup concurrency limit");
                String encoded = URLEncoder.encode(ip, StandardCharsets.UTF_8);
                HttpRequest request = HttpRequest.newBuilder(URI.create(url + "/v1/ip/" + encoded + "?fields=policy_verdict")).timeout(timeout).header("Authorization", "Bearer " + key).GET().build();
                HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() != 200) throw new IllegalStateException("API unavailable");
                // Expects data.policy_verdict.action in the response body; a missing field throws
                // and falls into the catch.
                action = JsonParser.parseString(response.body()).getAsJsonObject().getAsJsonObject("data").getAsJsonObject("policy_verdict").get("action").getAsString();
                // Bound memory use by dropping the whole cache once it grows too large
                if (cache.size() > 10000) cache.clear();
                // Each verdict is reused for 60 seconds.
                cache.put(ip, new Cache(action, System.currentTimeMillis() + 60000));
            }
            if (enforce && "DENY".equals(action)) event.disallow(Result.KICK_OTHER, getConfig().getString("block-message", "Connection denied by server policy"));
        } catch (Exception ignored) {
            // A failure denies the login only when enforcing with fail-open off; otherwise the
            // player gets in.
            if (enforce && !failOpen) event.disallow(Result.KICK_OTHER, "Сервис проверки временно недоступен.");
        } finally {
            if (acquired) slots.release();
            // Runs after both success and failure, reporting whatever result the event holds at
            // this point.
            collect(ip, event.getLoginResult().name());
        }
    }

    private void collect(String ip, String outcome) {
        if (asset.isBlank() || !getConfig().getBoolean("collect-events", false)) return;
        // An asset id that is not a UUID turns reporting off without any message.
        try { UUID.fromString(asset); } catch (IllegalArgumentException ignored) { return; }
        // Above 8 in flight, the increment is undone and the event is dropped.
        if (pending.incrementAndGet() > 8) { pending.decrementAndGet(); return; }
        JsonObject body = new JsonObject();
        body.addProperty("event_id", UUID.randomUUID().toString());
        body.addProperty("source_ip", ip);
        body.addProperty("asset_id", asset);
        body.addProperty("event_type", "minecraft_login");
        body.addProperty("outcome", outcome);
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url + "/v1/events/ingest")).timeout(timeout).header("Authorization", "Bearer " + key).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
            // Decrements on either success or error, freeing a slot without blocking the login.
            http.sendAsync(request, HttpResponse.BodyHandlers.discarding()).whenComplete((response, error) -> pending.decrementAndGet());
        } catch (Exception ignored) { pending.decrementAndGet(); }
    }
}
