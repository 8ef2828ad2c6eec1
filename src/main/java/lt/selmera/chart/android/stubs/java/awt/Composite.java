package lt.selmera.chart.android.stubs.java.awt;

/**
 * How drawn pixels are combined with those already on the canvas. AlphaComposite is the kind
 * AndroidGraphicsUtils applies to an Android Paint.
 */
public interface Composite {
}
