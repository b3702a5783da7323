// Stand-in for the game's server, for running the app on this machine: the game's state and rules,
// in memory, loaded from a world file (stubs/server/world.json by default). Not the real server.
package gameserver;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's state and rules. Every entry point is synchronized on the world.
 *
 * Rules, in short:
 * - Clock: real now + an offset that {@link #advance} moves forward.
 * - Sets (a world "collection" or a street with 2+ buildings), tiers for a set of n buildings:
 *   2 owned → ×1.25, 3 owned → ×1.5 (each only when below n), all n owned → ×2.
 *   A building's multiplier is the highest one among the sets that contain it, for its owner;
 *   its rent_per_hour = round(base rent × multiplier).
 * - Rent owed per building = floor(rent_per_hour × hours since max(claimed_at, last collect)).
 * - Scan quality = the app's ScanStats weights: min(1, frames/20)·0.5 + min(1, path/10 m)·0.3
 *   + min(1, yaw/60°)·0.2, × 100, truncated.
 * - Scan reward = value × quality / 1000 (integer division), doubled for a pioneer scan.
 * - Team points: pioneer 3, takeover from another sector 2, anything else 1 (0 without a sector).
 * - A re-scan of one's own building ("refresh") renews the shield but keeps claimed_at, so owed
 *   rent is not lost.
 */
final class World {
    /** An error answered as HTTP status + {"detail":{"code":code}}. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1;
        final int status;
        final String code;
        ApiError(int status, String code) { super(code); this.status = status; this.code = code; }
    }

    static final String NEUTRAL = "#9BA1AB";
    static final Duration FRESH_FOR = Duration.ofDays(14);

    static final class Sector { String key, name, color; int points; }
    static final class Player { long id; String device, handle, team; long cash; Instant lastCollect; long seenEvent; }
    static final class Building {
        long id, value, baseRent; String name, address, street, kind, sector; int levels;
        double height, area, lat, lon; JSONArray ring;
        Player owner; Instant claimedAt, shieldUntil, scannedAt; String scannedBy; int scanCount, modelPoints; byte[] model;
        String title() { return name != null && !name.isBlank() ? name : address != null && !address.isBlank() ? address : "Building"; }
    }
    static final class GameSet { String key, kind, title; final List<Building> members = new ArrayList<>(); }
    static final class Event { long id; int points; Instant at; String kind, actorTeam; Player actor, victim; Building building; }

    private final Path file;
    private Duration offset = Duration.ZERO, shield;
    private long startCash, nextPlayer, nextEvent;
    private int seasonNumber;
    private Instant seasonEnds;
    private final Map<String, Sector> sectors = new LinkedHashMap<>();
    private final Map<Long, Building> buildings = new LinkedHashMap<>();
    private final List<GameSet> sets = new ArrayList<>();
    private final List<Player> players = new ArrayList<>();
    private final Map<String, Player> tokens = new HashMap<>();
    private final List<Event> events = new ArrayList<>();

    World(Path file) { this.file = file; load(); }

    // ── Loading ───────────────────────────────────────────────────────────

    /** Reloads the world file and forgets players, tokens, scans, events, models and the clock offset. */
    synchronized void reset() { load(); }

    synchronized void advance(Duration d) { offset = offset.plus(d); }

    private Instant now() { return Instant.now().plus(offset).truncatedTo(ChronoUnit.MILLIS); }

    private static Duration hours(double h) { return Duration.ofSeconds(Math.round(h * 3600)); }

    private void load() {
        try { load(new JSONObject(Files.readString(file))); }
        catch (IOException | JSONException | RuntimeException e) {
            throw new IllegalStateException("Cannot load the world file " + file.toAbsolutePath() + ": " + e, e);
        }
    }

    private void load(JSONObject w) throws JSONException {
        sectors.clear(); buildings.clear(); sets.clear(); players.clear(); tokens.clear(); events.clear();
        offset = Duration.ZERO; nextPlayer = 1; nextEvent = 1;
        Instant t0 = now();
        startCash = w.optLong("start_cash", 1000);
        shield = hours(w.optDouble("shield_hours", 6));
        JSONObject season = w.optJSONObject("season");
        if (season == null) season = new JSONObject();
        seasonNumber = season.optInt("number", 1);
        seasonEnds = season.isNull("ends_at") ? t0.plus(hours(season.optDouble("ends_in_hours", 168)))
            : Instant.parse(season.getString("ends_at"));
        JSONArray a = w.getJSONArray("sectors");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Sector s = new Sector();
            s.key = o.getString("key"); s.name = o.getString("name"); s.color = o.getString("color");
            sectors.put(s.key, s);
        }
        a = w.getJSONArray("buildings");
        for (int i = 0; i < a.length(); i++) readBuilding(a.getJSONObject(i));
        a = w.optJSONArray("sets");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            GameSet s = new GameSet();
            s.key = o.getString("key"); s.kind = o.optString("kind", "collection"); s.title = o.getString("title");
            JSONArray ids = o.getJSONArray("buildings");
            for (int k = 0; k < ids.length(); k++) s.members.add(known(ids.getLong(k)));
            if (s.members.size() >= 2) sets.add(s);
        }
        Map<String, GameSet> streets = new LinkedHashMap<>();
        for (Building b : buildings.values()) {
            if (b.street == null) continue;
            GameSet s = streets.computeIfAbsent(b.street, k -> new GameSet());
            s.key = "street:" + b.street; s.kind = "street"; s.title = b.street;
            s.members.add(b);
        }
        for (GameSet s : streets.values()) if (s.members.size() >= 2) sets.add(s);
        a = w.optJSONArray("players");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Player p = newPlayer(str(o, "device_id"), o.getString("handle"), str(o, "team"), t0);
            p.cash = o.optLong("cash", startCash);
        }
        a = w.optJSONArray("claims");
        List<JSONObject> claims = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) claims.add(a.getJSONObject(i));
        claims.sort(Comparator.comparingDouble(o -> -o.optDouble("hours_ago", 0)));
        for (JSONObject o : claims) {
            Player p = null;
            for (Player x : players) if (x.handle.equalsIgnoreCase(o.getString("player"))) p = x;
            if (p == null) throw new IllegalStateException("claim by unknown player " + o);
            claim(p, known(o.getLong("building")), t0.minus(hours(o.optDouble("hours_ago", 0))));
        }
    }

    /** A building is either an explicit "polygon" [[lon,lat],...] or a rectangle of w × d metres around lat/lon. */
    private void readBuilding(JSONObject o) throws JSONException {
        Building b = new Building();
        b.id = o.getLong("id"); b.name = str(o, "name"); b.address = str(o, "address"); b.street = str(o, "street");
        b.kind = str(o, "kind"); b.sector = str(o, "sector");
        b.levels = o.optInt("levels", 1); b.height = o.optDouble("height", 3.0 * b.levels);
        b.area = o.optDouble("area_m2", 0); b.value = o.getLong("value"); b.baseRent = o.optLong("rent_per_hour", b.value / 400);
        b.scanCount = o.optInt("scan_count", 0);
        if (o.has("polygon")) {
            b.ring = o.getJSONArray("polygon");
            int n = b.ring.length() - 1; // the ring is closed: the last point repeats the first
            for (int i = 0; i < n; i++) { b.lon += b.ring.getJSONArray(i).getDouble(0) / n; b.lat += b.ring.getJSONArray(i).getDouble(1) / n; }
        } else {
            b.lat = o.getDouble("lat"); b.lon = o.getDouble("lon");
            double dLat = o.optDouble("d", 30) / 2 / 111320, dLon = o.optDouble("w", 30) / 2 / (111320 * Math.cos(Math.toRadians(b.lat)));
            double[][] c = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}, {-1, -1}};
            b.ring = new JSONArray();
            for (double[] k : c) b.ring.put(new JSONArray().put(round7(b.lon + k[0] * dLon)).put(round7(b.lat + k[1] * dLat)));
        }
        if (b.area == 0) b.area = Math.round(o.optDouble("w", 30) * o.optDouble("d", 30));
        buildings.put(b.id, b);
    }

    private static double round7(double v) { return Math.round(v * 1e7) / 1e7; }

    private Building known(long id) {
        Building b = buildings.get(id);
        if (b == null) throw new IllegalStateException("unknown building id " + id + " in " + file);
        return b;
    }

    private Player newPlayer(String device, String handle, String team, Instant t) {
        Player p = new Player();
        p.id = nextPlayer++; p.device = device; p.handle = handle; p.team = team; p.cash = startCash; p.lastCollect = t;
        players.add(p);
        return p;
    }

    // ── Rules ─────────────────────────────────────────────────────────────

    /** Gives b to p at time t, counts team points and records the feed event. */
    private Event claim(Player p, Building b, Instant t) {
        Player prev = b.owner;
        Event e = new Event();
        int pts;
        if (prev == null && b.scanCount == 0) { e.kind = "pioneer"; pts = 3; }
        else if (prev == p) { e.kind = "refresh"; pts = 1; }
        else if (prev != null && prev.team != null && p.team != null && !prev.team.equals(p.team)) { e.kind = "takeover"; pts = 2; }
        else { e.kind = prev != null ? "takeover" : "claim"; pts = 1; }
        Sector s = p.team == null ? null : sectors.get(p.team);
        if (s == null) pts = 0; else s.points += pts;
        e.points = pts;
        if (prev != p) b.claimedAt = t;
        b.owner = p; b.shieldUntil = t.plus(shield); b.scannedAt = t; b.scannedBy = p.handle; b.scanCount++;
        e.id = nextEvent++; e.at = t; e.actor = p; e.actorTeam = p.team; e.victim = prev != p ? prev : null; e.building = b;
        events.add(e);
        return e;
    }

    /** Tiers of a set of n buildings: {need, multiplier}, ascending. */
    private static List<double[]> tiers(int n) {
        List<double[]> t = new ArrayList<>();
        if (2 < n) t.add(new double[]{2, 1.25});
        if (3 < n) t.add(new double[]{3, 1.5});
        t.add(new double[]{n, 2.0});
        return t;
    }

    private static double multiplier(int n, int owned) {
        double m = 1;
        for (double[] t : tiers(n)) if (owned >= t[0]) m = t[1];
        return m;
    }

    private static int owned(Player p, GameSet s) {
        int n = 0;
        for (Building b : s.members) if (p != null && b.owner == p) n++;
        return n;
    }

    private double setMultiplier(Building b) {
        double m = 1;
        for (GameSet s : sets) if (b.owner != null && s.members.contains(b)) m = Math.max(m, multiplier(s.members.size(), owned(b.owner, s)));
        return m;
    }

    private long rent(Building b) { return Math.round(b.baseRent * setMultiplier(b)); }

    private long owed(Player p, Building b, Instant now) {
        Instant from = b.claimedAt.isAfter(p.lastCollect) ? b.claimedAt : p.lastCollect;
        double h = Math.max(0, Duration.between(from, now).toMillis()) / 3_600_000.0;
        return (long) Math.floor(rent(b) * h);
    }

    private List<Building> ownedBy(Player p) {
        List<Building> l = new ArrayList<>();
        for (Building b : buildings.values()) if (b.owner == p) l.add(b);
        return l;
    }

    private long netWorth(Player p) {
        long v = p.cash;
        for (Building b : ownedBy(p)) v += b.value;
        return v;
    }

    private List<Player> ranked() {
        List<Player> l = new ArrayList<>(players);
        l.sort(Comparator.comparingLong((Player p) -> -netWorth(p)).thenComparingLong(p -> p.id));
        return l;
    }

    private List<Event> losses(Player p) {
        List<Event> l = new ArrayList<>();
        for (Event e : events) if (e.victim == p && e.id > p.seenEvent) l.add(0, e);
        return l;
    }

    private String color(Player p) {
        Sector s = p.team == null ? null : sectors.get(p.team);
        return s == null ? NEUTRAL : s.color;
    }

    private static int quality(JSONObject m) {
        float f = Math.min(1f, (float) m.optDouble("frame_count", 0) / 20f) * 0.5f;
        float p = Math.min(1f, (float) m.optDouble("path_length_m", 0) / 10f) * 0.3f;
        float y = Math.min(1f, (float) m.optDouble("yaw_span_deg", 0) / 60f) * 0.2f;
        return Math.max(0, (int) ((f + p + y) * 100));
    }

    private static String fmt(double m) { return BigDecimal.valueOf(m).stripTrailingZeros().toPlainString(); }

    // ── Requests ──────────────────────────────────────────────────────────

    static ApiError bad() { return new ApiError(400, "bad_request"); }

    synchronized Player auth(String token) {
        Player p = token == null ? null : tokens.get(token);
        if (p == null) throw new ApiError(401, "unauthorized");
        return p;
    }

    synchronized JSONObject register(JSONObject body) throws JSONException {
        String device = str(body, "device_id"), handle = str(body, "handle"), team = str(body, "team");
        if (device == null || device.isBlank()) throw bad();
        if (handle != null && ((handle = handle.trim()).length() < 2 || handle.length() > 20)) throw bad();
        if (team != null && !sectors.containsKey(team)) throw bad();
        Player p = null;
        for (Player x : players) if (device.equals(x.device)) p = x;
        for (Player x : players) if (handle != null && x != p && x.handle.equalsIgnoreCase(handle)) throw new ApiError(409, "handle_taken");
        if (p == null) {
            if (handle == null) throw bad();
            p = newPlayer(device, handle, team, now());
        } else {
            if (handle != null) p.handle = handle;
            if (team != null) p.team = team;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, p);
        return new JSONObject().put("token", token).put("player", player(p));
    }

    synchronized JSONObject player(Player p) throws JSONException {
        Instant now = now();
        long rent = 0, owed = 0;
        List<Building> own = ownedBy(p);
        for (Building b : own) { rent += rent(b); owed += owed(p, b, now); }
        return new JSONObject().put("id", p.id).put("handle", p.handle).put("color", color(p)).put("cash", p.cash)
            .put("net_worth", netWorth(p)).put("property_count", own.size()).put("rent_per_hour", rent)
            .put("uncollected_rent", owed).put("rank", ranked().indexOf(p) + 1).put("team", nul(p.team))
            .put("unseen_losses", losses(p).size());
    }

    synchronized JSONObject setTeam(Player p, JSONObject body) throws JSONException {
        String team = str(body, "team");
        if (team == null || !sectors.containsKey(team)) throw bad();
        p.team = team;
        return player(p);
    }

    synchronized JSONObject collect(Player p) throws JSONException {
        Instant now = now();
        long got = 0;
        for (Building b : ownedBy(p)) got += owed(p, b, now);
        p.cash += got;
        p.lastCollect = now;
        return new JSONObject().put("collected", got).put("player", player(p));
    }

    synchronized JSONArray properties(Player p) throws JSONException {
        JSONArray a = new JSONArray();
        for (Building b : ownedBy(p)) a.put(building(b, p));
        return a;
    }

    synchronized JSONArray sets(Player p) throws JSONException {
        JSONArray a = new JSONArray();
        for (GameSet s : sets) {
            int n = s.members.size(), own = owned(p, s);
            if (own == 0) continue;
            JSONObject o = new JSONObject().put("key", s.key).put("kind", s.kind).put("title", s.title).put("owned", own)
                .put("total", n).put("multiplier", multiplier(n, own)).put("complete", own == n);
            for (double[] t : tiers(n)) if (t[0] > own) { o.put("next", new JSONObject().put("need", (int) t[0]).put("multiplier", t[1])); break; }
            a.put(o);
        }
        return a;
    }

    synchronized JSONArray leaderboard(Player me) throws JSONException {
        JSONArray a = new JSONArray();
        List<Player> l = ranked();
        for (int i = 0; i < l.size(); i++) {
            Player p = l.get(i);
            a.put(new JSONObject().put("rank", i + 1).put("id", p.id).put("handle", p.handle).put("color", color(p))
                .put("net_worth", netWorth(p)).put("property_count", ownedBy(p).size()).put("is_me", p == me));
        }
        return a;
    }

    synchronized JSONObject city(Player me) throws JSONException {
        int built = 0, heldAll = 0;
        for (Building b : buildings.values()) {
            if (b.owner != null || b.scanCount > 0) built++;
            if (b.owner != null && b.owner.team != null) heldAll++;
        }
        List<Sector> byPoints = new ArrayList<>(sectors.values());
        byPoints.sort(Comparator.comparingInt(s -> -s.points));
        JSONArray rows = new JSONArray();
        for (Sector s : sectors.values()) {
            int members = 0, held = 0;
            long value = 0;
            for (Player p : players) if (s.key.equals(p.team)) members++;
            for (Building b : buildings.values()) if (b.owner != null && s.key.equals(b.owner.team)) { held++; value += b.value; }
            rows.put(new JSONObject().put("key", s.key).put("name", s.name).put("color", s.color).put("members", members)
                .put("held", held).put("value", value).put("season_points", s.points)
                .put("share", heldAll == 0 ? 0.0 : (double) held / heldAll).put("rank", byPoints.indexOf(s) + 1)
                .put("is_mine", s.key.equals(me.team)));
        }
        int total = buildings.size();
        return new JSONObject().put("buildings_total", total).put("buildings_built", built)
            .put("percent_built", total == 0 ? 0.0 : Math.round(1000.0 * built / total) / 10.0).put("players", players.size())
            .put("season", new JSONObject().put("number", seasonNumber).put("ends_at", seasonEnds.toString()))
            .put("sectors", rows);
    }

    synchronized JSONArray feed(Player me, int limit) throws JSONException {
        JSONArray a = new JSONArray();
        for (int i = events.size() - 1; i >= 0 && a.length() < limit; i--) a.put(item(events.get(i), me));
        return a;
    }

    synchronized JSONArray lossItems(Player me) throws JSONException {
        JSONArray a = new JSONArray();
        for (Event e : losses(me)) a.put(item(e, me));
        return a;
    }

    synchronized JSONObject seen(Player me) {
        me.seenEvent = nextEvent - 1;
        return new JSONObject();
    }

    synchronized JSONObject geojson(Player me, double west, double south, double east, double north, int limit) throws JSONException {
        JSONArray f = new JSONArray();
        for (Building b : buildings.values()) {
            if (f.length() >= limit) break;
            if (b.lon < west || b.lon > east || b.lat < south || b.lat > north) continue;
            JSONObject props = new JSONObject().put("id", b.id).put("state", state(b, me)).put("height", b.height)
                .put("team_color", b.owner == null || b.owner.team == null || !sectors.containsKey(b.owner.team) ? JSONObject.NULL : sectors.get(b.owner.team).color)
                .put("owner_color", b.owner == null ? JSONObject.NULL : color(b.owner)).put("title", b.title());
            f.put(new JSONObject().put("type", "Feature").put("id", b.id)
                .put("geometry", new JSONObject().put("type", "Polygon").put("coordinates", new JSONArray().put(b.ring)))
                .put("properties", props));
        }
        return new JSONObject().put("type", "FeatureCollection").put("features", f);
    }

    synchronized JSONObject building(Player me, long id) throws JSONException { return building(find(id), me); }

    synchronized byte[] model(long id) {
        Building b = find(id);
        if (b.model == null) throw new ApiError(404, "not_found");
        return b.model;
    }

    /** voxels: the bundle's voxels.bin, or null when the bundle had none. */
    synchronized JSONObject scan(Player me, long id, JSONObject meta, byte[] voxels) throws JSONException {
        Building b = find(id);
        if (voxels == null || voxels.length < 8 || voxels[0] != 'A' || voxels[1] != 'V' || voxels[2] != 'X' || voxels[3] != '1') throw bad();
        int n = ByteBuffer.wrap(voxels).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
        if (n < 0 || voxels.length < 8 + 16L * n) throw bad();
        Instant now = now();
        if (b.owner != null && b.owner != me && b.shieldUntil != null && b.shieldUntil.isAfter(now)) throw new ApiError(409, "shielded");
        int q = quality(meta);
        Map<GameSet, Integer> before = new HashMap<>();
        for (GameSet s : sets) if (s.members.contains(b)) before.put(s, owned(me, s));
        Event e = claim(me, b, now);
        b.model = Arrays.copyOf(voxels, 8 + 16 * n);
        b.modelPoints = n;
        boolean pioneer = e.kind.equals("pioneer");
        long reward = b.value * q / 1000 * (pioneer ? 2 : 1);
        me.cash += reward;
        JSONArray setEvents = new JSONArray();
        for (GameSet s : sets) {
            if (!before.containsKey(s)) continue;
            int own = owned(me, s), size = s.members.size();
            if (own <= before.get(s)) continue;
            for (double[] t : tiers(size)) if (t[0] == own)
                setEvents.put(new JSONObject().put("title", s.title).put("message", own + " buildings · rent ×" + fmt(t[1])));
        }
        return new JSONObject().put("quality", q).put("pioneer", pioneer).put("reward_cash", reward)
            .put("team_points", e.points).put("building", building(b, me)).put("player", player(me))
            .put("set_events", setEvents);
    }

    // ── JSON shapes ───────────────────────────────────────────────────────

    private Building find(long id) {
        Building b = buildings.get(id);
        if (b == null) throw new ApiError(404, "not_found");
        return b;
    }

    private static String state(Building b, Player me) { return b.owner == null ? "free" : b.owner == me ? "mine" : "taken"; }

    private JSONObject building(Building b, Player me) throws JSONException {
        Instant now = now();
        double fresh = b.scannedAt == null ? 0
            : Math.max(0, Math.min(1, 1 - (double) Duration.between(b.scannedAt, now).toMillis() / FRESH_FOR.toMillis()));
        return new JSONObject().put("id", b.id).put("name", nul(b.name)).put("address", nul(b.address)).put("kind", nul(b.kind))
            .put("title", b.title()).put("lat", b.lat).put("lon", b.lon).put("height", b.height).put("levels", b.levels)
            .put("area_m2", b.area).put("value", b.value).put("rent_per_hour", rent(b)).put("state", state(b, me))
            .put("owner", b.owner == null ? JSONObject.NULL
                : new JSONObject().put("id", b.owner.id).put("handle", b.owner.handle).put("color", color(b.owner)))
            .put("claimed_at", iso(b.owner == null ? null : b.claimedAt)).put("shield_until", iso(b.owner == null ? null : b.shieldUntil))
            .put("freshness", fresh).put("scan_count", b.scanCount).put("sector", nul(b.sector)).put("street", nul(b.street))
            .put("team", nul(b.owner == null ? null : b.owner.team)).put("has_model", b.model != null)
            .put("model_points", b.modelPoints).put("has_photo", false).put("scanned_at", iso(b.scannedAt))
            .put("scanned_by", nul(b.scannedBy)).put("set_multiplier", setMultiplier(b));
    }

    private JSONObject item(Event e, Player me) throws JSONException {
        Building b = e.building;
        return new JSONObject().put("id", e.id).put("at", e.at.toString()).put("kind", e.kind)
            .put("actor", new JSONObject().put("handle", e.actor.handle).put("team", nul(e.actorTeam)))
            .put("victim", e.victim == null ? JSONObject.NULL : new JSONObject().put("handle", e.victim.handle))
            .put("building", new JSONObject().put("id", b.id).put("title", b.title()).put("lat", b.lat).put("lon", b.lon).put("value", b.value))
            .put("is_mine", e.actor == me).put("hits_me", e.victim != null && e.victim == me);
    }

    private static Object nul(Object o) { return o == null ? JSONObject.NULL : o; }

    private static Object iso(Instant t) { return t == null ? JSONObject.NULL : t.toString(); }

    /** A string field, or null when missing or JSON null (Android's optString would give "null"). */
    static String str(JSONObject o, String k) throws JSONException { return o.isNull(k) ? null : String.valueOf(o.get(k)); }
}
