/*
 * Feeds small samples through BoxWhiskerValuesCalculator and CpkValuesCalculator and compares the
 * results with figures worked out by hand in the comments. The box-whisker test takes one row per
 * group, a key plus a list of numbers, and reads the quartiles back from four output models filled
 * in place. The capability test builds one sample and checks each index against the same mean and
 * the two standard deviations.
 */
package lt.selmera.chart.spc.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import lt.selmera.chart.models.ChartDataModel;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.spc.DataFormatException;

/** The statistics the SPC charts draw: box-whisker quartiles and process capability. */
public class SpcCalculatorsTest {

    /**
     * groups() reads each row array in this order: the group label first, then its list of values.
     */
    private static final DataColumnType[] KEY_VALUE = { DataColumnType.KEY, DataColumnType.VALUE };

    private static ChartDataModel groups(Object[]... rows) {
        ChartDataModel m = new ChartDataModel();
        for (Object[] row : rows)
            m.add(KEY_VALUE, row);
        return m;
    }

    /**
     * Values come back as Object, so converting through Number lets integer and floating results
     * share one tolerance.
     */
    private static double at(ChartDataModel m, DataColumnType column, int row) {
        return ((Number) m.getValueAt(column, row)).doubleValue();
    }

    @Test
    public void boxWhiskerQuartilesPerGroup() throws DataFormatException {
        ChartDataModel data = groups(new Object[] { "A", Arrays.asList(7, 1, 3, 5, 9) },
                new Object[] { "B", Arrays.asList(4.0, 2.0, 1.0, 3.0) },
                new Object[] { "C", Collections.emptyList() });
        List<String> keys = new ArrayList<String>();
        ChartDataModel box = new ChartDataModel(), median = new ChartDataModel();
        ChartDataModel bottom = new ChartDataModel(), top = new ChartDataModel();
        // getModels fills the label list and the four models passed in rather than returning new
        // ones.
        new BoxWhiskerValuesCalculator().getModels(keys, box, median, bottom, top, data);

        assertEquals(Arrays.asList("A", "B", "C"), keys);   // every group is labelled
        assertEquals(2, box.getPointCount());                // only groups with numbers get a box
        // A sorted: 1 3 5 7 9; quartiles at positions 1, 2, 3
        assertEquals(3, at(box, DataColumnType.VALUE, 0), 1e-12);
        assertEquals(7, at(box, DataColumnType.EXTENT, 0), 1e-12);
        assertEquals(5, at(median, DataColumnType.VALUE, 0), 1e-12);
        assertEquals(1, at(bottom, DataColumnType.VALUE, 0), 1e-12);
        assertEquals(3, at(bottom, DataColumnType.EXTENT, 0), 1e-12);
        assertEquals(7, at(top, DataColumnType.VALUE, 0), 1e-12);
        assertEquals(9, at(top, DataColumnType.EXTENT, 0), 1e-12);
        // B sorted: 1 2 3 4; positions 0.75, 1.5, 2.25 interpolate
        assertEquals("B", box.getValueAt(DataColumnType.KEY, 1));
        // With four values the positions lie between elements: 1 + 0.75 * (2 - 1) = 1.75, halfway
        // between 2 and 3 gives 2.5, and 3 + 0.25 * (4 - 3) = 3.25.
        assertEquals(1.75, at(box, DataColumnType.VALUE, 1), 1e-12);
        assertEquals(2.5, at(median, DataColumnType.VALUE, 1), 1e-12);
        assertEquals(3.25, at(box, DataColumnType.EXTENT, 1), 1e-12);

        // A non-numeric entry in a group's list makes the calculator throw rather than skip it.
        ChartDataModel bad = groups(new Object[] { "D", Arrays.asList(1, "x") });
        // The earlier output models are reused here; only the exception is checked.
        assertThrows(DataFormatException.class, () -> new BoxWhiskerValuesCalculator().getModels(
                new ArrayList<String>(), box, median, bottom, top, bad));
    }

    @Test
    public void capabilityIndicesOfAKnownSample() {
        // 10 12 11 13 12, the last two held as one row's list and a null row skipped.
        // mean = 58 / 5 = 11.6
        // overall s: squared deviations 2.56 + 0.16 + 0.36 + 1.96 + 0.16 = 5.2, / 4 = 1.3, s = 1.140175
        // within s: moving ranges 2 1 2 1, mean 1.5, / d2 1.128 = 1.329787
        // LSL 6, USL 15:
        //   Pp  = 9 / (6 * 1.140175) = 1.315587     Ppk = (15 - 11.6) / (3 * 1.140175) = 0.993999
        //   Cp  = 9 / (6 * 1.329787) = 1.128        Cpu = 3.4 / (3 * 1.329787) = 0.852267
        //   Cpl = 5.6 / (3 * 1.329787) = 1.403733   Cpk = min(Cpu, Cpl) = 0.852267
        //   Cpm (target 12) = 9 / (6 * sqrt(1.3 + 0.4^2)) = 9 / (6 * 1.208305) = 1.241409
        ChartDataModel m = new ChartDataModel();
        // The order matters for the moving ranges (10 to 12 to 11 to 13 to 12). Integer, Double
        // and a List are all read as values, and the null row adds nothing.
        for (Object v : new Object[] { 10, 12.0, null, 11, Arrays.asList(13, 12) }) {
            Object[] row = new Object[5];
            row[DataColumnType.VALUE.ordinal()] = v;
            m.add(row);
        }
        CpkValuesCalculator calc = new CpkValuesCalculator();
        // Five values: 10, 12.0, 11 and the two from the list.
        assertEquals(5, calc.getCount(m));
        assertEquals(1.315587, calc.getPP(m, 6d, 15d), 1e-6);
        assertEquals(0.993999, calc.getPPK(m, 6d, 15d), 1e-6);
        assertEquals(1.128, calc.getCP(m, 6d, 15d), 1e-9);
        assertEquals(1.403733, calc.getCPL(m, 6d), 1e-6);
        assertEquals(0.852267, calc.getCPK(m, 6d, 15d), 1e-6);
        assertEquals(1.241409, calc.getCPM(m, 6d, 15d, 12d), 1e-6);
        // Sorted 10 11 12 12 13 gives the median 12, and 12 is also the mode because it is the
        // only value seen twice.
        assertEquals(12, calc.getMedian(m), 1e-12);
        assertEquals(12, calc.getMode(m), 1e-12);

        // one limit gives the one-sided index; a spread index needs both
        assertEquals(1.403733, calc.getCPK(m, 6d, null), 1e-6);
        // With the upper limit missing, getCP returns null instead of a number, while getCPK above
        // fell back to Cpl.
        assertNull(calc.getCP(m, 6d, null));
        // 13 lies above 12.5: one value in five
        assertEquals(200000, calc.getActualDPM(m, null, 12.5), 1e-9);
        assertEquals(20, calc.getDefectsPercent(m, null, 12.5), 1e-9);
        // estimated: P(z > 3.4 / 1.140175 = 2.982) + P(z < -4.91) = 0.001432, so Z bench is 2.98
        assertEquals(1432.3, calc.getDPM(m, 6d, 15d), 0.2);
        assertEquals(2.98, calc.getZBench(m, 6d, 15d), 0.01);
        // Sigma capability is checked only as Z bench plus a fixed 1.5.
        assertEquals(calc.getZBench(m, 6d, 15d) + 1.5, calc.getSigmaCapability(m, 6d, 15d), 1e-12);
    }
}
