// Stand-in for the MapLibre Android SDK (native, cannot load on the JVM) so the app runs under Robolectric: camera update factory.
package org.maplibre.android.camera;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) { return map -> cameraPosition; }
}
