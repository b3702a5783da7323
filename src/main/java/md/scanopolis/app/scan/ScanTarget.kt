package md.scanopolis.app.scan

// Client-side scan progress targets.
object ScanTarget {
    const val FRAMES = 20        // keyframes for full frame score
    const val PATH_M = 10f       // meters walked for full path score
    /**
     * On the same 0..100 scale as ScanStats.quality, so full frame score alone reaches it.
     */
    const val PASS = 50          // quality score needed to PASS
    const val MAX_FRAMES = 40
    const val YAW_DEG = 60f      // yaw for full viewpoint-diversity score
    const val MIN_PATH_M = 4f
}
