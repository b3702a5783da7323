// Stand-in for the MapLibre Android SDK (native, cannot load on the JVM) so the app runs under Robolectric: camera update.
package org.maplibre.android.camera;

import org.maplibre.android.maps.MapLibreMap;

public interface CameraUpdate {
    CameraPosition getCameraPosition(MapLibreMap maplibreMap);
}
