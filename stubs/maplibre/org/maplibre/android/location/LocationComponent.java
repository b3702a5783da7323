// Stand-in for the MapLibre Android SDK (native, cannot load on the JVM) so the app runs under Robolectric:
// the location component; activation needs a loaded style and a granted location permission, and the last
// known location is the device's, read from android.location.LocationManager.
package org.maplibre.android.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import org.maplibre.android.location.modes.CameraMode;
import org.maplibre.android.location.modes.RenderMode;

public final class LocationComponent {
    private Context context;
    private boolean activated, enabled;
    private int cameraMode = CameraMode.NONE, renderMode = RenderMode.NORMAL;

    public LocationComponent() {}

    public void activateLocationComponent(LocationComponentActivationOptions options) {
        Context c = options.context();
        if (options.style() == null || !options.style().isFullyLoaded())
            throw new IllegalStateException("Style is invalid, provide the most recently loaded one.");
        if (c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("Location permission is not granted");
        context = c;
        activated = true;
    }

    public boolean isLocationComponentActivated() { return activated; }

    public void setLocationComponentEnabled(boolean isEnabled) { check(); enabled = isEnabled; }
    public boolean isLocationComponentEnabled() { return enabled; }

    public void setCameraMode(int cameraMode) { check(); this.cameraMode = cameraMode; }
    public int getCameraMode() { return cameraMode; }

    public void setRenderMode(int renderMode) { check(); this.renderMode = renderMode; }
    public int getRenderMode() { return renderMode; }

    /** The device's last fix (GPS, then fused, then network), or null before activation or without a fix. */
    public Location getLastKnownLocation() {
        if (!activated) return null;
        LocationManager lm = context.getSystemService(LocationManager.class);
        for (String p : new String[] {LocationManager.GPS_PROVIDER, "fused", LocationManager.NETWORK_PROVIDER}) {
            try {
                Location l = lm.getLastKnownLocation(p);
                if (l != null) return l;
            } catch (RuntimeException ignored) {
                // provider unknown on this device
            }
        }
        return null;
    }

    private void check() {
        if (!activated) throw new IllegalStateException("The LocationComponent has to be activated with one of the "
            + "LocationComponent#activateLocationComponent overloads before any other methods are invoked.");
    }
}
