/*
 * Stand-in for the game server. It answers GET and POST with the file under its root folder
 * (stubs/server/www unless given) that the request path names; for the Live2D resource script
 * (.../app_get_resouce2.php) the file is the one named by its "type" parameter inside the folder
 * of the script's name. A missing file gets 404. Each request is printed as one line:
 * METHOD URI [BODY].
 *
 * Run: java stubs/server/GameServer.java [port (80)] [root folder]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class GameServer {
    private static final String LIVE2D_SCRIPT = "app_get_resouce2.php";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        Path root = Paths.get(args.length > 1 ? args[1] : "stubs/server/www").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, root));
        server.start();
        System.out.println("GameServer on 127.0.0.1:" + port + " serving " + root);
    }

    private static void answer(HttpExchange exchange, Path root) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/" + LIVE2D_SCRIPT)) {
            path += "/" + parameter(exchange.getRequestURI().getRawQuery(), "type");
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
        Path file = root.resolve(path.substring(1)).normalize();
        byte[] data = file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        exchange.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
        if (data != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
        exchange.close();
    }

    private static String parameter(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }
}
