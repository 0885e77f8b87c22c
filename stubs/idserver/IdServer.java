/*
 * Stand-in for the ID server that the identity provider asks for a user identifier (JDK only):
 * a GET that names the app (?app=...) gets a new identifier each time, any other gets 400.
 * Run: java stubs/idserver/IdServer.java PORT
 */
package idserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class IdServer {
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            boolean namesApp = "GET".equals(exchange.getRequestMethod())
                    && query != null && query.matches("(.*&)?app=[^&]+.*");
            byte[] body = (namesApp ? UUID.randomUUID().toString() : "no app named").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(namesApp ? 200 : 400, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }
}
