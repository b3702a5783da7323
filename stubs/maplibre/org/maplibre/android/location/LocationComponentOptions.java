// Stand-in for the MapLibre Android SDK (native, cannot load on the JVM) so the app runs under Robolectric: puck styling (accepted, nothing is drawn).
package org.maplibre.android.location;

import android.content.Context;

public class LocationComponentOptions {
    private LocationComponentOptions() {}

    public static Builder builder(Context context) { return new Builder(); }

    public static class Builder {
        Builder() {}

        public Builder foregroundTintColor(Integer foregroundTintColor) { return this; }
        public Builder backgroundTintColor(Integer backgroundTintColor) { return this; }
        public Builder bearingTintColor(Integer bearingTintColor) { return this; }
        public Builder accuracyColor(int accuracyColor) { return this; }
        public Builder accuracyAlpha(float accuracyAlpha) { return this; }
        public Builder pulseEnabled(boolean pulseEnabled) { return this; }
        public LocationComponentOptions build() { return new LocationComponentOptions(); }
    }
}
