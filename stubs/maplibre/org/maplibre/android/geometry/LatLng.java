// Stand-in for the MapLibre Android SDK (native, cannot load on the JVM) so the app runs under Robolectric: a latitude/longitude pair.
package org.maplibre.android.geometry;

public class LatLng {
    /**
     * No altitude is kept, unlike the SDK's LatLng, so equals, hashCode and toString use latitude
     * and longitude only.
     */
    private double latitude;
    private double longitude;

    public LatLng(double latitude, double longitude) { setLatitude(latitude); setLongitude(longitude); }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }

    public void setLatitude(double latitude) {
        if (Double.isNaN(latitude)) throw new IllegalArgumentException("latitude must not be NaN");
        if (Math.abs(latitude) > 90.0) throw new IllegalArgumentException("latitude must be between -90 and 90");
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        if (Double.isNaN(longitude)) throw new IllegalArgumentException("longitude must not be NaN");
        if (Double.isInfinite(longitude)) throw new IllegalArgumentException("longitude must not be infinite");
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LatLng && ((LatLng) o).latitude == latitude && ((LatLng) o).longitude == longitude;
    }

    @Override
    public int hashCode() { return Double.hashCode(latitude) * 31 + Double.hashCode(longitude); }

    @Override
    public String toString() { return "LatLng [latitude=" + latitude + ", longitude=" + longitude + "]"; }
}
