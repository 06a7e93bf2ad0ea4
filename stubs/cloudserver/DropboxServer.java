/*
 * Stands in for the Dropbox API v2 service that DropboxService, LookupTask, ServiceCallTask and
 * LoadTask reach through dropbox-core-sdk: a small HTTP server on loopback that keeps the uploaded
 * files in memory by path. It answers only the calls the app makes, as the SDK sends them:
 * files/upload (content endpoint, arguments in the Dropbox-API-Arg header), files/delete_v2 and
 * files/move_v2. A token other than the one it was given gets the SDK's invalid_access_token
 * answer. The app reaches it when the system property callsbox.dropbox.url holds url().
 */
package cloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DropboxServer {
    /** Paths compare without case, as on Dropbox. */
    private final Map<String, byte[]> files = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final HttpServer server;
    private final String token;

    /** Starts the server; requests must carry "Authorization: Bearer token". */
    public DropboxServer(String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address for both of Dropbox's hosts (api and content), e.g. http://127.0.0.1:4321. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The stored files by path, e.g. "/allcalls/a.mp3". */
    public synchronized Map<String, byte[]> files() {
        return new TreeMap<>(files);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        byte[] body = DriveServer.readAll(ex.getRequestBody());
        String path = ex.getRequestURI().getPath();
        String args = path.equals("/2/files/upload")
                ? ex.getRequestHeaders().getFirst("Dropbox-API-Arg") : new String(body, StandardCharsets.UTF_8);
        if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            DriveServer.send(ex, 401, "{\"error_summary\":\"invalid_access_token/\","
                    + "\"error\":{\".tag\":\"invalid_access_token\"}}", null);
        } else if (path.equals("/2/files/upload")) {
            String to = field(args, "path");
            // Any file already at the path is replaced, whatever write mode the Dropbox-API-Arg
            // names; Dropbox itself applies the mode, and its default, add, does not overwrite.
            files.put(to, body);
            DriveServer.send(ex, 200, metadata(to, body.length, false), null);
        } else if (path.equals("/2/files/delete_v2") && files.containsKey(field(args, "path"))) {
            String at = field(args, "path");
            byte[] old = files.remove(at);
            DriveServer.send(ex, 200, "{\"metadata\":" + metadata(at, old.length, true) + "}", null);
        } else if (path.equals("/2/files/move_v2") && files.containsKey(field(args, "from_path"))) {
            String to = field(args, "to_path");
            byte[] moved = files.remove(field(args, "from_path"));
            // A file already at to_path is overwritten, while Dropbox fails such a move with a
            // to/conflict error.
            files.put(to, moved);
            DriveServer.send(ex, 200, "{\"metadata\":" + metadata(to, moved.length, true) + "}", null);
        } else if (path.equals("/2/files/delete_v2") || path.equals("/2/files/move_v2")) {
            String tag = path.endsWith("delete_v2") ? "path_lookup" : "from_lookup";
            DriveServer.send(ex, 409, "{\"error_summary\":\"" + tag + "/not_found/\",\"error\":{\".tag\":\""
                    + tag + "\",\"" + tag + "\":{\".tag\":\"not_found\"}}}", null);
        } else {
            DriveServer.send(ex, 404, "", null);
        }
    }

    /** FileMetadata as the SDK reads it; tagged where a Metadata union is expected. */
    private static String metadata(String path, int size, boolean tagged) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        // The times and rev are fixed, and the id comes from a hash of the lower-case path rather
        // than from Dropbox's own records.
        return "{" + (tagged ? "\".tag\":\"file\"," : "") + "\"name\":\"" + name + "\",\"id\":\"id:"
                + Integer.toHexString(path.toLowerCase().hashCode()) + "\",\"client_modified\":\"2024-01-01T00:00:00Z\","
                + "\"server_modified\":\"2024-01-01T00:00:00Z\",\"rev\":\"0123456789abcdef\",\"size\":" + size
                + ",\"path_lower\":\"" + path.toLowerCase() + "\",\"path_display\":\"" + path + "\"}";
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(String.valueOf(json));
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }
}
