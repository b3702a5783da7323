/*
 * Wraps HTTP calls to the backend and turns its JSON replies into the app's model objects. Every
 * public method of Api goes through call or bytes into send, which runs the request on the IO
 * dispatcher, adds the bearer token when one is set, and maps failed replies and IOExceptions to
 * ApiError. The top-level extensions list, player, building and feedItem turn the parsed JSON into
 * objects, and instant parses the timestamps. The token is shared mutable state: register returns
 * it but does not store it, so the caller must assign token for later requests to carry it.
 */
package md.scanopolis.app.data

import android.os.Build
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import md.scanopolis.app.ui.tr
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject

/** Thin client for the Scanopolis backend at [base]. */
class Api(private val base: String) {
    /**
     * The 180-second write timeout bounds how long a request body, such as the scan bundle in
     * submitScan, may take to send, while the connect timeout stays short at 6 seconds.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(180, TimeUnit.SECONDS)
        .build()

    @Volatile var token: String? = null

    /**
     * Sends a GET unless post is true, and returns whatever read makes of the body; read runs
     * inside use, so it must consume the body before the response is closed.
     */
    private suspend fun <T> send(path: String, body: RequestBody?, post: Boolean, read: (ResponseBody?) -> T): T =
        withContext(Dispatchers.IO) {
            // OkHttp's post needs a non-null body, so a POST with no body sends an empty byte
            // array instead.
            val req = Request.Builder().url(base + path)
                .apply { token?.let { header("Authorization", "Bearer $it") } }
                .apply { if (post) post(body ?: ByteArray(0).toRequestBody()) }
                .build()
            // Only IOException is caught, so failures while read consumes the body also become
            // "offline"; JSON parsing of the result happens in the callers, outside this try.
            try {
                http.newCall(req).execute().use { r ->
                    if (!r.isSuccessful) {
                        // The error body is read fully as text, or taken as empty when there is
                        // none.
                        val detail = r.body?.string().orEmpty()
                        // Takes the code from a "detail" object in the error JSON; when the body
                        // is not JSON or has no such object, for example an HTML page on a 502,
                        // the code becomes "http_502".
                        val code = runCatching { JSONObject(detail).optJSONObject("detail")?.optString("code") }
                            .getOrNull() ?: "http_${r.code}"
                        // The message is built by tr from three strings that each include the HTTP
                        // status; callers such as bytes branch on the code.
                        throw ApiError(code, tr(
                            "Something went wrong (${r.code}).",
                            "Ceva n-a mers (${r.code}).",
                            "Что-то пошло не так (${r.code}).",
                        ))
                    }
                    // The body may be null, so each read lambda handles null itself.
                    read(r.body)
                }
            } catch (e: IOException) {
                // Any connection, timeout or read failure maps to the single code "offline".
                throw ApiError("offline", tr(
                    "Can't reach the city right now.",
                    "Orașul nu răspunde acum.",
                    "Город сейчас недоступен.",
                ))
            }
        }

    /**
     * By default it posts exactly when a body is given; collect and feedSeen pass post = true with
     * no body. The text is empty when the body is missing.
     */
    private suspend fun call(path: String, body: RequestBody? = null, post: Boolean = body != null): String =
        send(path, body, post) { it?.string().orEmpty() }

    /** Null when the server answers "not_found"; other errors still throw. */
    suspend fun bytes(path: String): ByteArray? = try {
        // A GET that returns the raw body bytes.
        send(path, null, false) { it?.bytes() }
    } catch (e: ApiError) {
        // Only "not_found" becomes null; "offline" and every other code still propagate.
        if (e.code == "not_found") null else throw e
    }

    /**
     * Serializes the object as a UTF-8 string with the application/json media type.
     */
    private fun json(o: JSONObject) = o.toString().toRequestBody("application/json".toMediaType())

    // ── Player ────────────────────────────────────────────────────────────
    suspend fun register(deviceId: String, handle: String?, team: String?): Pair<String, Player> {
        // Null handle or team is sent as an explicit JSON null, because org.json's put with a null
        // value removes the key.
        val body = json(JSONObject().put("device_id", deviceId)
            .put("handle", handle ?: JSONObject.NULL).put("team", team ?: JSONObject.NULL))
        val o = JSONObject(call("/v1/players", body))
        // The token is handed back to the caller; this method does not assign the token property.
        return o.getString("token") to o.getJSONObject("player").player()
    }

    suspend fun me(): Player = JSONObject(call("/v1/me")).player()

