/*
 * Serves canned responses on a fixed local port from a path-keyed table that serve fills, and
 * records the latest Accept header per path. The handler runs on the server's thread while tests
 * write the tables, hence the concurrent maps. close stops the server at once.
 */
package com.mivorio.dev230101.app214383;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The HTTP server on localhost:8089 that the sample remote track and live stream name. Each path
 * answers what the test put there; any other path is a 404. Requests' Accept headers are kept.
 */
public class LocalServer implements AutoCloseable {

    static final String BASE = "http://localhost:8089";

    /**
     * Each value holds the status as Integer, the content type as String and the body as bytes, in
     * that order, and the handler casts them back in the same order.
     */
    final Map<String, Object[]> responses = new ConcurrentHashMap<>();
    final Map<String, String> acceptHeaders = new ConcurrentHashMap<>();
    private final HttpServer server;

    public LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String accept = exchange.getRequestHeaders().getFirst("Accept");
            // A missing Accept header is stored as an empty string because ConcurrentHashMap
            // rejects null values.
            acceptHeaders.put(path, accept != null ? accept : "");
            Object[] response = responses.get(path);
            byte[] body = response != null ? (byte[]) response[2] : new byte[0];
            if (response != null) {
                exchange.getResponseHeaders().set("Content-Type", (String) response[1]);
            }
            // A length of -1 tells HttpServer that no body follows, used for a 404 and for an
            // empty canned body; otherwise the exact length is declared, for example 4096.
            exchange.sendResponseHeaders(response != null ? (Integer) response[0] : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public LocalServer serve(String path, int status, String contentType, byte[] body) {
        // A later serve for the same path replaces the earlier answer, which lets a test change
        // what a path returns after setup.
        responses.put(path, new Object[] {status, contentType, body});
        return this;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
