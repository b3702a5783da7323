// Stand-in for the MapLibre Android SDK (native, cannot load on the JVM) so the app runs under Robolectric: camera position.
package org.maplibre.android.camera;

import java.util.Arrays;
import org.maplibre.android.geometry.LatLng;

public final class CameraPosition {
    public final double bearing;
    public final LatLng target;
    public final double tilt;
    public final double zoom;
    /** Left, top, right, bottom in pixels; null keeps the map's current padding. */
    public final double[] padding;

    public CameraPosition(LatLng target, double zoom, double tilt, double bearing, double[] padding) {
        this.target = target; this.zoom = zoom; this.tilt = tilt; this.bearing = bearing; this.padding = padding;
    }

    @Override
    public String toString() {
        return "Target: " + target + ", Zoom:" + zoom + ", Bearing:" + bearing + ", Tilt:" + tilt + ", Padding:" + Arrays.toString(padding);
    }

    /** Unset zoom, tilt and bearing stay -1 and unset target and padding stay null: the map keeps its current ones. */
    public static final class Builder {
        private double bearing = -1, tilt = -1, zoom = -1;
        private LatLng target;
        private double[] padding;

        public Builder() {}

        public Builder(CameraPosition previous) {
            if (previous != null) {
                bearing = previous.bearing; target = previous.target; tilt = previous.tilt; zoom = previous.zoom; padding = previous.padding;
            }
        }

        public Builder target(LatLng location) { target = location; return this; }
        public Builder zoom(double zoom) { this.zoom = zoom; return this; }
        public Builder tilt(double tilt) { this.tilt = Math.max(0, Math.min(60, tilt)); return this; }

        public Builder bearing(double bearing) {
            double d = bearing % 360;
            this.bearing = d < 0 ? d + 360 : d;
            return this;
        }

        public Builder padding(double left, double top, double right, double bottom) {
            padding = new double[] {left, top, right, bottom};
            return this;
        }

        public CameraPosition build() { return new CameraPosition(target, zoom, tilt, bearing, padding); }
    }
}
