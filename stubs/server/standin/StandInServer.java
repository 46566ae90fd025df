package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's two audio servers and its remote config server, on this machine only.
 * GET of a path serves the file at that path below the folder given at the start (repeated
 * slashes count as one), with "Range: bytes=N-" answered by 206 and the remaining bytes, and 404
 * for a missing file. GET /remoteconfig/remotecheckversion.php answers the update check with the
 * JSON keys that were given at the start; a key not given is left out.
 *
 * Start: java stubs/server/standin/StandInServer.java --port 8080 --dir FOLDER
 *        [--version 40] [--server-one URL] [--server-two URL]
 */
public class StandInServer {
    public static final String CONFIG_PATH = "/remoteconfig/remotecheckversion.php";

    private final HttpServer server;
    private final File root;
    private final Map<String, Object> config;
    /** One line a request: method, path and Range header, in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private StandInServer(int port, File root, Map<String, Object> config) throws IOException {
        this.root = root;
        this.config = config;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the server on the loopback address; port 0 takes a free one. config holds the keys of
     * the update check's reply, in the order given.
     */
    public static StandInServer start(int port, File root, Map<String, Object> config) throws IOException {
        return new StandInServer(port, root, config);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT, without a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(exchange.getRequestMethod() + " " + path + (range == null ? "" : " " + range));
        try {
            if (!exchange.getRequestMethod().equals("GET")) {
                send(exchange, 405, new byte[0]);
            } else if (path.equals(CONFIG_PATH)) {
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                send(exchange, 200, configJson().getBytes(StandardCharsets.UTF_8));
            } else {
                serveFile(exchange, path, range);
            }
        } finally {
            exchange.close();
        }
    }

    private void serveFile(HttpExchange exchange, String path, String range) throws IOException {
        File file = new File(root, path);
        if (path.contains("..") || !file.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        long length = file.length();
        long from = 0;
        // Only the open-ended "bytes=N-" form is honoured. Any other Range is ignored and the
        // whole file is sent with 200, where an HTTP server that supports ranges would answer 206.
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            from = Long.parseLong(range.substring(6, range.length() - 1));
            if (from >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(exchange, 416, new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, length - from);
        try (RandomAccessFile in = new RandomAccessFile(file, "r");
             OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // the client went away, as a cancelled download does
        }
    }

    private String configJson() {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : config.entrySet()) {
            if (json.length() > 1) json.append(',');
            json.append('"').append(entry.getKey()).append("\":");
            Object value = entry.getValue();
            if (value instanceof Number) {
                json.append(value);
            } else {
                json.append('"').append(value.toString().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
        }
        return json.append('}').toString();
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        File dir = new File(".");
        Map<String, Object> config = new LinkedHashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--dir": dir = new File(args[i + 1]); break;
                case "--version": config.put("com.prirovio.murattal.mtj", Integer.parseInt(args[i + 1])); break;
                case "--server-one": config.put("server_satu_mtj", args[i + 1]); break;
                case "--server-two": config.put("server_dua_mtj", args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        StandInServer server = start(port, dir, config);
        System.out.println("stand-in server on " + server.url() + " serving " + dir.getAbsolutePath());
    }
}
