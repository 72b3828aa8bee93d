// Stand-in for the licence server behind /boot, which is not rebuilt: it always refuses.
package com.common.android.featuresunlock2.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Answers GET /boot?bundleId=&version= on 127.0.0.1 over plain http with {"data1":false}, the
 * object FeaturesUnlockClientImpl reads, so nothing is ever unlocked. Point the request options at
 * host "127.0.0.1:" + port with useSSL false (the string featuresunlock_host).
 */
public class LicenceServerStandIn {

    private HttpServer server;

    /**
     * Binds the port (0: a free one) on 127.0.0.1 and returns it.
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/boot", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "{\"data1\":false}".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }
}
