package md.scanopolis.app.ui

import md.scanopolis.app.data.Building

/** A scan of a building, with the position and its accuracy in metres. */
internal data class ScanRequest(
    val building: Building,
    val lat: Double,
    val lon: Double,
    val accuracyM: Float,
)