    /**
     * When team is null, put drops the key, so the body is {} rather than {"team":null}.
     */
    suspend fun setTeam(team: String?): Player =
        JSONObject(call("/v1/me/team", json(JSONObject().put("team", team)))).player()

    /** Returns the collected amount and the updated player. */
    suspend fun collect(): Pair<Long, Player> {
        // A POST with an empty body, since no body is passed.
        val o = JSONObject(call("/v1/me/collect", post = true))
        return o.getLong("collected") to o.getJSONObject("player").player()
    }

    // ── World ─────────────────────────────────────────────────────────────
    suspend fun properties(): List<Building> = JSONArray(call("/v1/me/properties")).list { it.building() }

    /**
     * A missing multiplier counts as 1.0, and a set with no "next" object gets null nextNeed and
     * nextMultiplier.
     */
    suspend fun sets(): List<SetRow> = JSONArray(call("/v1/me/sets")).list {
        val next = it.optJSONObject("next")
        SetRow(
            key = it.getString("key"), kind = it.getString("kind"), title = it.getString("title"),
            owned = it.getInt("owned"), total = it.getInt("total"),
            multiplier = it.optDouble("multiplier", 1.0).toFloat(),
            nextNeed = next?.optInt("need"),
            nextMultiplier = next?.optDouble("multiplier")?.toFloat(),
            complete = it.optBoolean("complete"),
        )
    }

    /**
     * Fields are read by position; a missing required field throws JSONException, and a missing
     * is_me reads as false.
     */
    suspend fun leaderboard(): List<RankRow> = JSONArray(call("/v1/leaderboard")).list {
        RankRow(it.getInt("rank"), it.getLong("id"), it.getString("handle"),
            it.getString("color"), it.getLong("net_worth"), it.getInt("property_count"),
            it.optBoolean("is_me"))
    }

    /**
     * The season object is optional: without it the season number falls back to 1 and the end time
     * to null.
     */
    suspend fun city(): City {
        val o = JSONObject(call("/v1/city"))
        val season = o.optJSONObject("season")
        return City(
            total = o.getInt("buildings_total"),
            built = o.getInt("buildings_built"),
            percentBuilt = o.optDouble("percent_built", 0.0),
            players = o.optInt("players"),
            seasonNumber = season?.optInt("number") ?: 1,
            seasonEndsAt = instant(season?.str("ends_at")),
            sectors = o.getJSONArray("sectors").list {
                // Optional sector fields fall back to 0, 0.0 or false.
                SectorRow(it.getString("key"), it.getString("name"), it.getString("color"),
                    it.optInt("members"), it.optInt("held"), it.optLong("value"),
                    it.optInt("season_points"), it.optDouble("share", 0.0).toFloat(),
                    it.optInt("rank"), it.optBoolean("is_mine"))
            },
        )
    }

    /**
     * The limit is fixed at 30 items per request.
     */
    suspend fun feed(): List<FeedItem> =
        JSONArray(call("/v1/feed?limit=30")).list { it.feedItem() }

    suspend fun losses(): List<FeedItem> =
        JSONArray(call("/v1/me/losses")).list { it.feedItem() }

    /**
     * The reply text is read and then discarded.
     */
    suspend fun feedSeen() { call("/v1/feed/seen", post = true) }

    // ── Buildings ─────────────────────────────────────────────────────────
    suspend fun buildingsGeoJson(west: Double, south: Double, east: Double, north: Double): String =
        call("/v1/buildings?west=$west&south=$south&east=$east&north=$north&limit=3000")

    suspend fun building(id: Long): Building = JSONObject(call("/v1/buildings/$id")).building()

    // ── Scan ──────────────────────────────────────────────────────────────
    suspend fun submitScan(buildingId: Long, meta: ScanMeta, bundle: File): ScanResult {
        // The device field joins the manufacturer and model reported by the platform's Build.
        val metaJson = JSONObject()
            .put("lat", meta.lat).put("lon", meta.lon).put("accuracy_m", meta.accuracyM)
            .put("frame_count", meta.frameCount).put("path_length_m", meta.pathLengthM)
            .put("yaw_span_deg", meta.yawSpanDeg).put("point_count", meta.pointCount)
            .put("duration_s", meta.durationS).put("depth", meta.depth)
            .put("dense_points", meta.densePoints)
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
        // A multipart form with three parts; the bundle part streams the file as bundle.zip with
        // the application/zip type.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("building_id", buildingId.toString())
            .addFormDataPart("meta", metaJson.toString())
            .addFormDataPart("bundle", "bundle.zip",
                bundle.asRequestBody("application/zip".toMediaType()))
            .build()
        val o = JSONObject(call("/v1/scans", body))
        // set_events is optional, and when it is absent the list is empty.
        return ScanResult(
            quality = o.getInt("quality"),
            pioneer = o.optBoolean("pioneer"),
            rewardCash = o.optLong("reward_cash"),
            building = o.getJSONObject("building").building(),
            player = o.getJSONObject("player").player(),
            teamPoints = o.optInt("team_points"),
            setEvents = o.optJSONArray("set_events")?.let { a ->
                a.list { e -> SetEvent(e.getString("title"), e.getString("message")) }
            }.orEmpty(),
        )
    }
}

