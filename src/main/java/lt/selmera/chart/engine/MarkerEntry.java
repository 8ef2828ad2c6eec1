/*
 * Pairs a marker with its vertical and horizontal alignment and an optional label layouter.
 */
package lt.selmera.chart.engine;

import java.io.Serializable;

import lt.selmera.chart.marker.LabelLayouter;
import lt.selmera.chart.style.enums.Alignment;

public class MarkerEntry implements Serializable {
    private static final long serialVersionUID = 3039657665036055848L;
    /**
     * The fields are package-private, so other classes in this package can read them directly
     * without the getters.
     */
    Marker marker;
    Alignment verticalAlignment;
    Alignment horizontalAlignment;
    LabelLayouter layouter;

    public MarkerEntry(Marker marker, Alignment verticalAlignment, Alignment horizontalAlignment) {
        this.marker = marker;
        this.verticalAlignment = verticalAlignment;
        this.horizontalAlignment = horizontalAlignment;
    }

    /**
     * The four-argument form adds a layouter; with the three-argument constructor getLayouter
     * returns null.
     */
    public MarkerEntry(Marker marker, Alignment verticalAlignment, Alignment horizontalAlignment, LabelLayouter layouter) {
        this(marker, verticalAlignment, horizontalAlignment);
        this.layouter = layouter;
    }

    public Marker getMarker() {
        return marker;
    }

    public LabelLayouter getLayouter() {
        return layouter;
    }

    public Alignment getVerticalAlignment() {
        return verticalAlignment;
    }

    public Alignment getHorizontalAlignment() {
        return horizontalAlignment;
    }
}
