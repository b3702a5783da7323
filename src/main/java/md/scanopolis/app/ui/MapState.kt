package md.scanopolis.app.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import md.scanopolis.app.data.Api
import md.scanopolis.app.data.ApiError
import org.maplibre.android.location.LocationComponentActivationOptions
import org.maplibre.android.location.LocationComponentOptions
import org.maplibre.android.location.modes.CameraMode
import org.maplibre.android.location.modes.RenderMode
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.FillExtrusionLayer
import org.maplibre.android.style.sources.GeoJsonSource

/** Imperative map glue, kept outside Compose. */
internal class MapState {
    var style: Style? = null
    var selectedId: Long? = null
    var locationGranted = false
    private var locationOn = false
    var lastBox: DoubleArray? = null
    private var job: Job? = null

    fun applySelection() {
        val s = style ?: return
        // With no selection, -1 is used: ghost and built exclude only id -1, and selected matches
        // only id -1.
        val id = selectedId ?: -1L
        // Ids are compared as strings via to-string, matching the interpolated text.
        val notS = """["!=",["to-string",["get","id"]],"$id"]"""
        s.getLayerAs<FillExtrusionLayer>("scanopolis-ghost")
            ?.setFilter(Expression.raw("""["all",["==",["get","state"],"free"],$notS]"""))
        s.getLayerAs<FillExtrusionLayer>("scanopolis-built")
            ?.setFilter(Expression.raw("""["all",["!=",["get","state"],"free"],$notS]"""))
        s.getLayerAs<FillExtrusionLayer>("scanopolis-selected")
            ?.setFilter(Expression.raw("""["==",["to-string",["get","id"]],"$id"]"""))
    }

    /** Native location puck — enabled only after permission is granted.
     *  Never moves the camera on its own. The LocationComponent lives on the
     *  MAP so it owns its lifecycle. */
    fun enableLocation(context: Context, map: MapLibreMap) {
        val s = style ?: return
        // Runs once. locationOn becomes true only after activation succeeds, so a failed attempt
        // is retried on the next call.
        if (!locationGranted || locationOn) return
        try {
            val options = LocationComponentOptions.builder(context)
                .foregroundTintColor(0xFFD4FF3A.toInt()).backgroundTintColor(0xFF07090C.toInt())
                .bearingTintColor(0xFFD4FF3A.toInt())
                .accuracyColor(0xFF0E0F12.toInt()).accuracyAlpha(0f).pulseEnabled(false).build()
            val lc = map.locationComponent
            lc.activateLocationComponent(
                LocationComponentActivationOptions.builder(context, s).locationComponentOptions(options).build()
            )
            lc.isLocationComponentEnabled = true
            // The puck is drawn but never drives the camera.
            lc.cameraMode = CameraMode.NONE
            lc.renderMode = RenderMode.COMPASS
            locationOn = true
        } catch (e: Exception) {
        }
    }

    fun fetch(scope: CoroutineScope, api: Api, handle: CityMapHandle) {
        val map = handle.map ?: return; val s = style ?: return
        // No fetch below zoom 14.
        if (map.cameraPosition.zoom < MIN_FETCH_ZOOM) return
        val b = map.projection.visibleRegion.latLngBounds
        // A newer call cancels the previous one, even when it then skips: a fetch for a view left
        // behind must not replace the buildings of the view come back to.
        job?.cancel()
        // Skips when the visible bounds still lie inside the last loaded box.
        lastBox?.let { if (b.longitudeWest >= it[0] && b.latitudeSouth >= it[1] &&
            b.longitudeEast <= it[2] && b.latitudeNorth <= it[3]) return }
        // Pads 35% of the span on each side; a 0.01° wide view loads a box 0.017° wide.
        val padLon = (b.longitudeEast - b.longitudeWest) * 0.35
        val padLat = (b.latitudeNorth - b.latitudeSouth) * 0.35
        val box = doubleArrayOf(b.longitudeWest - padLon, b.latitudeSouth - padLat,
            b.longitudeEast + padLon, b.latitudeNorth + padLat)
        // The 120 ms delay lets rapid camera moves cancel before any request.
        job = scope.launch {
            try {
                delay(120)
                val geo = api.buildingsGeoJson(box[0], box[1], box[2], box[3])
                // Centroids are parsed off the main thread.
                val centroids = withContext(Dispatchers.Default) { centroidsOf(geo) }
                s.getSourceAs<GeoJsonSource>("scanopolis")?.setGeoJson(geo)
                handle.centroids = centroids
                // Set only after success, so an ApiError leaves the old box and the next call
                // retries.
                lastBox = box
            } catch (e: ApiError) { /* keep last good data */ }
        }
    }
}
