// Stand-in for the MapLibre Android SDK (native, cannot load on the JVM) so the app runs under Robolectric: a style layer with its id and zoom range.
package org.maplibre.android.style.layers;

public abstract class Layer {
    private final String id;
    private float minZoom = 0, maxZoom = 24;

    protected Layer(String id) { this.id = id; }

    public String getId() { return id; }
    public float getMinZoom() { return minZoom; }
    public float getMaxZoom() { return maxZoom; }
    public void setMinZoom(float zoom) { minZoom = zoom; }
    public void setMaxZoom(float zoom) { maxZoom = zoom; }
}
