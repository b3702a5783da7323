package md.scanopolis.app.data

import android.os.Build
import java.io.File
import java.io.IOException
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
     * The 180-second write timeout leaves room to upload a scan bundle in submitScan. The 6-second
     * connect timeout makes an unreachable server fail fast as "offline".
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(180, TimeUnit.SECONDS)
        .build()

    @Volatile var token: String? = null

    private suspend fun <T> send(path: String, body: RequestBody?, post: Boolean, read: (ResponseBody?) -> T): T =
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url(base + path)
                .apply { token?.let { header("Authorization", "Bearer $it") } }
                .apply { if (post) post(body ?: ByteArray(0).toRequestBody()) }
                .build()
            try {
                http.newCall(req).execute().use { r ->
                    if (!r.isSuccessful) {
                        val detail = r.body?.string().orEmpty()
                        // The error code comes from the JSON detail.code field. If the body is not
                        // JSON or has no detail object, the code becomes "http_" plus the status,
                        // for example "http_502".
                        val code = runCatching { JSONObject(detail).optJSONObject("detail")?.optString("code") }
                            .getOrNull() ?: "http_${r.code}"
                        throw ApiError(code, tr(
                            "Something went wrong (${r.code}).",
                            "Ceva n-a mers (${r.code}).",
                            "Что-то пошло не так (${r.code}).",
                        ))
                    }
                    read(r.body)
                }
            } catch (e: IOException) {
                // Any IOException becomes "offline", including one thrown while the read callback
                // consumes the body of a successful response.
                throw ApiError("offline", tr(
                    "Can't reach the city right now.",
                    "Orașul nu răspunde acum.",
                    "Город сейчас недоступен.",
                ))
            }
        }

    /**
     * A request is a POST exactly when it has a body, unless post = true is passed. Without a body
     * that sends an empty POST, as collect and feedSeen do.
     */
    private suspend fun call(path: String, body: RequestBody? = null, post: Boolean = body != null): String =
        send(path, body, post) { it?.string().orEmpty() }

    /** Null when the server answers "not_found"; other errors still throw. */
    suspend fun bytes(path: String): ByteArray? = try {
        send(path, null, false) { it?.bytes() }
    } catch (e: ApiError) {
        // Only "not_found" maps to null. Auth, server and offline errors still reach the caller.
        if (e.code == "not_found") null else throw e
    }

    private fun json(o: JSONObject) = o.toString().toRequestBody("application/json".toMediaType())

    // ── Player ────────────────────────────────────────────────────────────
    suspend fun register(deviceId: String, handle: String?, team: String?): Pair<String, Player> {
        // JSONObject.NULL keeps "handle" and "team" in the payload as explicit nulls. A Kotlin
        // null passed to put would drop the key instead.
        val body = json(JSONObject().put("device_id", deviceId)
            .put("handle", handle ?: JSONObject.NULL).put("team", team ?: JSONObject.NULL))
        val o = JSONObject(call("/v1/players", body))
        return o.getString("token") to player(o.getJSONObject("player"))
    }

    suspend fun me(): Player = player(JSONObject(call("/v1/me")))

    suspend fun setTeam(team: String?): Player =
        player(JSONObject(call("/v1/me/team", json(JSONObject().put("team", team)))))

    /** Returns the collected amount and the updated player. */
    suspend fun collect(): Pair<Long, Player> {
        // The body is null, so post = true is needed to make this a POST.
        val o = JSONObject(call("/v1/me/collect", post = true))
        return o.getLong("collected") to player(o.getJSONObject("player"))
    }

    // ── World ─────────────────────────────────────────────────────────────
    suspend fun properties(): List<Building> = list(JSONArray(call("/v1/me/properties"))) { building(it) }

    suspend fun sets(): List<SetRow> = list(JSONArray(call("/v1/me/sets"))) {
        // "next" may be absent. Then nextNeed and nextMultiplier stay null.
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

    suspend fun leaderboard(): List<RankRow> = list(JSONArray(call("/v1/leaderboard"))) {
        RankRow(it.getInt("rank"), it.getLong("id"), it.getString("handle"),
            it.getString("color"), it.getLong("net_worth"), it.getInt("property_count"),
            it.optBoolean("is_me"))
    }

    suspend fun city(): City {
        val o = JSONObject(call("/v1/city"))
        // Without a season object, the number defaults to 1 and the end time is built from null.
        val season = o.optJSONObject("season")
        return City(
            totalBuildings = o.getInt("buildings_total"),
            scannedBuildings = o.getInt("buildings_built"),
            percentScanned = o.optDouble("percent_built", 0.0),
            activePlayers = o.optInt("players"),
            seasonNumber = season?.optInt("number") ?: 1,
            seasonEndsAt = instant(season?.let { str(it, "ends_at") }),
            sectors = list(o.getJSONArray("sectors")) {
                SectorRow(it.getString("key"), it.getString("name"), it.getString("color"),
                    it.optInt("members"), it.optInt("held"), it.optLong("value"),
                    it.optInt("season_points"), it.optDouble("share", 0.0).toFloat(),
                    it.optInt("rank"), it.optBoolean("is_mine"))
            },
        )
    }

    /**
     * The feed asks the server for at most 30 items.
     */
    suspend fun feed(): List<FeedItem> =
        list(JSONArray(call("/v1/feed?limit=30"))) { feedItem(it) }

    suspend fun losses(): List<FeedItem> =
        list(JSONArray(call("/v1/me/losses"))) { feedItem(it) }

    suspend fun feedSeen() { call("/v1/feed/seen", post = true) }

    // ── Buildings ─────────────────────────────────────────────────────────
    suspend fun buildingsGeoJson(west: Double, south: Double, east: Double, north: Double): String =
        call("/v1/buildings?west=$west&south=$south&east=$east&north=$north&limit=3000")

    suspend fun building(id: Long): Building = building(JSONObject(call("/v1/buildings/$id")))

    // ── Scan ──────────────────────────────────────────────────────────────
    suspend fun submitScan(buildingId: Long, meta: ScanMeta, bundle: File): ScanResult {
        val metaJson = JSONObject()
            .put("lat", meta.lat).put("lon", meta.lon).put("accuracy_m", meta.accuracyM)
            .put("frame_count", meta.frameCount).put("path_length_m", meta.pathLengthM)
            .put("yaw_span_deg", meta.yawSpanDeg).put("point_count", meta.pointCount)
            .put("duration_s", meta.durationS).put("depth", meta.depth)
            .put("dense_points", meta.densePoints)
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
        // The metadata goes as one JSON text field and the zip as a file part, streamed from disk.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("building_id", buildingId.toString())
            .addFormDataPart("meta", metaJson.toString())
            .addFormDataPart("bundle", "bundle.zip",
                bundle.asRequestBody("application/zip".toMediaType()))
            .build()
        val o = JSONObject(call("/v1/scans", body))
        return ScanResult(
            quality = o.getInt("quality"),
            pioneer = o.optBoolean("pioneer"),
            reward = o.optLong("reward_cash"),
            building = building(o.getJSONObject("building")),
            player = player(o.getJSONObject("player")),
            teamPoints = o.optInt("team_points"),
            setEvents = o.optJSONArray("set_events")?.let { a ->
                list(a) { e -> SetEvent(e.getString("title"), e.getString("message")) }
            }.orEmpty(),
        )
    }
}
