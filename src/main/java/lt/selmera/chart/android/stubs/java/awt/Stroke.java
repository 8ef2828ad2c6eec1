package lt.selmera.chart.android.stubs.java.awt;

/**
 * The pen used to outline shapes. BasicStroke is the kind AndroidGraphicsUtils applies to an
 * Android Paint.
 */
public interface Stroke {
}
