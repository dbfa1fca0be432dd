/*
 * Stand-in for the delivery notify server behind the descriptor's MIDlet-Fet-Notify: a small
 * HTTP server on loopback that takes the ACKXML form that AckSender posts, prints it, and
 * answers 200 with a body made from it and a Set-Cookie.
 * Run: java stubs/NotifyServer.java PORT
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotifyServer {

    public static void main(String[] args) throws Exception {
        AtomicInteger acks = new AtomicInteger();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String userID = field(form, "userID");
            String serviceID = field(form, "serviceID");
            int status = 400;
            String body = "no ACKXML";
            if (form.startsWith("ACKXML=") && userID != null && serviceID != null) {
                int n = acks.incrementAndGet();
                System.out.println("[NotifyServer] ack " + n + ": userID=" + userID + " serviceID=" + serviceID
                        + " txToken=" + field(form, "txToken") + " ack=" + field(form, "ack")
                        + " cookie=" + exchange.getRequestHeaders().getFirst("Cookie"));
                status = 200;
                body = "ACK-OK " + userID + " " + serviceID;
                exchange.getResponseHeaders().add("Set-Cookie", "ack=" + n);
            }
            byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("[NotifyServer] listening on " + server.getAddress());
    }

    private static String field(String form, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(form);
        return m.find() ? m.group(1) : null;
    }
}
