package md.scanopolis.app.data

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

// Returns null when the key is missing or holds JSON null
fun JSONObject.str(k: String): String? = if (isNull(k)) null else getString(k)
/**
 * Every element must be a JSON object, because getJSONObject throws otherwise. An empty array
 * gives an empty list.
 */
fun <T> JSONArray.list(f: (JSONObject) -> T): List<T> =
    (0 until length()).map { f(getJSONObject(it)) }

/**
 * The get* fields are required and throw JSONException when missing. The opt* fields fall back to
 * 0, and team falls back to null.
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
 * Missing optional fields take defaults: height 6.0, levels 1, area 0, freshness 0 and set
 * multiplier 1.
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
        // An owner that is present must carry id, handle and color.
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
 * The actor and building objects are required, while victim may be absent or null.
 */
fun JSONObject.feedItem() = FeedItem(
    id = getLong("id"),
    at = instant(str("at")),
    kind = getString("kind"),
    actorHandle = getJSONObject("actor").getString("handle"),
    actorTeam = getJSONObject("actor").str("team"),
    victimHandle = if (isNull("victim")) null else getJSONObject("victim").getString("handle"),
    buildingId = getJSONObject("building").getLong("id"),
    buildingTitle = getJSONObject("building").getString("title"),
    lat = getJSONObject("building").getDouble("lat"),
    lon = getJSONObject("building").getDouble("lon"),
    value = getJSONObject("building").optLong("value"),
    isMine = optBoolean("is_mine"),
    hitsMe = optBoolean("hits_me"),
)

// Tries offset, instant and local (taken as UTC) formats; null if none parses
fun instant(s: String?): Instant? = s?.let {
    // Order matters: a string with an offset parses first, then a plain instant, and a zoneless
    // one is read as UTC.
    try { OffsetDateTime.parse(it).toInstant() }
    catch (_: Exception) { try { Instant.parse(it) } catch (_: Exception) { try { LocalDateTime.parse(it).toInstant(ZoneOffset.UTC) } catch (_: Exception) { null } } }
}
