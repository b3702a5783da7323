// Stand-in for the MapLibre Android SDK (native, cannot load on the JVM) so the app runs under Robolectric:
// a flat Web-Mercator projection from the camera target and zoom (512 px tiles times display density) and the
// view size; padding moves the centre into the padded area; tilt and bearing are ignored.
package org.maplibre.android.maps;

import android.graphics.PointF;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.geometry.VisibleRegion;

public class Projection {
    private final MapView view;
    private final MapLibreMap map;

    Projection(MapView view, MapLibreMap map) { this.view = view; this.map = map; }

    public PointF toScreenLocation(LatLng location) {
        CameraPosition c = map.getCameraPosition();
        double ws = worldSize(c);
        return new PointF((float) (centreX(c) + (x(location.getLongitude()) - x(c.target.getLongitude())) * ws),
            (float) (centreY(c) + (y(location.getLatitude()) - y(c.target.getLatitude())) * ws));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition c = map.getCameraPosition();
        double ws = worldSize(c);
        double mx = x(c.target.getLongitude()) + (point.x - centreX(c)) / ws;
        double my = y(c.target.getLatitude()) + (point.y - centreY(c)) / ws;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my)))), mx * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        float w = view.getWidth(), h = view.getHeight();
        LatLng fl = fromScreenLocation(new PointF(0, 0)), fr = fromScreenLocation(new PointF(w, 0));
        LatLng nl = fromScreenLocation(new PointF(0, h)), nr = fromScreenLocation(new PointF(w, h));
        return new VisibleRegion(fl, fr, nl, nr, new LatLngBounds.Builder().include(fl).include(fr).include(nl).include(nr).build());
    }

    private double worldSize(CameraPosition c) {
        return 512 * view.getResources().getDisplayMetrics().density * Math.pow(2, c.zoom);
    }

    private double centreX(CameraPosition c) {
        double[] p = c.padding != null ? c.padding : new double[4];
        return p[0] + (view.getWidth() - p[0] - p[2]) / 2;
    }

    private double centreY(CameraPosition c) {
        double[] p = c.padding != null ? c.padding : new double[4];
        return p[1] + (view.getHeight() - p[1] - p[3]) / 2;
    }

    private static double x(double lon) { return (lon + 180) / 360; }

    private static double y(double lat) {
        double s = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }
}
