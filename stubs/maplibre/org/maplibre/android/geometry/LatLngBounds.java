// Stand-in for the MapLibre Android SDK (native, cannot load on the JVM) so the app runs under Robolectric: a latitude/longitude box.
package org.maplibre.android.geometry;

import java.util.ArrayList;
import java.util.List;

public class LatLngBounds {
    private final double latitudeNorth, longitudeEast, latitudeSouth, longitudeWest;

    LatLngBounds(double latitudeNorth, double longitudeEast, double latitudeSouth, double longitudeWest) {
        this.latitudeNorth = latitudeNorth; this.longitudeEast = longitudeEast;
        this.latitudeSouth = latitudeSouth; this.longitudeWest = longitudeWest;
    }

    public double getLatitudeNorth() { return latitudeNorth; }
    public double getLatitudeSouth() { return latitudeSouth; }
    public double getLongitudeEast() { return longitudeEast; }
    public double getLongitudeWest() { return longitudeWest; }

    @Override
    public String toString() {
        return "N:" + latitudeNorth + "; E:" + longitudeEast + "; S:" + latitudeSouth + "; W:" + longitudeWest;
    }

    public static final class Builder {
        private final List<LatLng> points = new ArrayList<>();

        public Builder include(LatLng latLng) { points.add(latLng); return this; }

        public LatLngBounds build() {
            // Fewer than two points throw IllegalStateException here, where the SDK throws its own
            // InvalidLatLngBoundsException.
            if (points.size() < 2) throw new IllegalStateException("Cannot create a LatLngBounds from " + points.size() + " items");
            double n = -90, s = 90, e = -Double.MAX_VALUE, w = Double.MAX_VALUE;
            for (LatLng p : points) {
                n = Math.max(n, p.getLatitude()); s = Math.min(s, p.getLatitude());
                e = Math.max(e, p.getLongitude()); w = Math.min(w, p.getLongitude());
            }
            return new LatLngBounds(n, e, s, w);
        }
    }
}
