// Stand-in for the MapLibre Android SDK (native, cannot load on the JVM) so the app runs under Robolectric:
// a style parsed from its JSON: sources (GeoJsonSource for "geojson", a plain Source otherwise) and layers
// (FillExtrusionLayer with its source and filter for "fill-extrusion", a plain Layer otherwise), with min/max zoom.
package org.maplibre.android.maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.FillExtrusionLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.Source;

public class Style {
    public interface OnStyleLoaded { void onStyleLoaded(Style style); }

    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, Source> sources = new LinkedHashMap<>();
    boolean loaded = true;

    Style(Builder builder) {
        try {
            JSONObject o = new JSONObject(builder.json);
            JSONObject src = o.optJSONObject("sources");
            for (Iterator<String> it = src != null ? src.keys() : Collections.emptyIterator(); it.hasNext(); ) {
                String id = it.next();
                JSONObject s = src.getJSONObject(id);
                if ("geojson".equals(s.optString("type"))) {
                    GeoJsonSource g = new GeoJsonSource(id);
                    if (s.opt("data") instanceof JSONObject) g.setGeoJson(s.get("data").toString());
                    sources.put(id, g);
                } else {
                    sources.put(id, new Source(id) {});
                }
            }
            JSONArray ls = o.optJSONArray("layers");
            for (int i = 0; ls != null && i < ls.length(); i++) {
                JSONObject l = ls.getJSONObject(i);
                Layer layer;
                if ("fill-extrusion".equals(l.optString("type"))) {
                    FillExtrusionLayer fe = new FillExtrusionLayer(l.getString("id"), l.optString("source"));
                    if (l.optJSONArray("filter") != null) fe.setFilter(Expression.raw(l.getJSONArray("filter").toString()));
                    layer = fe;
                } else {
                    layer = new Layer(l.getString("id")) {};
                }
                layer.setMinZoom((float) l.optDouble("minzoom", 0));
                layer.setMaxZoom((float) l.optDouble("maxzoom", 24));
                layers.add(layer);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid style JSON: " + e.getMessage(), e);
        }
    }

    public boolean isFullyLoaded() { return loaded; }
    public List<Layer> getLayers() { return Collections.unmodifiableList(layers); }

    public Layer getLayer(String id) {
        for (Layer l : layers) if (l.getId().equals(id)) return l;
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Layer> T getLayerAs(String layerId) { return (T) getLayer(layerId); }

    public Source getSource(String id) { return sources.get(id); }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String sourceId) { return (T) sources.get(sourceId); }

    public static class Builder {
        private String json = "{}";

        public Builder fromJson(String styleJson) { json = styleJson; return this; }
        }
}
