/*
 * Holds one building's map, ownership, scan and economy data, plus a derived display title, state
 * checks and remaining shield time.
 */
package md.scanopolis.app.data

import java.time.Instant
import md.scanopolis.app.ui.kindName

data class Building(
    val id: Long,
    val name: String?,
    val address: String?,
    val kind: String?,
    val lat: Double,
    val lon: Double,
    val height: Double,
    val levels: Int,
    val areaM2: Double,
    val value: Long,
    val rentPerHour: Long,
    val state: String,          // e.g. "mine" or "free"
    val owner: Owner?,
    val claimedAt: Instant?,
    val shieldUntil: Instant?,
    val freshness: Float,
    val scanCount: Int,
    val sector: String?,
    val street: String?,
    val team: String?,
    val hasModel: Boolean,
    val modelPoints: Int,
    val hasPhoto: Boolean,
    val scannedAt: Instant?,
    val scannedBy: String?,
    /** Set bonus multiplier; 1 when the API omits it. */
    val setMultiplier: Float,
) {
    /**
     * Falls back from a non-blank name to a non-blank address, then to the kind label.
     */
    val title: String get() = name?.takeIf { it.isNotBlank() } ?: address?.takeIf { it.isNotBlank() } ?: kindLabel
    val kindLabel: String get() = kindName(kind)
    /**
     * Any state other than "mine" or "free" leaves both flags false.
     */
    val isMine get() = state == "mine"
    val isFree get() = state == "free"
    /**
     * Clamps to 0 when the shield has expired or is absent; a shield ending 5000 ms after now
     * gives 5000.
     */
    fun shieldLeftMs(now: Instant = Instant.now()): Long =
        shieldUntil?.let { (it.toEpochMilli() - now.toEpochMilli()).coerceAtLeast(0) } ?: 0
}
