// Stand-in for Google ARCore (a device service no registry serves), so the scan runs on the
// JVM/Robolectric: only the members Scanopolis calls, with the real signatures.
package com.google.ar.core;

/** A rotation (unit quaternion x, y, z, w) followed by a translation in metres; immutable. */
public class Pose {
    private final float[] t;
    private final float[] q;

    public Pose(float[] translation, float[] rotation) {
        t = translation.clone();
        q = rotation.clone();
    }

    public float tx() { return t[0]; }

    public float ty() { return t[1]; }

    public float tz() { return t[2]; }

    public float qx() { return q[0]; }

    public float qy() { return q[1]; }

    public float qz() { return q[2]; }

    public float qw() { return q[3]; }

    public float[] getTranslation() { return t.clone(); }

    public float[] getRotationQuaternion() { return q.clone(); }
}
