// Stand-in for the app's token server (app_server_url), which can't be had here: takes the app's
// form-encoded POST of token and id_agencia, keeps the tokens per agency (a token once), prints
// each registration and answers with how many tokens that agency has. Listens on loopback only.
package tokenserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TokenServer {

    private final Map<String, Set<String>> tokens = new HashMap<>();
    private final BlockingQueue<String> registrations = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public TokenServer(String url) throws IOException {
        URI uri = URI.create(url);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), uri.getPort()), 0);
        server.createContext(uri.getPath(), this::register);
        server.start();
    }

    private void register(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
        }
        int count;
        synchronized (tokens) {
            Set<String> agency = tokens.computeIfAbsent(form.get("id_agencia"), key -> new HashSet<>());
            agency.add(form.get("token"));
            count = agency.size();
        }
        String line = "token server: id_agencia=" + form.get("id_agencia") + " token=" + form.get("token") + " (" + count + " token(s))";
        System.out.println(line);
        registrations.add(line);
        byte[] answer = String.valueOf(count).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /** The next registration's line, or null when none comes within ten seconds. */
    public String nextRegistration() throws InterruptedException {
        return registrations.poll(10, TimeUnit.SECONDS);
    }

    public void stop() {
        server.stop(0);
    }
}
