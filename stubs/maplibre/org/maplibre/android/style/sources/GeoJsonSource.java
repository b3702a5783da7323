// Stand-in for the MapLibre Android SDK (native, cannot load on the JVM) so the app runs under Robolectric:
// a GeoJSON source holding parsed features; querySourceFeatures evaluates the filter forms the app uses
// (all, ==, !=, get, to-string, literals); any other operator evaluates to null, so such a filter is false.
package org.maplibre.android.style.sources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.geojson.Feature;

public class GeoJsonSource extends Source {
    private volatile List<Feature> features = Collections.emptyList();

    public GeoJsonSource(String id) { super(id); }

    /** Takes a FeatureCollection or a single Feature. */
    public void setGeoJson(String json) {
        try {
            JSONObject o = new JSONObject(json);
            List<Feature> fs = new ArrayList<>();
            if ("Feature".equals(o.optString("type"))) fs.add(Feature.fromJson(json));
            JSONArray a = o.optJSONArray("features");
            for (int i = 0; a != null && i < a.length(); i++) fs.add(Feature.fromJson(a.getJSONObject(i).toString()));
            features = Collections.unmodifiableList(fs);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid GeoJSON: " + e.getMessage(), e);
        }
    }

    public List<Feature> querySourceFeatures(Expression filter) {
        List<Feature> out = new ArrayList<>();
        for (Feature f : features) if (filter == null || Boolean.TRUE.equals(eval(filter.toArray(), f))) out.add(f);
        return out;
    }

    private static Object eval(Object x, Feature f) {
        if (!(x instanceof Object[])) return x;
        Object[] a = (Object[]) x;
        if (a.length == 0 || !(a[0] instanceof String)) return null;
        switch ((String) a[0]) {
            case "all":
                for (int i = 1; i < a.length; i++) if (!Boolean.TRUE.equals(eval(a[i], f))) return false;
                return true;
            case "==": return a.length == 3 && same(eval(a[1], f), eval(a[2], f));
            case "!=": return a.length == 3 && !same(eval(a[1], f), eval(a[2], f));
            case "get": return a.length == 2 ? property(f, String.valueOf(eval(a[1], f))) : null;
            case "to-string": return a.length == 2 ? text(eval(a[1], f)) : null;
            default: return null;
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        return Objects.equals(a, b);
    }

    private static Object property(Feature f, String key) {
        if (!f.hasProperty(key)) return null;
        Number n = f.getNumberProperty(key);
        if (n != null) return n;
        Boolean b = f.getBooleanProperty(key);
        return b != null ? b : f.getStringProperty(key);
    }

    // Numbers print as in the style spec: integral values without ".0".
    private static String text(Object v) {
        if (v == null) return "";
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
        }
        return v.toString();
    }
}
