// Stand-in for the maker's web server, for runs and tests on this machine only: it records the install reports
// (POST PackageName to /plus_one, answered with {"string":{"content":"success"}}) and serves a plain privacy page.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebServer {
    public static final int PORT = 8765;
    /** The package names reported to /plus_one, in order. */
    public final List<String> reports = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public WebServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/plus_one", exchange -> {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2 && kv[0].equals("PackageName")) {
                    reports.add(URLDecoder.decode(kv[1], "UTF-8"));
                }
            }
            reply(exchange, "application/json", "{\"string\":{\"content\":\"success\"}}");
        });
        server.createContext("/privacy_policy", exchange -> reply(exchange, "text/html",
                "<html><body><h1>Privacy Policy</h1><p>This app plays the videos on your device. "
                        + "It sends only its package name when it is installed.</p></body></html>"));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        WebServer server = new WebServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("web-server stand-in on http://localhost:" + (args.length > 0 ? args[0] : PORT));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
    }
}
