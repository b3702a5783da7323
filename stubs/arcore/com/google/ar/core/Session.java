// Stand-in for Google ARCore (a device service no registry serves), so the scan runs on the
// JVM/Robolectric: only the members Scanopolis calls, with the real signatures (checked exceptions left out).
package com.google.ar.core;

import android.content.Context;
import java.util.Random;

/**
 * A scripted walk past a building. Each update() steps 5 cm sideways along a path parallel to a
 * facade 8 m ahead (12 m legs, back and forth), turns 0.6° of yaw (a ±30° sweep) and sees up to
 * 48 feature points on that facade. Tracking starts on the third frame, as real tracking needs a
 * moment to settle. The seed is fixed, so every run sees the same scan.
 */
public class Session {
    private final Random random = new Random(7);
    private boolean resumed;
    private int n;
    private int nextId;

    public Session(Context context) {}

    public Config getConfig() { return new Config(this); }

    public void configure(Config config) {}

    public void resume() { resumed = true; }

    public void pause() { resumed = false; }

    public void close() { resumed = false; }

    public void setCameraTextureName(int textureId) {}

    public Frame update() {
        // The real session throws SessionPausedException (an IllegalStateException) here.
        if (!resumed) throw new IllegalStateException("Session is paused");
        n++;
        double leg = (n * 0.05) % 24;
        float x = (float) ((leg < 12 ? leg : 24 - leg) - 6);
        double turn = (n * 0.6) % 120;
        double yaw = turn < 60 ? turn - 30 : 90 - turn;
        double half = Math.toRadians(yaw) / 2;
        Pose pose = new Pose(new float[] {x, 1.5f, 0}, new float[] {0, (float) Math.sin(half), 0, (float) Math.cos(half)});

        float[] pts = new float[48 * 4];
        int[] ids = new int[48];
        int k = 0;
        for (int i = 0; i < 48; i++) {
            // A ray within 28° of the heading meets the facade plane z = -8; the camera looks down -z,
            // so turning by +yaw (counter-clockwise from above) moves the hit towards -x.
            double h = Math.toRadians(yaw + (random.nextDouble() * 2 - 1) * 28);
            float px = (float) (x - 8 * Math.tan(h));
            float py = (float) (random.nextDouble() * 7);
            float pz = (float) (-8 + random.nextGaussian() * 0.03);
            float c = 0.3f + 0.7f * random.nextFloat();
            if (Math.abs(px) > 12) continue;
            // Windows sit 25 cm deep, so the facade has some relief.
            if ((px + 12) % 2 > 0.6 && (px + 12) % 2 < 1.4 && py % 3 > 1 && py % 3 < 2.2) pz -= 0.25f;
            pts[4 * k] = px;
            pts[4 * k + 1] = py;
            pts[4 * k + 2] = pz;
            pts[4 * k + 3] = c;
            ids[k++] = nextId++;
        }
        TrackingState state = n > 2 ? TrackingState.TRACKING : TrackingState.PAUSED;
        return new Frame(new Camera(pose, state), pts, ids, k);
    }
}
