// Stand-in for the IM service's file store (NOS) as the network sees it: serves the files the
// in-process IM service (com.netease.nimlib.standin.ImServer) keeps under <sdk storage>/nos/ over
// HTTP on the loopback, and has the service answer uploads with those http URLs, so downloaders that
// speak only HTTP (the app's FileDownloader) fetch what a peer uploaded.
package standin.nos;

import com.netease.nimlib.standin.ImServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public final class NosServer {

    private static HttpServer server;

    private NosServer() {
    }

    /** Starts serving once (later calls do nothing); uploads from now on get http://localhost:PORT/nos/NAME. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 16);
            http.createContext("/nos/", NosServer::handle);
            http.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "nos-stand-in");
                t.setDaemon(true);
                return t;
            }));
            Thread starter = new Thread(http::start, "nos-stand-in-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = http;
            ImServer.get().setNosBaseUrl("http://localhost:" + http.getAddress().getPort() + "/nos/");
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("NOS stand-in did not start: " + e, e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/nos/".length());
        File file = new File(ImServer.get().nosDir(), name);
        try {
            if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }
}
