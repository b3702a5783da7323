// Stand-in for the MapLibre Android SDK (native, cannot load on the JVM) so the app runs under Robolectric: a GeoJSON polygon (outer ring, then holes).
package org.maplibre.geojson;

import java.util.List;

public final class Polygon implements Geometry {
    private final List<List<Point>> coordinates;

    private Polygon(List<List<Point>> coordinates) { this.coordinates = coordinates; }

    public static Polygon fromLngLats(List<List<Point>> coordinates) { return new Polygon(coordinates); }

    public List<List<Point>> coordinates() { return coordinates; }
    @Override public String type() { return "Polygon"; }
}
