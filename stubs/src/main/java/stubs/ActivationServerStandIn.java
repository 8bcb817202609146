// Stand-in for the activation server, a licence server that cannot be had here. It ALWAYS refuses:
// every List, Activate and Deactivate gets "status": "failure" with a message naming the product
// key of the request, and never an "object". JDK HttpServer only, bound to 127.0.0.1.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Usage: {@code java -cp target/classes stubs.ActivationServerStandIn PORT}. Tests start it
 * in-process with {@link #start(int)} on port 0 and {@link #stop()} it.
 */
public class ActivationServerStandIn {

    private static final String SERVICE = "/Activation/Service/";

    private final HttpServer server;

    private ActivationServerStandIn(HttpServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("Usage: java -cp target/classes stubs.ActivationServerStandIn PORT");
            System.exit(2);
        }
        ActivationServerStandIn standIn = start(Integer.parseInt(args[0]));
        System.out.println("Stand-in activation server listening on http://127.0.0.1:" + standIn.getPort());
    }

    /**
     * @param port the port to bind on 127.0.0.1, or 0 for a free one
     */
    public static ActivationServerStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ActivationServerStandIn::handle);
        server.start();
        return new ActivationServerStandIn(server);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String productKey = queryValue(exchange.getRequestURI().getRawQuery(), "productKeyCode");
        String service = null;
        for (String root : new String[] { "/activation", "/rpm.licensing" }) {
            if (path.startsWith(root + SERVICE)) {
                service = path.substring(root.length() + SERVICE.length());
            }
        }
        if ("/".equals(path)) {
            reply(exchange, 200, "text/plain", "Stand-in activation server\n");
        } else if ("List.js".equals(service)) {
            refuse(exchange, "Product Key " + productKey + " has no licensed features on this server.");
        } else if ("Activate.js".equals(service)) {
            refuse(exchange, "Product Key " + productKey + " has no licence to activate.");
        } else if ("Deactivate.js".equals(service)) {
            refuse(exchange, "Product Key " + productKey + " has no activation to deactivate.");
        } else {
            reply(exchange, 404, "text/plain", "Not found\n");
        }
    }

    private static void refuse(HttpExchange exchange, String message) throws IOException {
        reply(exchange, 200, "application/json",
                "{\"status\": \"failure\", \"messages\": [\"" + jsonEscape(message) + "\"]}");
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String queryValue(String rawQuery, String name) throws UnsupportedEncodingException {
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0 && name.equals(pair.substring(0, equals))) {
                    return URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
                }
            }
        }
        return null;
    }

    private static String jsonEscape(String text) {
        StringBuilder escaped = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                escaped.append('\\').append(c);
            } else if (c < 0x20) {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
