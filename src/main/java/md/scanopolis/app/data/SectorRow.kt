/*
 * Immutable standings row for one sector: counts, value, season points, share, rank and an isMine
 * flag.
 */
package md.scanopolis.app.data

data class SectorRow(
    val key: String,
    val name: String,
    val color: String,
    val members: Int,
    val held: Int,
    val value: Long,
    val seasonPoints: Int,
    val share: Float,
    val rank: Int,
    val isMine: Boolean,
)
