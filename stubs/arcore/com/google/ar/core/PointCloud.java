// Stand-in for Google ARCore (a device service no registry serves), so the scan runs on the
// JVM/Robolectric: only the members Scanopolis calls, with the real signatures.
package com.google.ar.core;

import java.io.Closeable;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/** Points as x, y, z, confidence (0..1) in world space, four floats each. */
public class PointCloud implements Closeable {
    private final FloatBuffer points;
    private final IntBuffer ids;

    PointCloud(FloatBuffer points, IntBuffer ids) {
        this.points = points;
        this.ids = ids;
    }

    public FloatBuffer getPoints() { return points; }

    public IntBuffer getIds() { return ids; }

    public void release() {}

    @Override
    public void close() { release(); }
}
