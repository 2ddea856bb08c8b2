// Stand-in for the ad server that the SDK asks for ads (not the real service).
// Run from the repo root: java stubs/AdServer.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

public class AdServer {
    static final Path ROOT = Paths.get("stubs").toAbsolutePath().normalize();
    static String base;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        base = "http://127.0.0.1:" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", AdServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("Ad server stand-in on " + base + " serving " + ROOT);
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
            System.out.flush();
            String posId = param(ex.getRequestURI().getRawQuery(), "posId");
            if (posId != null) {
                Path f = ROOT.resolve("ads").resolve(posId + ".json");
                if (!posId.matches("[A-Za-z0-9_-]+") || !Files.isRegularFile(f)) {
                    send(ex, 404, "text/plain", new byte[0]);
                } else {
                    send(ex, 200, "application/json", fill(Files.readAllBytes(f)));
                }
                return;
            }
            String path = ex.getRequestURI().getPath();
            Path f = ROOT.resolve(path.replaceFirst("^/+", "")).normalize();
            if (path.length() > 1 && f.startsWith(ROOT) && Files.isRegularFile(f)) {
                String type = type(f.getFileName().toString());
                byte[] body = Files.readAllBytes(f);
                if (type.startsWith("application/json") || type.startsWith("text/html")) {
                    body = fill(body);
                }
                send(ex, 200, type, body);
                return;
            }
            send(ex, 200, "text/plain", new byte[0]);
        } finally {
            ex.close();
        }
    }

    static String param(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            if (URLDecoder.decode(k, StandardCharsets.UTF_8).equals(name)) {
                return i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    static byte[] fill(byte[] body) {
        return new String(body, StandardCharsets.UTF_8).replace("{{server}}", base)
                .getBytes(StandardCharsets.UTF_8);
    }

    static String type(String name) {
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
