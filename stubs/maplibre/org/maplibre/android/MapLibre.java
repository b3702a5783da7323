// Stand-in for the MapLibre Android SDK (native, cannot load on the JVM) so the app runs under Robolectric:
// the library singleton; MapView requires getInstance to have been called first, as the real SDK does.
package org.maplibre.android;

import android.content.Context;

public final class MapLibre {
    private static MapLibre instance;

    private MapLibre() {}

    public static synchronized MapLibre getInstance(Context context) {
        if (context == null) throw new IllegalArgumentException("Context is null");
        if (instance == null) instance = new MapLibre();
        return instance;
    }

    public static synchronized boolean hasInstance() { return instance != null; }
}
