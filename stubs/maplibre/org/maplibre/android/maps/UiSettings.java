// Stand-in for the MapLibre Android SDK (native, cannot load on the JVM) so the app runs under Robolectric: UI flags (kept, nothing is drawn).
package org.maplibre.android.maps;

public final class UiSettings {
    private boolean logo = true, attribution = true, compass = true, rotate = true, tilt = true;

    UiSettings() {}

    public boolean isLogoEnabled() { return logo; }
    public void setLogoEnabled(boolean enabled) { logo = enabled; }
    public boolean isAttributionEnabled() { return attribution; }
    public void setAttributionEnabled(boolean enabled) { attribution = enabled; }
    public boolean isCompassEnabled() { return compass; }
    public void setCompassEnabled(boolean enabled) { compass = enabled; }
    public boolean isRotateGesturesEnabled() { return rotate; }
    public void setRotateGesturesEnabled(boolean enabled) { rotate = enabled; }
    public boolean isTiltGesturesEnabled() { return tilt; }
    public void setTiltGesturesEnabled(boolean enabled) { tilt = enabled; }
}
