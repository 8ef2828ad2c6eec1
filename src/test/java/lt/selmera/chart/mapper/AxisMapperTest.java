/*
 * Checks how the axis mappers convert between data values and unit axis positions. It covers the
 * linear MathAxisMapper with zoom and scroll, its AxisScale of tick marks and labels, the
 * logarithmic and label mappers, and the date list mapper's default key format. The total range,
 * set by setRange or updateRange, is kept apart from the visible part, set by setVisibleRange or
 * getViewRange, and map and mapBack work over the visible part.
 */
package lt.selmera.chart.mapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

/** Values map to positions along an axis and back, within the range the chart set. */
public class AxisMapperTest {

    @Test
    public void linearMapperMapsBackAndZoomsItsVisibleRange() {
        MathAxisMapper m = new MathAxisMapper(0, 1);
        m.setRange(-50, 150);                               // as the app sets it from its data
        assertEquals(0, m.map(-50d), 1e-9);
        // The range spans 200, so 0 lies 50 above the minimum and maps to 50/200 = 0.25.
        assertEquals(0.25, m.map(0d), 1e-9);
        assertEquals(1, m.map(150d), 1e-9);
        assertEquals(80d, (Double) m.mapBack(m.map(80d)), 1e-9);
        assertEquals(-50d, m.getRange().getMinimum(), 1e-9);
        assertEquals(150d, m.getRange().getMaximum(), 1e-9);

        m.setVisibleRange(0, 100);                          // zoom: the visible part fills the axis
        assertEquals(0, m.map(0d), 1e-9);
        assertEquals(0.5, m.map(50d), 1e-9);
        assertEquals(25d, (Double) m.mapBack(0.25), 1e-9);
        // The visible 0 to 100 within -50 to 150 is 50/200 = 0.25 to 150/200 = 0.75 of the total,
        // which the view range reports as fractions.
        assertEquals(0.25, m.getViewRange().getMinimum(), 1e-9);
        assertEquals(0.75, m.getViewRange().getMaximum(), 1e-9);
        assertEquals(150d, m.getRange().getMaximum(), 1e-9); // the total range stays

        m.getViewRange().setRange(0.5, 1);                  // a scroll of the view moves the mapping
        // A view of 0.5 to 1 starts at -50 + 0.5 * 200 = 50, so 50 maps to 0.
        assertEquals(0, m.map(50d), 1e-9);
        assertEquals(1, m.map(150d), 1e-9);

        m.setVisibleRange(-500, 500);                       // beyond the total range it is cropped
        assertEquals(0, m.map(-50d), 1e-9);
        assertEquals(1, m.map(150d), 1e-9);

        m.updateRange(250);                                 // a value beyond the range widens it
        assertEquals(1, m.map(250d), 1e-9);
    }

    @Test
    public void linearScaleTicksAtRoundSteps() {
        MathAxisMapper m = new MathAxisMapper(0, 1);
        m.setRange(0, 100);
        AxisScale scale = m.getScale();
        // A range of 0 to 100 gives 11 marks at steps of 10, with mark i at i/10 of the axis.
        assertEquals(11, scale.getMarkCount());
        for (int i = 0; i < 11; i++) {
            assertEquals(i / 10.0, scale.mapMark(i), 1e-9);
            assertEquals(String.valueOf(i * 10), scale.getLabelAt(i));
        }
        // 0.43 is nearest to mark 4 at 0.4.
        assertEquals(4, scale.findNearestMark(0.43));
        AxisScale sub = scale.getSubScale();                // each step splits into 5 sub-ticks
        // A step of 10 split into 5 gives sub-marks 2 apart, which is 0.02 of the 100-wide axis.
        assertEquals(0.02, sub.mapMark(1) - sub.mapMark(0), 1e-9);

        m.setRange(-7, 23);                                 // marks start at the first round value
        scale = m.getScale();
        // Worked example: -7 to 23 spans 30, so the marks fall at 0, 10 and 20, and the first one
        // is 7/30 along the axis.
        assertEquals(3, scale.getMarkCount());
        assertEquals("0", scale.getLabelAt(0));
        assertEquals("20", scale.getLabelAt(2));
        assertEquals(7 / 30.0, scale.mapMark(0), 1e-9);

        m.setRange(0, 0.5);                                 // fractional steps
        scale = m.getScale();
        assertEquals(0.1, Double.parseDouble(scale.getLabelAt(1)), 1e-12);
        assertEquals(0.2, scale.mapMark(1), 1e-9);

        m.setRange(1.2, 1.2004);                            // neighbouring marks keep distinct labels
        // The labels carry just enough digits to differ from their neighbours. Locale.US fixes the
        // decimal point and the grouping commas.
        assertEquals("1.2001", m.getScale().getLabelAt(1, Locale.US));
        m.setRange(0.0001, 0.0003);
        assertEquals("0.00015", m.getScale().getLabelAt(1, Locale.US));
        m.setRange(12000000, 12000500);
        assertEquals("12,000,100", m.getScale().getLabelAt(1, Locale.US));
    }

