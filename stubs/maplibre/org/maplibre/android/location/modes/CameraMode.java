// Stand-in for the MapLibre Android SDK (native, cannot load on the JVM) so the app runs under Robolectric: location camera modes.
package org.maplibre.android.location.modes;

public final class CameraMode {
    private CameraMode() {}

    public static final int NONE = 8;
}
