// Stand-in for the MapLibre Android SDK (native, cannot load on the JVM) so the app runs under Robolectric: activation options.
package org.maplibre.android.location;

import android.content.Context;
import org.maplibre.android.maps.Style;

public class LocationComponentActivationOptions {
    private final Builder b;

    private LocationComponentActivationOptions(Builder b) { this.b = b; }

    public static Builder builder(Context context, Style fullyLoadedMapStyle) { return new Builder(context, fullyLoadedMapStyle); }

    public Context context() { return b.context; }
    public Style style() { return b.style; }
    public LocationComponentOptions locationComponentOptions() { return b.options; }

    public static class Builder {
        private final Context context;
        private final Style style;
        private LocationComponentOptions options;

        public Builder(Context context, Style style) { this.context = context; this.style = style; }
        public Builder locationComponentOptions(LocationComponentOptions o) { options = o; return this; }
        /**
         * Unchecked here; the SDK's build rejects a null context, a null style or one not fully
         * loaded.
         */
        public LocationComponentActivationOptions build() { return new LocationComponentActivationOptions(this); }
    }
}