    @Test
    public void logMapperMapsDecadesEvenlyAndBack() {
        LogAxisMapper m = new LogAxisMapper();
        m.setRange(1, 1000);
        assertEquals(0, m.map(1d), 1e-9);
        // One decade out of three maps to 1/3.
        assertEquals(1 / 3.0, m.map(10d), 1e-9);
        assertEquals(2 / 3.0, m.map(100d), 1e-9);
        assertEquals(1, m.map(1000d), 1e-9);
        assertEquals(100d, (Double) m.mapBack(2 / 3.0), 1e-6);
        assertEquals(1000d, m.getRange().getMaximum(), 1e-9);
        // A negative value has no logarithm and is rejected.
        assertThrows(IllegalArgumentException.class, () -> m.map(-5d));

        m.setVisibleRange(10, 1000);                        // zoom to the upper two decades
        assertEquals(0, m.map(10d), 1e-9);
        // The visible range covers two decades, so 100 is halfway.
        assertEquals(0.5, m.map(100d), 1e-9);
        assertEquals(100d, (Double) m.mapBack(0.5), 1e-6);
        assertEquals(1000d, m.getRange().getMaximum(), 1e-9);
    }

    @Test
    public void labelMapperCentresEachKeyInItsSlot() {
        LabelAxisMapper m = new LabelAxisMapper(new Object[] { "A", "B", "C", "D" });
        // Four keys split the axis into quarters, with each key at its slot's centre: A at 0.125
        // and C at 0.625. mapBack(0.3) falls in B's slot (0.25 to 0.5), and 1 falls in the last
        // slot.
        assertEquals(0.125, m.map("A"), 1e-9);
        assertEquals(0.625, m.map("C"), 1e-9);
        assertEquals("B", m.mapBack(0.3));
        assertEquals("D", m.mapBack(1));
        assertEquals(4, m.getScale().getMarkCount());
        assertEquals("C", m.getScale().getLabelAt(2));
        assertThrows(IllegalArgumentException.class, () -> m.map("E"));

        m.getViewRange().setRange(0.5, 1);                  // zoomed to the second half
        // Viewing 0.5 to 1 doubles the scale, so C's 0.625 becomes (0.625 - 0.5) / 0.5 = 0.25.
        // Only C and D remain as marks.
        assertEquals(0.25, m.map("C"), 1e-9);
        assertEquals(0.75, m.map("D"), 1e-9);
        assertEquals("D", m.mapBack(0.8));
        assertEquals(2, m.getScale().getMarkCount());
        assertEquals("C", m.getScale().getLabelAt(0));
        assertEquals(0.25, m.getScale().mapMark(0), 1e-9);

        // A mapper without keys maps any position back to null.
        assertNull(new LabelAxisMapper().mapBack(0.5));     // no keys, nothing there
    }

    @Test
    public void dateListMapperFormatsKeysBeforeAnyFormatIsSet() {
        Date day = new Date(1700000000000L);
        DateListAxisMapper m = new DateListAxisMapper(new Date[] { day, new Date(1700086400000L) });
        // Before any format is set, keys are formatted by DateFormat.getInstance(), so the
        // expected text follows the default locale and time zone.
        assertEquals(DateFormat.getInstance().format(day), m.formatKey(day));
    }
}
