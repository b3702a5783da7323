// Stand-in for the game's server, for running the app on this machine: a plain in-memory HTTP
// server on 127.0.0.1 answering every path the app's Api.kt calls. Not the real server.
package gameserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game server stand-in. {@link #shared()} gives one started server per class loader, on the port
 * of the system property {@code scanopolis.api} and with the world of {@code scanopolis.world}
 * (default {@code stubs/server/world.json}, relative to the working directory).
 * Errors are {"detail":{"code":...}}: 400 bad_request, 401 unauthorized, 404 not_found,
 * 409 handle_taken / shielded.
 */
public final class GameServer {
    public static final String DEFAULT_WORLD = "stubs/server/world.json";
    private static GameServer shared;
    private static final Pattern BUILDING = Pattern.compile("/v1/buildings/(-?\\d+)(/model)?");

    private final World world;
    private HttpServer http;
    private ExecutorService pool;

    public GameServer(Path world) { this.world = new World(world); }

    /** The server for this class loader, started on first use. */
    public static synchronized GameServer shared() {
        if (shared == null) {
            String api = System.getProperty("scanopolis.api", "http://127.0.0.1:18765");
            int port = URI.create(api).getPort();
            if (port <= 0) throw new IllegalStateException("scanopolis.api must name a port, e.g. http://127.0.0.1:18765, not " + api);
            String w = System.getProperty("scanopolis.world");
            shared = new GameServer(Path.of(w == null || w.isBlank() ? DEFAULT_WORLD : w)).start(port);
        }
        return shared;
    }

    public synchronized GameServer start(int port) {
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (BindException e) {
            throw new IllegalStateException("Game server stand-in: port " + port + " on 127.0.0.1 is already in use"
                + " (another server, or a GameServer from another class loader): " + e.getMessage(), e);
        } catch (IOException e) {
            throw new IllegalStateException("Game server stand-in could not start on port " + port, e);
        }
        pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "gameserver"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
        http = null; pool = null;
    }

    /** The port it listens on (useful with start(0)). */
    public synchronized int port() {
        if (http == null) throw new IllegalStateException("not started");
        return http.getAddress().getPort();
    }

    /** Reloads the world file; forgets all registered players, scans, events, models; resets the clock. */
    public synchronized void reset() { world.reset(); }

    /** Moves the server's clock forward (rent, shields, freshness, ages, season countdown). */
    public synchronized void advance(Duration d) { world.advance(d); }

    /** Standalone: {@code java gameserver.GameServer [port]}; the world from -Dscanopolis.world. */
    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("scanopolis.api", "http://127.0.0.1:" + Integer.parseInt(args[0]));
        GameServer s = shared();
        System.out.println("Scanopolis game server stand-in at http://127.0.0.1:" + s.port());
    }

    // ── HTTP ──────────────────────────────────────────────────────────────

    private record Reply(int status, String type, byte[] body) {}

    private static Reply json(Object o) { return new Reply(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8)); }

    private static Reply error(int status, String code) {
        return new Reply(status, "application/json; charset=utf-8",
            ("{\"detail\":{\"code\":\"" + code + "\"}}").getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange ex) {
        Reply r;
        try {
            r = route(ex.getRequestMethod(), ex.getRequestURI().getRawPath(), query(ex.getRequestURI().getRawQuery()),
                ex.getRequestHeaders(), ex.getRequestBody().readAllBytes());
        } catch (World.ApiError e) {
            r = error(e.status, e.code);
        } catch (JSONException | IllegalArgumentException e) {
            r = error(400, "bad_request");
        } catch (Exception e) {
            e.printStackTrace();
            r = error(500, "server_error");
        }
        try {
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
            try (OutputStream out = ex.getResponseBody()) { out.write(r.body()); }
        } catch (IOException ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private Reply route(String method, String path, Map<String, String> q, Headers h, byte[] body) throws JSONException {
        Matcher bm = BUILDING.matcher(path);
        if (bm.matches() && method.equals("GET")) {
            World.Player me = me(h);
            long id = Long.parseLong(bm.group(1));
            return bm.group(2) == null ? json(world.building(me, id)) : new Reply(200, "application/octet-stream", world.model(id));
        }
        // me(h) comes first in each case, so a bad token is a 401 before the request is looked at.
        return switch (method + " " + path) {
            case "POST /v1/players" -> json(world.register(new JSONObject(utf8(body))));
            case "GET /v1/me" -> json(world.player(me(h)));
            case "POST /v1/me/team" -> json(world.setTeam(me(h), new JSONObject(utf8(body))));
            case "POST /v1/me/collect" -> json(world.collect(me(h)));
            case "GET /v1/me/properties" -> json(world.properties(me(h)));
            case "GET /v1/me/sets" -> json(world.sets(me(h)));
            case "GET /v1/leaderboard" -> json(world.leaderboard(me(h)));
            case "GET /v1/city" -> json(world.city(me(h)));
            case "GET /v1/feed" -> json(world.feed(me(h), Math.max(0, Math.min(200, (int) num(q, "limit", 30)))));
            case "GET /v1/me/losses" -> json(world.lossItems(me(h)));
            case "POST /v1/feed/seen" -> json(world.seen(me(h)));
            case "GET /v1/buildings" -> json(world.geojson(me(h), num(q, "west", -180), num(q, "south", -90), num(q, "east", 180),
                num(q, "north", 90), Math.max(0, (int) num(q, "limit", 3000))));
            case "POST /v1/scans" -> scan(me(h), h.getFirst("Content-Type"), body);
            default -> throw new World.ApiError(404, "not_found");
        };
    }

    /** The player of the bearer token; 401 unauthorized without a known one. */
    private World.Player me(Headers h) {
        String auth = h.getFirst("Authorization");
        return world.auth(auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null);
    }

    private Reply scan(World.Player me, String contentType, byte[] body) throws JSONException {
        Map<String, byte[]> parts = multipart(contentType, body);
        byte[] id = parts.get("building_id"), meta = parts.get("meta");
        if (id == null) throw World.bad();
        long buildingId = Long.parseLong(utf8(id).trim());
        return json(world.scan(me, buildingId, meta == null ? new JSONObject() : new JSONObject(utf8(meta)), voxels(parts.get("bundle"))));
    }

    /** The bundle zip's voxels.bin, or null when there is no bundle, no such entry or no valid zip. */
    static byte[] voxels(byte[] zip) {
        if (zip == null) return null;
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                String n = e.getName();
                if (!e.isDirectory() && (n.equals("voxels.bin") || n.endsWith("/voxels.bin"))) return z.readAllBytes();
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    /** multipart/form-data parts by name: the bytes between each part's headers and the next delimiter. */
    static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Matcher m = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))", Pattern.CASE_INSENSITIVE).matcher(contentType == null ? "" : contentType);
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data") || !m.find()) throw World.bad();
        String boundary = m.group(1) != null ? m.group(1) : m.group(2);
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
        Map<String, byte[]> parts = new HashMap<>();
        int pos = indexOf(body, delim, 0);
        if (pos < 0) throw World.bad();
        pos += delim.length;
        while (!(pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-')) {
            int eol = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            int end = eol < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), eol);
            if (end < 0) throw World.bad();
            int start = end + 4, stop = indexOf(body, next, start);
            if (stop < 0) throw World.bad();
            String partName = null;
            for (String line : new String(body, eol + 2, Math.max(0, end - eol - 2), StandardCharsets.UTF_8).split("\r\n")) {
                Matcher n = name.matcher(line.substring(line.indexOf(':') + 1));
                if (line.toLowerCase().startsWith("content-disposition:") && n.find()) partName = n.group(1);
            }
            if (partName != null) parts.put(partName, Arrays.copyOfRange(body, start, stop));
            pos = stop + next.length;
        }
        return parts;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int k = 0; k < b.length; k++) if (a[i + k] != b[k]) continue outer;
            return i;
        }
        return -1;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** A number from the query; a missing one takes the default, a malformed one is a bad request. */
    private static double num(Map<String, String> q, String k, double dflt) {
        String v = q.get(k);
        return v == null || v.isEmpty() ? dflt : Double.parseDouble(v);
    }

    private static String utf8(byte[] b) { return new String(b, StandardCharsets.UTF_8); }
}
