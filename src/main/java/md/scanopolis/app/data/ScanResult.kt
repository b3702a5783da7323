package md.scanopolis.app.data

/** Outcome of a scan: the building, the player and any set events. */
data class ScanResult(
    val quality: Int,
    val pioneer: Boolean,
    val rewardCash: Long,
    val building: Building,
    val player: Player,
    val teamPoints: Int,
    val setEvents: List<SetEvent>,
)
