/*
 * Stands in for the Google Drive REST service (v3) that GoogleDriveHelper and DriveApi reach: a
 * small HTTP server on loopback that keeps folders and files in memory. It answers only the calls
 * the app makes: files.list (query by name, parent and folder mime type), files.create (folders)
 * and the resumable upload (POST .../upload/drive/v3/files?uploadType=resumable, then PUT chunks
 * with Content-Range). The app reaches it when the system property callsbox.drive.url holds url().
 */
package cloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServer {
    static final String FOLDER = "application/vnd.google-apps.folder";

    /** A folder or an uploaded file; content grows as chunks arrive. */
    static class Item {
        String id, name, mimeType, parent;
        long size = -1;
        final ByteArrayOutputStream content = new ByteArrayOutputStream();
    }

    private final Map<String, Item> items = new LinkedHashMap<>();
    private final Map<String, Item> sessions = new LinkedHashMap<>();
    private final HttpServer server;
    private final String token;
    private int nextId = 1;

    /** Starts the server; requests must carry "Authorization: Bearer token". */
    public DriveServer(String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The root URL, e.g. http://127.0.0.1:4321/ (Drive's own is https://www.googleapis.com/). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The finished uploads by path, e.g. "mycallbox/allcalls/a.mp3". */
    public synchronized Map<String, byte[]> files() {
        Map<String, byte[]> out = new LinkedHashMap<>();
        for (Item item : items.values()) {
            if (!FOLDER.equals(item.mimeType)) {
                out.put(path(item), item.content.toByteArray());
            }
        }
        return out;
    }

    /** The folders by path. */
    public synchronized List<String> folders() {
        List<String> out = new ArrayList<>();
        for (Item item : items.values()) {
            if (FOLDER.equals(item.mimeType)) {
                out.add(path(item));
            }
        }
        return out;
    }

    private String path(Item item) {
        Item parent = item.parent == null ? null : items.get(item.parent);
        return parent == null ? item.name : path(parent) + "/" + item.name;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        // The Drive client gzips the JSON it sends.
        byte[] body = readAll("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))
                ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody());
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))
                && !sessions.containsKey(query.get("upload_id"))) {
            send(ex, 401, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}", null);
        } else if (method.equals("GET") && path.equals("/drive/v3/files")) {
            send(ex, 200, list(query.get("q")), null);
        } else if (method.equals("POST") && path.equals("/drive/v3/files")) {
            Item folder = add(new String(body, StandardCharsets.UTF_8));
            // Answers a new folder with its id alone, where Drive returns the created file's kind,
            // id, name and mimeType.
            send(ex, 200, "{\"id\":\"" + folder.id + "\"}", null);
        } else if (method.equals("POST") && path.equals("/upload/drive/v3/files")
                && "resumable".equals(query.get("uploadType"))) {
            Item file = add(new String(body, StandardCharsets.UTF_8));
            items.remove(file.id);
            file.size = Long.parseLong(ex.getRequestHeaders().getFirst("X-Upload-Content-Length"));
            String session = "s" + file.id;
            sessions.put(session, file);
            send(ex, 200, "", url() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + session);
        } else if (method.equals("PUT") && sessions.containsKey(query.get("upload_id"))) {
            putChunk(ex, sessions.get(query.get("upload_id")), body);
        } else {
            send(ex, 404, "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}", null);
        }
    }

    /** Content-Range "bytes a-b/total" appends a chunk; "bytes * /total" asks how far it got. */
    private void putChunk(HttpExchange ex, Item file, byte[] body) throws IOException {
        Matcher m = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)")
                .matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Range")));
        if (m.matches() && Long.parseLong(m.group(1)) == file.content.size()) {
            file.content.write(body);
        }
        if (file.content.size() == file.size && file.size > 0) {
            items.put(file.id, file);
            sessions.values().remove(file);
            send(ex, 200, "{\"id\":\"" + file.id + "\",\"name\":\"" + file.name + "\"}", null);
        } else {
            if (file.content.size() > 0) {
                ex.getResponseHeaders().set("Range", "bytes=0-" + (file.content.size() - 1));
            }
            send(ex, 308, "", null);
        }
    }

    /** files.list: the q terms the app writes are name='..', mimeType='..' and '..' in parents. */
    private String list(String q) {
        // Each term is read from its first match only. Any other term, such as trashed = false,
        // and the and, or and not between terms are ignored, unlike Drive, which evaluates the
        // whole q expression. Results carry only id and name, in a single page with no
        // nextPageToken, where Drive also returns kind and mimeType by default.
        String name = find(q, "name\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'");
        String mime = find(q, "mimeType\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'");
        String parent = find(q, "'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents");
        StringBuilder json = new StringBuilder("{\"files\":[");
        for (Item item : items.values()) {
            if ((name == null || name.equals(item.name)) && (mime == null || mime.equals(item.mimeType))
                    && (parent == null || parent.equals(item.parent))) {
                json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                        .append("{\"id\":\"").append(item.id).append("\",\"name\":\"")
                        .append(item.name).append("\"}");
            }
        }
        return json.append("]}").toString();
    }

    /** Keeps a new item from the request's JSON metadata (name, mimeType, parents). */
    private Item add(String metadata) {
        Item item = new Item();
        // Ids are short sequential strings, id1, id2 and so on, unlike Drive's long opaque ids.
        item.id = "id" + nextId++;
        item.name = find(metadata, "\"name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
        item.mimeType = find(metadata, "\"mimeType\"\\s*:\\s*\"([^\"]*)\"");
        item.parent = find(metadata, "\"parents\"\\s*:\\s*\\[\\s*\"([^\"]*)\"");
        items.put(item.id, item);
        return item;
    }

    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text == null ? "" : text);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int code, String body, String location) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        if (location != null) {
            ex.getResponseHeaders().set("Location", location);
        }
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
