// Stand-in for the outside services that can't be had here: the Jamendo and pleer search APIs,
// the IP-country service, their media files and the remote config. It answers from the data files
// in stubs/data (or another folder given to start) on 127.0.0.1 port 80; stubs/hosts points the
// services' host names at it.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
    private static HttpServer server;
    private static volatile File dataDir;

    /** Serves the files of dir from now on; the server starts on the first call. */
    public static synchronized void start(File dir) throws IOException {
        dataDir = dir;
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            server.createContext("/", StubServer::handle);
            server.start();
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/media/";
        try {
            if (path.startsWith("/get2/")) {
                JSONArray tracks = new JSONArray();
                for (String[] row : catalog(query.get("searchquery"), Integer.MAX_VALUE)) {
                    JSONObject track = new JSONObject().put("name", row[0]).put("artist_name", row[1])
                            .put("album_image", base + row[4]);
                    if (!row[2].isEmpty()) track.put("stream", base + row[2]);
                    tracks.put(track);
                }
                send(exchange, 200, tracks.toString(2).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/browser-extension/search")) {
                JSONArray tracks = new JSONArray();
                for (String[] row : catalog(query.get("q"), Integer.parseInt(query.get("limit")))) {
                    JSONObject track = new JSONObject().put("track", row[0]).put("artist", row[1])
                            .put("link", base + row[4]).put("length", Integer.parseInt(row[3]));
                    if (!row[2].isEmpty()) track.put("file", base + row[2]);
                    tracks.put(track);
                }
                // One line: pleer's readers take only the first.
                send(exchange, 200, new JSONObject().put("tracks", tracks).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/json")) {
                String address = exchange.getRemoteAddress().getAddress().getHostAddress();
                JSONObject reply = new JSONObject().put("query", address);
                for (String[] row : rows("countries.tsv")) {
                    // Unlike the real IP-country service, which places an address itself, the stub
                    // looks the caller's address up in countries.tsv. An address that is not
                    // listed, or an empty table, gives status "fail" with no countryCode.
                    if (row[0].equals(address)) reply.put("status", "success").put("countryCode", row[1]);
                }
                if (!reply.has("countryCode")) reply.put("status", "fail");
                send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/media/")) {
                sendFile(exchange, new File(new File(dataDir, "media"), new File(path).getName()));
            } else {
                sendFile(exchange, new File(dataDir, "config.json"));
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Catalog rows (name, artist, media file or empty, seconds, cover) whose name or artist holds the keyword. */
    private static List<String[]> catalog(String keyword, int limit) throws IOException {
        String needle = keyword == null ? "" : keyword.toLowerCase();
        List<String[]> found = new ArrayList<>();
        for (String[] row : rows("catalog.tsv")) {
            if (found.size() < limit && (row[0] + "\n" + row[1]).toLowerCase().contains(needle)) found.add(row);
        }
        return found;
    }

    private static List<String[]> rows(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        File file = new File(dataDir, name);
        if (!file.exists()) return rows;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split("\t", -1));
        }
        return rows;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) return params;
        for (String pair : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (file.isFile()) send(exchange, 200, Files.readAllBytes(file.toPath()));
        else send(exchange, 404, ("not found: " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