// Returns null when the key is missing or holds JSON null
fun JSONObject.str(k: String): String? = if (isNull(k)) null else getString(k)
/**
 * Maps each index from 0 to length - 1 in order; an element that is not an object makes
 * getJSONObject throw.
 */
fun <T> JSONArray.list(f: (JSONObject) -> T): List<T> =
    (0 until length()).map { f(getJSONObject(it)) }

/**
 * Fields read with get* are required and throw JSONException when missing; opt* fields default to
 * 0, and team is null when missing or JSON null.
 */
fun JSONObject.player() = Player(
    id = getLong("id"),
    handle = getString("handle"),
    color = getString("color"),
    cash = getLong("cash"),
    netWorth = getLong("net_worth"),
    propertyCount = getInt("property_count"),
    rentPerHour = getLong("rent_per_hour"),
    uncollectedRent = optLong("uncollected_rent"),
    rank = optInt("rank"),
    team = str("team"),
    unseenLosses = optInt("unseen_losses"),
)

/**
 * Default values are height 6.0, levels 1, area 0.0, freshness 0 and set multiplier 1.0, and every
 * timestamp goes through instant.
 */
fun JSONObject.building() = Building(
    id = getLong("id"),
    name = str("name"),
    address = str("address"),
    kind = str("kind"),
    lat = getDouble("lat"),
    lon = getDouble("lon"),
    height = optDouble("height", 6.0),
    levels = optInt("levels", 1),
    areaM2 = optDouble("area_m2", 0.0),
    value = getLong("value"),
    rentPerHour = optLong("rent_per_hour"),
    state = getString("state"),
    owner = if (isNull("owner")) null else getJSONObject("owner").let {
        // Owner is null when the key is missing or holds JSON null.
        Owner(it.getLong("id"), it.getString("handle"), it.getString("color"))
    },
    claimedAt = instant(str("claimed_at")),
    shieldUntil = instant(str("shield_until")),
    freshness = optDouble("freshness", 0.0).toFloat(),
    scanCount = optInt("scan_count"),
    sector = str("sector"),
    street = str("street"),
    team = str("team"),
    hasModel = optBoolean("has_model"),
    modelPoints = optInt("model_points"),
    hasPhoto = optBoolean("has_photo"),
    scannedAt = instant(str("scanned_at")),
    scannedBy = str("scanned_by"),
    setMultiplier = optDouble("set_multiplier", 1.0).toFloat(),
)

/**
 * The actor and building objects are required, victim may be null, and only the actor's handle and
 * team are kept.
 */
fun JSONObject.feedItem() = FeedItem(
    id = getLong("id"),
    at = instant(str("at")),
    kind = getString("kind"),
    actor = getJSONObject("actor").getString("handle"),
    actorTeam = getJSONObject("actor").str("team"),
    victim = if (isNull("victim")) null else getJSONObject("victim").getString("handle"),
    buildingId = getJSONObject("building").getLong("id"),
    title = getJSONObject("building").getString("title"),
    lat = getJSONObject("building").getDouble("lat"),
    lon = getJSONObject("building").getDouble("lon"),
    value = getJSONObject("building").optLong("value"),
    isMine = optBoolean("is_mine"),
    hitsMe = optBoolean("hits_me"),
)

// Tries offset, instant and local (taken as UTC) formats; null if none parses
fun instant(s: String?): Instant? = s?.let {
    // A string without offset or zone falls through to LocalDateTime and is read as UTC; a string
    // that none of the formats parses yields null rather than throwing.
    try { OffsetDateTime.parse(it).toInstant() }
    catch (_: Exception) { try { Instant.parse(it) } catch (_: Exception) { try { LocalDateTime.parse(it).toInstant(ZoneOffset.UTC) } catch (_: Exception) { null } } }
}
