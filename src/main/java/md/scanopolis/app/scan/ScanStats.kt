/*
 * Holds one scan's progress counters and turns frames, path walked and yaw covered into a 0..100
 * quality score measured against the ScanTarget goals.
 */
package md.scanopolis.app.scan

data class ScanStats(
    val tracking: Boolean = false,
    val frames: Int = 0,
    val pathM: Float = 0f,
    val yawDeg: Float = 0f,
    val points: Int = 0,
    val depth: Boolean = false,
) {
    /** Weighted 0..100 score from frames, path walked and yaw covered. */
    val quality: Int
        get() {
            val f = minOf(1f, frames / ScanTarget.FRAMES.toFloat()) * 0.5f
            val p = minOf(1f, pathM / ScanTarget.PATH_M) * 0.3f
            val y = minOf(1f, yawDeg / ScanTarget.YAW_DEG) * 0.2f
            // Each part is capped, so the sum never exceeds 100, and the result is truncated; for
            // example, 20 frames with no walking or turning give 50.
            return ((f + p + y) * 100).toInt()
        }
}
