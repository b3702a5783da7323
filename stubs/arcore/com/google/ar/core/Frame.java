// Stand-in for Google ARCore (a device service no registry serves), so the scan runs on the
// JVM/Robolectric: only the members Scanopolis calls, with the real signatures.
package com.google.ar.core;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class Frame {
    private final Camera camera;
    private final float[] points;
    private final int[] ids;
    private final int count;

    Frame(Camera camera, float[] points, int[] ids, int count) {
        this.camera = camera;
        this.points = points;
        this.ids = ids;
        this.count = count;
    }

    public Camera getCamera() { return camera; }

    public PointCloud acquirePointCloud() {
        return new PointCloud(FloatBuffer.wrap(points, 0, count * 4).slice(), IntBuffer.wrap(ids, 0, count).slice());
    }
}
