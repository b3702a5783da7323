// Stand-in for the MapLibre Android SDK (native, cannot load on the JVM) so the app runs under Robolectric:
// the map: camera (applied at once, clamped; idle listeners posted to the main looper), style loading (posted),
// click listeners, and queryRenderedFeatures answered from fill-extrusion layers over GeoJSON sources.
package org.maplibre.android.maps;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.location.LocationComponent;
import org.maplibre.android.style.layers.FillExtrusionLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.Source;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.Point;
import org.maplibre.geojson.Polygon;

public final class MapLibreMap {
    public interface OnMapClickListener { boolean onMapClick(LatLng point); }
    public interface OnCameraIdleListener { void onCameraIdle(); }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection;
    private final LocationComponent locationComponent = new LocationComponent();
    private final List<OnMapClickListener> clickListeners = new CopyOnWriteArrayList<>();
    private final List<OnCameraIdleListener> idleListeners = new CopyOnWriteArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0, new double[4]);
    private double minZoom = 0, maxZoom = 25.5;
    private LatLngBounds targetBounds;
    private Style style;
    private boolean idlePending, destroyed;

    MapLibreMap(MapView view) { projection = new Projection(view, this); }

    void post(Runnable r) { main.post(() -> { if (!destroyed) r.run(); }); }

    void destroy() { destroyed = true; main.removeCallbacksAndMessages(null); }

    public UiSettings getUiSettings() { return uiSettings; }
    public Projection getProjection() { return projection; }
    public LocationComponent getLocationComponent() { return locationComponent; }
    /** The loaded style, or null before it has loaded. */
    public Style getStyle() { return style; }

    public void setMinZoomPreference(double minZoom) { this.minZoom = minZoom; apply(camera); }
    public void setMaxZoomPreference(double maxZoom) { this.maxZoom = maxZoom; apply(camera); }
    public void setLatLngBoundsForCameraTarget(LatLngBounds latLngBounds) { targetBounds = latLngBounds; apply(camera); }

    public CameraPosition getCameraPosition() { return camera; }
    public void setCameraPosition(CameraPosition cameraPosition) { moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition)); }
    public void moveCamera(CameraUpdate update) { apply(update.getCameraPosition(this)); idle(); }
    /** No animation: the position applies at once, then camera idle is posted. */
    public void animateCamera(CameraUpdate update, int durationMs) { moveCamera(update); }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) { idleListeners.add(listener); }
    public void addOnMapClickListener(OnMapClickListener listener) { clickListeners.add(listener); }

    /** Parses the style when the posted load runs, then calls back with it. */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        if (style != null) style.loaded = false;
        style = null;
        post(() -> {
            style = new Style(builder);
            if (callback != null) callback.onStyleLoaded(style);
        });
    }

    public List<Feature> queryRenderedFeatures(PointF coordinates, String... layerIds) {
        return query(coordinates.x, coordinates.y, coordinates.x, coordinates.y, layerIds);
    }

    public List<Feature> queryRenderedFeatures(RectF coordinates, String... layerIds) {
        return query(coordinates.left, coordinates.top, coordinates.right, coordinates.bottom, layerIds);
    }

    /**
     * The SDK has no such method: taps reach it through the view's gestures. Here the point goes
     * to the listeners in order until one returns true, as in the SDK.
     */
    void click(PointF p) {
        if (destroyed) return;
        LatLng point = projection.fromScreenLocation(p);
        for (OnMapClickListener l : clickListeners) if (l.onMapClick(point)) break;
    }

    private void idle() {
        if (idlePending) return;
        idlePending = true;
        post(() -> {
            idlePending = false;
            for (OnCameraIdleListener l : idleListeners) l.onCameraIdle();
        });
    }

    // -1 (the Builder's default) or null keeps the current value; padding persists as in the real SDK.
    private void apply(CameraPosition p) {
        LatLng t = p.target != null ? p.target : camera.target;
        double lat = t.getLatitude(), lon = t.getLongitude();
        if (targetBounds != null) {
            lat = clamp(lat, targetBounds.getLatitudeSouth(), targetBounds.getLatitudeNorth());
            lon = clamp(lon, targetBounds.getLongitudeWest(), targetBounds.getLongitudeEast());
        }
        camera = new CameraPosition(new LatLng(clamp(lat, -85.051128, 85.051128), lon),
            clamp(p.zoom == -1 ? camera.zoom : p.zoom, minZoom, maxZoom),
            p.tilt == -1 ? camera.tilt : p.tilt,
            p.bearing == -1 ? camera.bearing : p.bearing,
            p.padding != null ? p.padding.clone() : camera.padding);
    }

    private static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }

    // Topmost layer first. A feature is hit when its polygon contains the point; for a box, when a vertex lies in
    // the box, the box centre lies in the polygon, or an outer-ring edge crosses a box edge (tested in lon/lat).
    private List<Feature> query(float l, float t, float r, float b, String[] layerIds) {
        List<Feature> out = new ArrayList<>();
        if (style == null) return out;
        LatLng a = projection.fromScreenLocation(new PointF(l, t)), c = projection.fromScreenLocation(new PointF(r, b));
        double w = Math.min(a.getLongitude(), c.getLongitude()), e = Math.max(a.getLongitude(), c.getLongitude());
        double s = Math.min(a.getLatitude(), c.getLatitude()), n = Math.max(a.getLatitude(), c.getLatitude());
        List<Layer> layers = style.getLayers();
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            if (layerIds != null && layerIds.length > 0 && !Arrays.asList(layerIds).contains(layer.getId())) continue;
            // Only the id list, the layer type and the zoom range (min inclusive, max exclusive)
            // decide which layers are searched; layer visibility is not checked, whereas the SDK
            // queries only layers that are rendered.
            if (!(layer instanceof FillExtrusionLayer) || camera.zoom < layer.getMinZoom() || camera.zoom >= layer.getMaxZoom()) continue;
            FillExtrusionLayer fl = (FillExtrusionLayer) layer;
            Source src = style.getSource(fl.getSourceId());
            if (!(src instanceof GeoJsonSource)) continue;
            for (Feature f : ((GeoJsonSource) src).querySourceFeatures(fl.getFilter())) {
                // Only Polygon geometries can hit, so MultiPolygon features never do, and the
                // footprint is tested flat in lon/lat: extrusion height plays no part, unlike the
                // SDK, which hits the rendered 3D shape.
                if (f.geometry() instanceof Polygon && hits(((Polygon) f.geometry()).coordinates(), w, s, e, n)) out.add(f);
            }
        }
        return out;
    }

    private static boolean hits(List<List<Point>> rings, double w, double s, double e, double n) {
        if (rings.isEmpty()) return false;
        if (inside(rings, (w + e) / 2, (s + n) / 2)) return true;
        double[] bx = {w, e, e, w}, by = {s, s, n, n};
        List<Point> r = rings.get(0);
        for (int i = 0; i < r.size(); i++) {
            double px = r.get(i).longitude(), py = r.get(i).latitude();
            double qx = r.get((i + 1) % r.size()).longitude(), qy = r.get((i + 1) % r.size()).latitude();
            if (px >= w && px <= e && py >= s && py <= n) return true;
            for (int k = 0; k < 4; k++) {
                double ux = bx[k], uy = by[k], vx = bx[(k + 1) % 4], vy = by[(k + 1) % 4];
                if (side(ux, uy, vx, vy, px, py) * side(ux, uy, vx, vy, qx, qy) < 0
                    && side(px, py, qx, qy, ux, uy) * side(px, py, qx, qy, vx, vy) < 0) return true;
            }
        }
        return false;
    }

    // Even-odd rule over all rings, so holes are excluded.
    private static boolean inside(List<List<Point>> rings, double x, double y) {
        boolean in = false;
        for (List<Point> r : rings) {
            for (int i = 0, j = r.size() - 1; i < r.size(); j = i++) {
                Point p = r.get(i), q = r.get(j);
                if ((p.latitude() > y) != (q.latitude() > y)
                    && x < (q.longitude() - p.longitude()) * (y - p.latitude()) / (q.latitude() - p.latitude()) + p.longitude()) in = !in;
            }
        }
        return in;
    }

    private static double side(double ax, double ay, double bx, double by, double px, double py) {
        return (bx - ax) * (py - ay) - (by - ay) * (px - ax);
    }
}
