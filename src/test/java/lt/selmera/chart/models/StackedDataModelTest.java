/*
 * Runs two small ChartDataModels through a StackedDataModel and checks that the upper layer reads
 * VALUE as the sum of both layers. KEY, EXTRA and missing values pass through unchanged. A write
 * to the upper layer lands in the upper model as the difference from the layer below.
 */
package lt.selmera.chart.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Models filled the way the app's stacked chart fills them: one slot per column ordinal. */
public class StackedDataModelTest {

    private static ChartDataModel model(Object[]... rows) {
        ChartDataModel m = new ChartDataModel();
        for (Object[] row : rows) {
            // The array length must exceed every ordinal written below, or the store throws
            // ArrayIndexOutOfBoundsException; the slots left unwritten stay null.
            Object[] points = new Object[5];
            points[DataColumnType.KEY.ordinal()] = row[0];
            points[DataColumnType.VALUE.ordinal()] = row[1];
            points[DataColumnType.EXTRA.ordinal()] = row[2];
            m.add(points);
        }
        return m;
    }

    @Test
    public void stackedModelsGiveTheirValuesAndSums() {
        ChartDataModel info = model(new Object[] { "Mon", 5d, 0 }, new Object[] { "Tue", 2d, 1 });
        ChartDataModel error = model(new Object[] { "Mon", 10d, 2 }, new Object[] { "Tue", null, 3 });
        assertEquals(2, info.getPointCount());
        assertEquals("Tue", info.getValueAt(DataColumnType.KEY, 1));
        assertEquals(1, info.getValueAt(DataColumnType.EXTRA, 1));

        StackedDataModel bottom = new StackedDataModel(info);
        // The returned object is the layer for error stacked over info, while bottom keeps reading
        // info's values alone, as the next assertion shows.
        StackedDataModel top = bottom.setStackedModel(error);
        assertEquals(5d, bottom.getValueAt(DataColumnType.VALUE, 0));
        assertEquals(15d, top.getValueAt(DataColumnType.VALUE, 0));          // 10 on top of 5
        // getBottomValueAt gives what lies beneath this layer, here info's 5 at row 0.
        assertEquals(5d, top.getBottomValueAt(DataColumnType.VALUE, 0), 0);
        assertEquals("Mon", top.getValueAt(DataColumnType.KEY, 0));          // keys are not summed
        assertEquals(2, top.getValueAt(DataColumnType.EXTRA, 0));            // nor columns after VALUE
        assertNull(top.getValueAt(DataColumnType.VALUE, 1));                 // a missing value stays missing

        top.setValueAt(DataColumnType.VALUE, 0, 12d);                        // stores the difference
        assertEquals(12d, top.getValueAt(DataColumnType.VALUE, 0));
        // 12 minus the 5 beneath leaves 7, which replaces error's own 10 at row 0.
        assertEquals(7d, error.getValueAt(DataColumnType.VALUE, 0));
    }
}
