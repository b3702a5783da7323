// Stand-in for the MapLibre Android SDK (native, cannot load on the JVM) so the app runs under Robolectric: location render modes.
package org.maplibre.android.location.modes;

public final class RenderMode {
    private RenderMode() {}

    public static final int COMPASS = 4;
    public static final int NORMAL = 18;
}
