// Stand-in for the MapLibre Android SDK (native, cannot load on the JVM) so the app runs under Robolectric: a fill-extrusion layer with its source and filter.
package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

public class FillExtrusionLayer extends Layer {
    private final String sourceId;
    private Expression filter;

    public FillExtrusionLayer(String layerId, String sourceId) {
        super(layerId);
        this.sourceId = sourceId;
    }

    public String getSourceId() { return sourceId; }
    public void setFilter(Expression filter) { this.filter = filter; }
    public Expression getFilter() { return filter; }
}
