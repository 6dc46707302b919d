package keyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for the maker's key and map server, on loopback. For
 * /WEBAPI/KAP6?api=downloadmap&model=M it answers with the address of M.rar in its folder on the
 * first and second lines (empty when there is none); /maps/NAME serves that folder's files, with
 * "Range: bytes=N-" answered by 206 and the rest of the file.
 * Run: java stubs/host/keyserver/KeyServer.java <folder> <port>
 */
public class KeyServer {

    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/WEBAPI/KAP6", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String model = parameter(query, "model");
            String answer = "";
            if ("downloadmap".equals(parameter(query, "api")) && new File(folder, model + ".rar").isFile()) {
                String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/maps/" + model + ".rar";
                answer = url + "\n" + url + "\n";
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/maps/", exchange -> serveFile(exchange,
                new File(folder, new File(exchange.getRequestURI().getPath()).getName())));
        server.start();
        return server;
    }

    public static void serveFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long start = -1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            start = Long.parseLong(range.substring(6, range.length() - 1));
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + start + "-" + (file.length() - 1) + "/" + file.length());
        }
        long length = file.length() - Math.max(start, 0);
        exchange.sendResponseHeaders(start < 0 ? 200 : 206, length == 0 ? -1 : length);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(Math.max(start, 0));
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // the client may stop reading early, as a length probe does
        }
        exchange.close();
    }

    private static String parameter(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Key server on 127.0.0.1:" + args[1] + " serving " + args[0]);
    }
}
