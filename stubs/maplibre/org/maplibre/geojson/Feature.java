// Stand-in for the MapLibre Android SDK (native, cannot load on the JVM) so the app runs under Robolectric:
// a GeoJSON feature with its id, its Polygon geometry (other geometry types are read as null) and its properties.
package org.maplibre.geojson;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Feature {
    private final String id;
    private final Geometry geometry;
    private final JSONObject properties;

    private Feature(String id, Geometry geometry, JSONObject properties) {
        this.id = id; this.geometry = geometry; this.properties = properties;
    }

    public static Feature fromJson(String json) {
        try {
            JSONObject o = new JSONObject(json);
            JSONObject g = o.optJSONObject("geometry");
            Geometry geometry = null;
            // Only Polygon geometry is read; other types leave geometry null, unlike the library,
            // which parses every GeoJSON geometry type.
            if (g != null && "Polygon".equals(g.optString("type"))) {
                JSONArray rings = g.getJSONArray("coordinates");
                List<List<Point>> polygon = new ArrayList<>();
                for (int i = 0; i < rings.length(); i++) {
                    JSONArray r = rings.getJSONArray(i);
                    List<Point> ring = new ArrayList<>();
                    for (int k = 0; k < r.length(); k++) ring.add(Point.fromLngLat(r.getJSONArray(k).getDouble(0), r.getJSONArray(k).getDouble(1)));
                    polygon.add(ring);
                }
                geometry = Polygon.fromLngLats(polygon);
            }
            JSONObject p = o.optJSONObject("properties");
            return new Feature(o.isNull("id") ? null : o.get("id").toString(), geometry, p != null ? p : new JSONObject());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid GeoJSON feature: " + e.getMessage(), e);
        }
    }

    public String id() { return id; }
    public Geometry geometry() { return geometry; }
    public boolean hasProperty(String key) { return properties.has(key); }

    public Number getNumberProperty(String key) {
        Object v = properties.opt(key);
        // Non-numbers give null here, whereas the library's Gson-backed getter parses a numeric
        // string into a number.
        return v instanceof Number ? (Number) v : null;
    }

    public String getStringProperty(String key) {
        Object v = properties.opt(key);
        return v == null || v == JSONObject.NULL ? null : v.toString();
    }

    public Boolean getBooleanProperty(String key) {
        Object v = properties.opt(key);
        return v instanceof Boolean ? (Boolean) v : null;
    }

    @Override
    public String toString() { return "Feature{id=" + id + ", properties=" + properties + "}"; }
}
