/*
 * Checks that the AWT-named Color and FontMetrics types in this package keep the JDK's behaviour,
 * while Color produces Android colour ints and FontMetrics measures text with its own Android
 * Paint.
 */
package lt.selmera.chart.android.stubs.java.awt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The AWT look-alikes carry their JDK meaning over Android's colour ints and Paint. */
@RunWith(RobolectricTestRunner.class)
public class AwtLookAlikesTest {

    @Test
    public void colorGivesTheAndroidColorInt() {
        assertEquals(android.graphics.Color.argb(128, 10, 20, 30), new Color(10, 20, 30, 128).getValue());
        assertEquals(android.graphics.Color.rgb(10, 20, 30), new Color(10, 20, 30).getValue());
        assertEquals(0xFFFF0000, new Color(0x80FF0000).getRGB());      // the top byte is ignored
        Color c = new Color(0x123456);
        assertEquals(0x12, c.getRed());
        assertEquals(0x34, c.getGreen());
        assertEquals(0x56, c.getBlue());
        // A component above 255 is rejected, not clamped.
        assertThrows(IllegalArgumentException.class, () -> new Color(256, 0, 0));

        // This is a round trip: pure red's HSB triple rebuilds Color.red, and hue 2/3 at full
        // saturation and brightness gives Color.blue.
        float[] hsb = Color.RGBtoHSB(255, 0, 0, null);
        assertEquals(Color.red, Color.getHSBColor(hsb[0], hsb[1], hsb[2]));
        assertEquals(Color.blue, Color.getHSBColor(2f / 3, 1, 1));
    }

    @Test
    public void fontMetricsMeasureWithAndroidPaint() {
        Paint paint = new Paint();
        paint.setTextSize(20);
        FontMetrics metrics = new FontMetrics(paint);
        paint.setTextSize(40);                                          // a later change does not leak in
        Paint same = new Paint();
        same.setTextSize(20);
        // The width is the Paint measurement rounded to the nearest int. The height is descent
        // minus ascent plus leading, where Android's ascent is negative.
        assertEquals(Math.round(same.measureText("Events per day")), metrics.stringWidth("Events per day"));
        Paint.FontMetricsInt fm = same.getFontMetricsInt();
        assertEquals(fm.descent - fm.ascent + fm.leading, metrics.getHeight());
    }
}
