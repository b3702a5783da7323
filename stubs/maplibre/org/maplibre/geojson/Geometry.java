// Stand-in for the MapLibre Android SDK (native, cannot load on the JVM) so the app runs under Robolectric: a GeoJSON geometry.
package org.maplibre.geojson;

public interface Geometry {
    String type();
}
