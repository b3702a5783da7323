// Stand-in for Google ARCore (a device service no registry serves), so the scan runs on the
// JVM/Robolectric: only the members Scanopolis calls, with the real signatures.
package com.google.ar.core;

public class Camera {
    private final Pose pose;
    private final TrackingState state;

    Camera(Pose pose, TrackingState state) {
        this.pose = pose;
        this.state = state;
    }

    public Pose getPose() { return pose; }

    public TrackingState getTrackingState() { return state; }
}
