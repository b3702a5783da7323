/*
 * Immutable value snapshot of city totals, season details and sector rows; seasonEndsAt may be
 * null.
 */
package md.scanopolis.app.data

import java.time.Instant

data class City(
    val total: Int,
    val built: Int,
    val percentBuilt: Double,
    val players: Int,
    val seasonNumber: Int,
    val seasonEndsAt: Instant?,
    val sectors: List<SectorRow>,
)
