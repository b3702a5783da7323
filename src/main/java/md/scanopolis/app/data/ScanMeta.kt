package md.scanopolis.app.data

/**
 * Location and capture statistics of a scan.
 */
data class ScanMeta(
    val lat: Double,
    val lon: Double,
    val accuracyM: Float,
    val frameCount: Int,
    val pathLengthM: Float,   // distance walked
    val yawSpanDeg: Float,    // how much the view swept around
    val pointCount: Int,
    val durationS: Float,
    /** Whether depth data was used. */
    val depth: Boolean = false,
    /** Number of dense depth points (0 by default). */
    val densePoints: Int = 0,
)
