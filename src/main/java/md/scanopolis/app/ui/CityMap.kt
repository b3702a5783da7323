/*
 * Shows the game's city map as a MapLibre view inside Compose and turns taps on building shapes
 * into building ids. The MapView is built once per composition; when the map is ready it is stored
 * in handle.map, the camera is limited, and the inline style is loaded. Once the style has loaded,
 * the shared MapState is set up and a fetch runs. Later fetches run on every camera idle and
 * whenever epoch rises above zero. The view follows the host lifecycle and is destroyed, with
 * handle.map cleared, when it leaves composition; centroidsOf and distanceM are standalone
 * geometry helpers.
 */
package md.scanopolis.app.ui

import android.graphics.RectF
import android.location.Location
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import md.scanopolis.app.data.Api
import org.json.JSONObject
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style

/**
 * Straight-line distance in meters from Location.distanceBetween, which writes the distance into
 * out[0]; a one-element array is enough because only the distance is read.
 */
fun distanceM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val out = FloatArray(1); Location.distanceBetween(lat1, lon1, lat2, lon2, out); return out[0].toDouble()
}

internal const val MIN_FETCH_ZOOM = 14.0
/**
 * Starting camera target used when the map first becomes ready.
 */
private val CATHEDRAL = LatLng(47.0228, 28.8353)

/**
 * Draws the map and reports taps: onTapBuilding gets the id of the tapped building, or null when
 * no building layer was hit. selectedId, epoch and locationGranted are passed into MapState
 * through the effects below.
 */
@Composable
fun CityMap(
    api: Api,
    handle: CityMapHandle,
    selectedId: Long?,
    epoch: Int,
    locationGranted: Boolean,
    onTapBuilding: (Long?) -> Unit,
    modifier: Modifier = Modifier
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Remembered so the map callbacks and the effects below all work on the same MapState across
    // recompositions.
    val state = remember { MapState() }

    val mapView = remember {
        // MapLibre must be initialised before a MapView is constructed, so this call comes first
        // inside the same remember block.
        MapLibre.getInstance(ctx)
        MapView(ctx).apply {
            // Passing null means no saved map state is restored; onCreate runs once here, and the
            // lifecycle observer below forwards only later events.
            onCreate(null)
            // Runs once the map is ready; until then handle.map stays null and the locationGranted
            // effect skips enabling location.
            getMapAsync { map ->
                handle.map = map
                map.uiSettings.apply {
                    isLogoEnabled = false; isAttributionEnabled = false; isCompassEnabled = false
                    isRotateGesturesEnabled = true; isTiltGesturesEnabled = true
                }
                // Keep the camera inside the city box and within a fixed zoom range.
                map.setMinZoomPreference(11.0)
                map.setMaxZoomPreference(19.5)
                // The two corners give a box spanning latitude 46.90 to 47.12 and longitude 28.68
                // to 29.02; only the camera target is clamped, so edges past it can still show on
                // screen.
                map.setLatLngBoundsForCameraTarget(
                    LatLngBounds.Builder().include(LatLng(47.12, 29.02)).include(LatLng(46.90, 28.68)).build()
                )

                // The tilt makes the fill-extrusion building layers visible in 3D from the first
                // frame.
                map.cameraPosition = CameraPosition.Builder().target(CATHEDRAL)
                    .zoom(16.2).tilt(58.0).bearing(-24.0).build()

                val style = Style.Builder().fromJson(CITY_STYLE)
                // The scanopolis source and layers exist only after the style loads, so MapState
                // receives the style first, then selection, location and the first fetch run in
                // that order.
                map.setStyle(style) {
                    state.style = it
                    state.applySelection()
                    state.enableLocation(ctx, map)
                    state.fetch(scope, api, handle)
                }

                // Every pan or zoom that comes to rest asks MapState to fetch for the new view.
                map.addOnCameraIdleListener { state.fetch(scope, api, handle) }

                // Tap: exact point first, then a padded box around it; at each step
                // built/selected buildings take precedence over ghosts.
                map.addOnMapClickListener { point ->
                    val px = map.projection.toScreenLocation(point)
                    // The tap tolerance is 14 dp in pixels; at density 3.0 it is 42 px, so the
                    // fallback box is 84 by 84 px.
                    val slop = 14f * ctx.resources.displayMetrics.density
                    val box = RectF(px.x - slop, px.y - slop, px.x + slop, px.y + slop)
                    val built = arrayOf("scanopolis-built", "scanopolis-selected")
                    // Search order is exact point on built or selected layers, then exact point on
                    // ghosts, then the padded box in the same order, so a nearby built building
                    // wins over a ghost under the finger only when the point itself missed.
                    var hit = map.queryRenderedFeatures(px, *built).ifEmpty { map.queryRenderedFeatures(px, "scanopolis-ghost") }
                    if (hit.isEmpty()) hit = map.queryRenderedFeatures(box, *built).ifEmpty { map.queryRenderedFeatures(box, "scanopolis-ghost") }
                    // The numeric "id" property is preferred, with the feature id string as
                    // fallback; features that have neither are skipped, and null comes out when
                    // nothing matched.
                    val id = hit.firstNotNullOfOrNull { it.getNumberProperty("id")?.toLong() ?: it.id()?.toLongOrNull() }
                    onTapBuilding(id)
                    // Returning true marks the click as consumed.
                    true
                }
            }
        }
    }

    // Re-apply the click-highlight whenever it changes.
    LaunchedEffect(selectedId) { state.selectedId = selectedId; state.applySelection() }
    // A positive epoch forces a refetch of the current view.
    LaunchedEffect(epoch) {
        // Epoch 0, the value that leaves this effect idle, never refetches; a positive value
        // clears the stored box and then fetches, so the fetch cannot skip the current view.
        if (epoch > 0) { state.lastBox = null; state.fetch(scope, api, handle) }
    }
    // Track the location permission and enable the location puck when possible.
    LaunchedEffect(locationGranted) {
        state.locationGranted = locationGranted
        // Before the map is ready handle.map is null and only the permission flag is recorded; the
        // style-loaded callback calls enableLocation later.
        handle.map?.let { state.enableLocation(ctx, it) }
    }

    // Forwards start, resume, pause and stop to the MapView; create and destroy are not forwarded
    // because onCreate ran when the view was built and onDestroy runs in onDispose.
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, e ->
            when (e) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> {}
            }
        }
        lifecycle.addObserver(obs)
        onDispose {
            lifecycle.removeObserver(obs)
            // Cleared before the view is destroyed so code using the handle does not reach a
            // destroyed map.
            handle.map = null
            mapView.onPause(); mapView.onStop(); mapView.onDestroy()
        }
    }

    // The factory returns the remembered view, so recomposition never builds a second MapView.
    AndroidView(factory = { mapView }, modifier = modifier)
}

