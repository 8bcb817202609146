package com.tallarix.licensing;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A test server on a free port of 127.0.0.1 that records each request. It answers "/" with the
 * status it is given and refuses every other request, as the stand-in activation server does.
 */
public class RecordingServer implements AutoCloseable {

    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public RecordingServer(int rootStatus) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            boolean root = "/".equals(exchange.getRequestURI().getPath());
            byte[] body = (root ? "root" : "{\"status\": \"failure\", \"messages\": [\"refused\"]}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(root ? rootStatus : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
