/*
 * Stand-in for a company's PartPath server (a PHP web site that can't be had here), on the JDK's
 * own HTTP server: GET /api/ping.php answers {"app":"PartPath"}, / a small home page, anything
 * else 404. Run: java stubs/server/PartPathServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class PartPathServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("PartPath stand-in on http://localhost:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", PartPathServer::answer);
        server.start();
        return server;
    }

    private static void answer(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        if (path.equals("/api/ping.php")) {
            send(x, 200, "application/json", "{\"app\":\"PartPath\"}");
        } else if (path.equals("/")) {
            send(x, 200, "text/html", "<!DOCTYPE html><title>PartPath</title><h1>PartPath</h1><p>Home</p>");
        } else {
            send(x, 404, "text/plain", "Not found");
        }
    }

    private static void send(HttpExchange x, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        x.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }
}