/** Parses feature centroids (id, lat, lon) from FeatureCollection JSON. */
fun centroidsOf(geo: String): List<Triple<Long, Double, Double>> {
    // Expects a FeatureCollection whose features have polygon geometry and properties.id; a
    // missing key throws JSONException.
    val o = JSONObject(geo); val a = o.getJSONArray("features")
    return (0 until a.length()).map { i ->
        val f = a.getJSONObject(i); val c = f.getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(0)
        // A GeoJSON ring repeats its first point at the end; that closing point is left out.
        val count = if (c.length() > 1) c.length() - 1 else c.length()
        var la = 0.0; var lo = 0.0
        for (k in 0 until count) { val p = c.getJSONArray(k); lo += p.getDouble(0); la += p.getDouble(1) }
        // The result is the plain vertex mean; for the closed ring (0,0),(2,0),(2,2),(0,0), n is
        // 3, so the centroid comes out as lon 4/3 and lat 2/3. Coercing n to at least 1 turns an
        // empty ring into (0,0) rather than dividing by zero.
        val n = count.coerceAtLeast(1)
        Triple(f.getJSONObject("properties").getLong("id"), la / n, lo / n)
    }
}

// Inline dark map style: OpenFreeMap vector tiles for the base map plus the
// "scanopolis" GeoJSON source for the game buildings.
private const val CITY_STYLE = """{
 "version": 8,
 "glyphs": "https://tiles.openfreemap.org/fonts/{fontstack}/{range}.pbf",
 "sources": {
  "omt": {"type": "vector", "url": "https://tiles.openfreemap.org/planet"},
  "scanopolis": {"type": "geojson", "data": {"type": "FeatureCollection", "features": []}}
 },
 "light": {"anchor": "viewport", "color": "#ffffff", "intensity": 0.55, "position": [1.5, 210, 30]},
 "layers": [
  {"id": "ground", "type": "background", "paint": {"background-color": "#07090C"}},
  {"id": "green", "type": "fill", "source": "omt", "source-layer": "landcover",
   "filter": ["in", "class", "wood", "grass"], "paint": {"fill-color": "#0A100E"}},
  {"id": "park", "type": "fill", "source": "omt", "source-layer": "park", "paint": {"fill-color": "#0B1310"}},
  {"id": "water", "type": "fill", "source": "omt", "source-layer": "water", "paint": {"fill-color": "#0C1622"}},
  {"id": "road-minor", "type": "line", "source": "omt", "source-layer": "transportation",
   "filter": ["in", "class", "minor", "service", "tertiary"],
   "layout": {"line-cap": "round", "line-join": "round"},
   "paint": {"line-color": "#11151B", "line-width": ["interpolate", ["exponential", 1.6], ["zoom"], 12, 0.4, 16, 5, 19, 24]}},
  {"id": "road-major", "type": "line", "source": "omt", "source-layer": "transportation",
   "filter": ["in", "class", "primary", "secondary", "trunk", "motorway"],
   "layout": {"line-cap": "round", "line-join": "round"},
   "paint": {"line-color": "#171C24", "line-width": ["interpolate", ["exponential", 1.6], ["zoom"], 11, 1, 16, 10, 19, 38]}},
  {"id": "rail", "type": "line", "source": "omt", "source-layer": "transportation",
   "filter": ["==", "class", "rail"], "paint": {"line-color": "#1B212A", "line-width": 1, "line-dasharray": [4, 3]}},
  {"id": "far-buildings", "type": "fill", "source": "omt", "source-layer": "building", "maxzoom": 14,
   "paint": {"fill-color": "#10141A"}},
  {"id": "scanopolis-plan", "type": "line", "source": "scanopolis", "minzoom": 14,
   "filter": ["==", ["get", "state"], "free"],
   "paint": {"line-color": "#6B7C96", "line-opacity": 0.7, "line-width": ["interpolate", ["linear"], ["zoom"], 14, 0.4, 18, 1.2]}},
  {"id": "scanopolis-ghost", "type": "fill-extrusion", "source": "scanopolis", "minzoom": 14,
   "filter": ["==", ["get", "state"], "free"],
   "paint": {"fill-extrusion-color": "#7E93B4", "fill-extrusion-height": ["get", "height"],
    "fill-extrusion-opacity": 0.2, "fill-extrusion-vertical-gradient": true}},
  {"id": "scanopolis-built", "type": "fill-extrusion", "source": "scanopolis", "minzoom": 14,
   "filter": ["!=", ["get", "state"], "free"],
   "paint": {
    "fill-extrusion-color": ["match", ["get", "state"], "mine", "#FFFFFF",
      ["to-color", ["coalesce", ["get", "team_color"], ["get", "owner_color"]], "#9BA1AB"]],
    "fill-extrusion-height": ["get", "height"],
    "fill-extrusion-opacity": 1,
    "fill-extrusion-vertical-gradient": true}},
  {"id": "scanopolis-selected", "type": "fill-extrusion", "source": "scanopolis", "minzoom": 14,
   "filter": ["==", ["get", "id"], -1],
   "paint": {"fill-extrusion-color": "#D4FF3A", "fill-extrusion-height": ["get", "height"], "fill-extrusion-opacity": 0.92}},
  {"id": "road-name", "type": "symbol", "source": "omt", "source-layer": "transportation_name", "minzoom": 15,
   "layout": {"symbol-placement": "line", "text-field": ["coalesce", ["get", "name:latin"], ["get", "name"]],
    "text-font": ["Noto Sans Regular"], "text-size": 11, "text-letter-spacing": 0.05},
   "paint": {"text-color": "#566070", "text-halo-color": "#07090C", "text-halo-width": 1.4}},
  {"id": "district", "type": "symbol", "source": "omt", "source-layer": "place", "maxzoom": 15.5,
   "filter": ["in", "class", "suburb", "neighbourhood", "quarter"],
   "layout": {"text-field": ["coalesce", ["get", "name:latin"], ["get", "name"]], "text-font": ["Noto Sans Bold"],
    "text-size": 11, "text-transform": "uppercase", "text-letter-spacing": 0.16},
   "paint": {"text-color": "#8A93A1", "text-halo-color": "#07090C", "text-halo-width": 1.6}}
 ]
}"""
