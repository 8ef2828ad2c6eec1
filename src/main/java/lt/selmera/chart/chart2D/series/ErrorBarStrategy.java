/*
 * Computes error-bar ends for 2D bars from the floating-bar geometry. The top comes from the
 * inherited top calculation, fed an upper error. The bottom is the mapped value minus the mapped
 * EXTENT error, shifted by the mapped base. The error-bar shape is the default.
 */
package lt.selmera.chart.chart2D.series;

import lt.selmera.chart.chart2D.engine.Shape2D;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.style.enums.Shapes;

/**
 * floating painting strategy painting error bars on array and floating keys data models. For 2D Cartesian plane data
 * series.
 *
 */
public class ErrorBarStrategy extends FloatingBarStrategy {

    /**
     * When the model has an EXTRA column, it supplies the upper error, so the two ends can differ.
     * Otherwise both ends use EXTENT, giving a symmetric bar.
     */
    public double getBarTop(int index) {
        Object error = null;
        if (model.hasColumn(DataColumnType.EXTRA)) {
            error = model.getValueAt(DataColumnType.EXTRA, index);
        } else {
            error = model.getValueAt(DataColumnType.EXTENT, index);  //fall back to extent
        }
        return getBarTopValue(index, error);
    }

    public double getBarBottom(int index, Object base) {
        double barHeight, barBottom;
        Object error = model.getValueAt(DataColumnType.EXTENT, index);
        // VERTICAL works on the y axis with VALUE. Any other orientation works on the x axis with
        // KEY.
        switch (orientation) {
            case VERTICAL:
                barHeight = yMapper.map(model.getValueAt(DataColumnType.VALUE, index)) - yMapper.map(error);
                barBottom = yMapper.map(base);
                break;
            case HORIZONTAL:
            default:
                barHeight = xMapper.map(model.getValueAt(DataColumnType.KEY, index)) - xMapper.map(error);
                barBottom = xMapper.map(base);
        }
        // Example: if VALUE, EXTENT and base map to 0.6, 0.1 and 0.0, the bottom is 0.6 - 0.1 +
        // 0.0 = 0.5.
        double y = barBottom + barHeight;
        return y;
    }

    @Override
    public Shape2D getDefaultShape() {
        return Shapes.ERROR_BAR_SHAPE.getShape();
    }

    private static final long serialVersionUID = 4474485523907158541L;
}
