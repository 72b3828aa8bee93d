/*
 * A local HTTP server for tests. Replies are registered by path with put and served by one handler
 * on the server's own threads, while every request is appended to the public requests list. Tests
 * point the app at url(path) and call stop when they are done.
 */
package app;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: an HTTP server on 127.0.0.1 (a free port) that answers the paths a test puts, and
 * records each request as "METHOD /path?query".
 */
public class TestServer {

    /**
     * One canned answer: status, content type and body bytes.
     */
    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private final HttpServer server;
    /**
     * Written by the test thread and read by server threads, hence the concurrent collections.
     */
    private final Map<String, Reply> replies = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
        this(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    }

    /** Serves on the given server instead (another port, or an HttpsServer). */
    public TestServer(HttpServer server) {
        this.server = server;
        // One context at "/" catches every path.
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            // Each request is recorded before the lookup, so requests that end in 404 are listed
            // too.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                    + (query == null ? "" : "?" + query));
            // Looked up by path alone; the query string doesn't select a reply.
            Reply reply = replies.get(exchange.getRequestURI().getPath());
            if (reply == null) {
                reply = new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            // A HEAD reply sends no body, so its length is set by hand and -1 tells
            // sendResponseHeaders that no body follows; otherwise the length is the body's, and a
            // zero-length body is sent chunked.
            if (head) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(reply.body.length));
            }
            exchange.sendResponseHeaders(reply.status, head ? -1 : reply.body.length);
            // Closing the stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                if (!head) {
                    out.write(reply.body);
                }
            }
        });
        server.start();
    }

    public TestServer put(String path, String type, byte[] body) {
        // The status defaults to 200; a later put for the same path replaces the earlier reply.
        return put(path, 200, type, body);
    }

    public TestServer put(String path, String type, String body) {
        return put(path, 200, type, body.getBytes(StandardCharsets.UTF_8));
    }

    public TestServer put(String path, int status, String type, byte[] body) {
        replies.put(path, new Reply(status, type, body));
        return this;
    }

    /** "http://127.0.0.1:port" followed by the path. */
    public String url(String path) {
        // The port is the one actually bound, not the 0 that was asked for.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        // Stops at once, without waiting for exchanges in progress.
        server.stop(0);
    }
}
