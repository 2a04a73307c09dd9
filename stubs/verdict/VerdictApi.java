// Stand-in for the verdict API: an HTTP server on 127.0.0.1 that denies the addresses it is given and keeps the events posted to it.
package verdict;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VerdictApi {
    public final HttpServer server;
    public final List<String> events = new CopyOnWriteArrayList<>();

    public VerdictApi(int port, String key, List<String> denied) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath(), body = new String(x.getRequestBody().readAllBytes());
            int status = 202;
            if (!("Bearer " + key).equals(x.getRequestHeaders().getFirst("Authorization"))) status = 401;
            else if (path.startsWith("/v1/ip/")) { status = 200; body = "{\"data\":{\"policy_verdict\":{\"action\":\"" + (denied.contains(path.substring(7)) ? "DENY" : "ALLOW") + "\"}}}"; }
            else { events.add(body); System.out.println(body); }
            x.sendResponseHeaders(status, 0);
            try (var out = x.getResponseBody()) { if (status == 200) out.write(body.getBytes()); }
        });
        server.start();
    }

    public static void main(String[] args) throws IOException { new VerdictApi(Integer.parseInt(args[0]), args[1], List.of(args).subList(2, args.length)); }
}
