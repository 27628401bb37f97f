/*
 * Stand-in for the app maker's web server (R.string.web_server / base_uri), which can't be had.
 * Written from the app's client code: it serves the files under a folder (notice, help pages,
 * ad.ini and ad images, fonts/readme.txt with the licences and font files), and keeps the forms
 * that the board screen uploads (POST /upload, multipart part "userfile") under the code it hands
 * back, for GET /upload/<code> and POST /remove (userfile=<code>).
 *
 * Run: java stubs/web/WebServer.java <folder> [port]    (the app's strings expect port 8765)
 */
package web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

public class WebServer {
    public final File root;
    private final HttpServer server;
    private final Random random = new Random();

    public WebServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.contains("..")) {
            reply(exchange, 403, "forbidden");
        } else if (exchange.getRequestMethod().equals("POST") && path.equals("/upload")) {
            byte[] form = part(body, exchange.getRequestHeaders().getFirst("Content-Type"), "userfile");
            if (form == null) {
                reply(exchange, 400, "no userfile");
                return;
            }
            File dir = new File(root, "upload");
            dir.mkdirs();
            File file;
            do {
                file = new File(dir, String.format("%04d-%04d", random.nextInt(10000), random.nextInt(10000)));
            } while (file.exists());
            Files.write(file.toPath(), form);
            reply(exchange, 200, "{\"filename\":\"" + file.getName() + "\"}");
        } else if (exchange.getRequestMethod().equals("POST") && path.equals("/remove")) {
            String code = new String(body, StandardCharsets.UTF_8).replaceFirst("^userfile=", "").trim();
            File file = new File(new File(root, "upload"), code);
            if (!code.isEmpty() && !code.contains("/") && file.delete()) {
                reply(exchange, 200, "removed");
            } else {
                reply(exchange, 404, "no such form");
            }
        } else {
            File file = new File(root, path);
            if (file.isFile()) {
                reply(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                reply(exchange, 404, "not found");
            }
        }
    }

    /** The content of the multipart part with the given name, or null. */
    static byte[] part(byte[] body, String contentType, String name) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] header = ("name=\"" + name + "\"").getBytes(StandardCharsets.ISO_8859_1);
        for (int start = indexOf(body, boundary, 0); start >= 0; ) {
            int next = indexOf(body, boundary, start + boundary.length);
            if (next < 0) {
                return null;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int named = indexOf(body, header, start);
            if (headerEnd > 0 && named > 0 && named < headerEnd) {
                return Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            }
            start = next;
        }
        return null;
    }

    static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        reply(exchange, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] data) throws IOException {
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        new WebServer(new File(args[0]), port);
        System.out.println("Serving " + args[0] + " on http://127.0.0.1:" + port);
    }
}
