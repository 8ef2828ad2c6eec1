package lt.selmera.chart.android.stubs.java.awt;

/**
 * A source of colour for fills and strokes: Color, GradientPaint or TexturePaint. AndroidGraphicsUtils
 * turns each kind into the colour or shader of an Android Paint.
 */
public interface Paint {
}
