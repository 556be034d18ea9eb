/*
 * Stand-in for the licence / registration server, which can't be had here. It listens on
 * 127.0.0.1 and refuses every request, whatever its mode (register, check, look up), answering
 * {"status": -105}, the refusal that app.util.ErrorMessages names. Point the app at it with the
 * system property creditbook.registerUrl = url().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServerStub {
    public static final int REFUSED = -105;
    private final HttpServer server;
    public volatile int requests;

    public LicenseServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            requests++;
            reply(exchange, ("{\"status\":" + REFUSED + "}").getBytes(StandardCharsets.UTF_8));
        });
        server.start();
    }

    /** Answers the request with the JSON body. */
    static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/AppRegistration/RegistrationServlet/register";
    }

    public void stop() {
        server.stop(0);
    }
}
