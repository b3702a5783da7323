// Stand-in for the MapLibre Android SDK (native, cannot load on the JVM) so the app runs under Robolectric: the screen's four corners and their bounds.
package org.maplibre.android.geometry;

public class VisibleRegion {
    public final LatLng farLeft, farRight, nearLeft, nearRight;
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLng farLeft, LatLng farRight, LatLng nearLeft, LatLng nearRight, LatLngBounds latLngBounds) {
        this.farLeft = farLeft; this.farRight = farRight; this.nearLeft = nearLeft; this.nearRight = nearRight;
        this.latLngBounds = latLngBounds;
    }
}
