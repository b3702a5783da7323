package md.scanopolis.app.ui

import android.location.Location
import kotlin.math.cos
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

/** How near the fix must be to scan: the same reach [CityMapHandle.nearestTo] selects within. */
internal const val SCAN_REACH_M = 150.0

/** A tiny bridge that lets callers drive the hosted map (GPS fly-to,
 *  nearest-building reveal) without owning it. */
class CityMapHandle {
    internal var map: MapLibreMap? = null
    /**
     * Building id, latitude, longitude; nearestTo returns the first element.
     */
    internal var centroids: List<Triple<Long, Double, Double>> = emptyList()

    /** Best known device fix WITHOUT enabling tracking (works only if the
     *  location puck is already on). */
    fun location(): Location? =
        try {
            // Only reads a fix when the component is already activated; any failure yields null.
            map?.locationComponent?.takeIf { it.isLocationComponentActivated }?.lastKnownLocation
        } catch (e: Exception) {
            null
        }

    fun flyTo(lat: Double, lon: Double, zoom: Double = 17.2) {
        val m = map ?: return
        m.animateCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder()
                    .target(LatLng(lat, lon)).zoom(zoom).tilt(58.0).bearing(m.cameraPosition.bearing).build()
            ), 900
        )
    }

    /** Fly the world to a point while LIFTING it above the opened panel: the
     *  target centres in the visible (top) region, not under the sheet. */
    fun reveal(lat: Double, lon: Double, coveredBottomPx: Double) {
        val m = map ?: return
        m.animateCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder(m.cameraPosition)
                    .target(LatLng(lat, lon))
                    .zoom(m.cameraPosition.zoom.coerceAtLeast(16.4))
                    .padding(0.0, 0.0, 0.0, coveredBottomPx)
                    .build()
            ), 600
        )
    }

    fun flyToMe(): Boolean {
        val l = location() ?: return false
        flyTo(l.latitude, l.longitude); return true
    }

    /** Closest building centroid within `withinM`, or null. */
    fun nearestTo(l: Location, withinM: Double = SCAN_REACH_M): Long? {
        // Scales longitude by cos(latitude) so squared degrees roughly track ground distance; used
        // only for ranking.
        val cosLat = cos(Math.toRadians(l.latitude))
        val best = centroids.minByOrNull { (_, lat, lon) ->
            val dy = lat - l.latitude; val dx = (lon - l.longitude) * cosLat; dy * dy + dx * dx
        } ?: return null
        // The approximate winner is confirmed by distanceM; no centroids means null.
        return if (distanceM(l.latitude, l.longitude, best.second, best.third) <= withinM) best.first else null
    }
}
