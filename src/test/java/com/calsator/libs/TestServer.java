package com.calsator.libs;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * A loopback HTTP server for tests: answers an ad request by its posId, any other path by what the test set
 * (files of stubs/media by name), 404 for a posId with no answer, 200 with an empty body otherwise; keeps every
 * request path.
 */
public class TestServer implements AutoCloseable {

    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> answers = new ConcurrentHashMap<>();
    private final HttpServer server;

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            requests.add(uri);
            String query = exchange.getRequestURI().getQuery();
            // Ad requests are keyed by posId alone, so other query parameters don't matter. Every
            // other request is keyed by its path without the query.
            String key = query != null && query.contains("posId=")
                    ? "posId=" + query.replaceAll(".*posId=([^&]*).*", "$1") : exchange.getRequestURI().getPath();
            byte[] body = answers.get(key);
            if (body == null && key.startsWith("/media/")) {
                // The path is relative to the working directory, so tests must run from the
                // project root.
                body = Files.readAllBytes(Paths.get("stubs" + key));
            }
            // Only unanswered posId requests get 404; unknown paths get an empty 200.
            int code = body == null && key.startsWith("posId=") ? 404 : 200;
            // A length of -1 means no response body is sent.
            exchange.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
            if (body != null && body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        // Each new server points the SDK at itself, so the newest one receives the ad requests.
        QYSdk.init(org.robolectric.RuntimeEnvironment.getApplication(), url("/ad"));
    }

    /** "http://127.0.0.1:PORT" + path */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Answers the ad request for posId with the JSON text, {{server}} replaced by this server's address. */
    public void ad(String posId, String json) {
        answers.put("posId=" + posId, json.replace("{{server}}", url("")).getBytes(StandardCharsets.UTF_8));
    }

    /** Answers a path with the text, {{server}} replaced; "/media/NAME" paths serve stubs/media/NAME by default. */
    public void path(String path, String body) {
        answers.put(path, body.replace("{{server}}", url("")).getBytes(StandardCharsets.UTF_8));
    }

    /** True when a request path starting with the prefix came in. */
    public boolean got(String prefix) {
        return requests.stream().anyMatch(r -> r.startsWith(prefix));
    }

    /** Runs the main looper until the condition holds (at most about 5 s). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds of 20 ms is about 5 s. A timeout does not fail here, so callers assert
        // afterwards.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs the callbacks posted just before the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void close() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }
}
