// Stands in for the licence server that unnamed.LicenceCheck asks (the licence_server setting,
// http://127.0.0.1:8797/check): it prints and keeps the form the app posts (key, id) and refuses
// every key, answering {"state":"refused","token":""}, so nothing passes the licence check.
// Alone: java stubs.LicenceServerStandIn [port]; from tests or the runner: start(port) and stop().
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LicenceServerStandIn {
    public static final int PORT = 8797;
    /** What each request carried: method, path and the posted form. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    /** Listens on loopback at port (0 picks a free one) and gives the port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String got = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(got);
            System.out.println("licence stand-in got " + got + ", refused");
            byte[] answer = "{\"state\":\"refused\",\"token\":\"\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = new LicenceServerStandIn().start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("licence stand-in refusing every key on http://127.0.0.1:" + port + "/check");
    }
}
