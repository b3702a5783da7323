// Stand-in for the MapLibre Android SDK (native, cannot load on the JVM) so the app runs under Robolectric: map-ready callback.
package org.maplibre.android.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapLibreMap maplibreMap);
}
