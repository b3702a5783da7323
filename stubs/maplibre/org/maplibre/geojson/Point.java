// Stand-in for the MapLibre Android SDK (native, cannot load on the JVM) so the app runs under Robolectric: a GeoJSON position.
package org.maplibre.geojson;

public final class Point implements Geometry {
    private final double longitude, latitude;

    private Point(double longitude, double latitude) { this.longitude = longitude; this.latitude = latitude; }

    public static Point fromLngLat(double longitude, double latitude) { return new Point(longitude, latitude); }

    public double longitude() { return longitude; }
    public double latitude() { return latitude; }
    @Override public String type() { return "Point"; }
}
