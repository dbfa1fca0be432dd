/*
 * Serves every path on a loopback port with one handler that logs the request, answers with the
 * status and optional Set-Cookie last set by the test, and echoes the logged line as the body.
 * Tests write status and setCookie on their own thread while the server thread reads them, hence
 * the volatile fields and copy-on-write lists.
 */
package app.core;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

/** A loopback HTTP server for the tests: keeps each request and answers it as told. */
public class TestServer {

    /** "METHOD query body" of each request, and the Cookie header each one sent. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Holds null where a request sent no Cookie header; entries line up with requests only while
     * requests come one at a time.
     */
    public final List<String> cookies = new CopyOnWriteArrayList<>();
    public volatile int status = 200;
    public volatile String setCookie;
    private final HttpServer server;

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // ISO-8859-1 maps each byte to one char and back, so the echo returns the body bytes
            // unchanged.
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            requests.add(request);
            cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
            if (setCookie != null) {
                exchange.getResponseHeaders().add("Set-Cookie", setCookie);
            }
            byte[] answer = request.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        // The "/notify" path falls under the "/" context, so it reaches the handler.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/notify";
    }

    public void stop() {
        // Delay 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }
}
