/*
 * Mirrors an axis scale's positions by taking 1 minus each value while keeping mark indices,
 * counts and labels. Mark i therefore keeps its label but sits at the mirrored place.
 */
package lt.selmera.chart.mapper;

import java.util.Locale;

class AxisScaleInverter implements AxisScale {
    private static final long serialVersionUID = 8976703489716147450L;
    private AxisScale scale;

    public AxisScaleInverter(AxisScale scale) {
        this.scale = scale;
    }

    @Override
    public double mapMark(int index) {
        return 1 - scale.mapMark(index);
    }

    @Override
    public int findNearestMark(double pos) {
        // Mirrors the position before the lookup, so 0.9 is searched as 0.1.
        return scale.findNearestMark(1 - pos);
    }

    public int getMarkCount() {
        return scale.getMarkCount();
    }

    @Override
    public String getLabelAt(int index) {
        return scale.getLabelAt(index);
    }

    @Override
    public String getLabelAt(int index, Locale l) {
        return scale.getLabelAt(index, l);
    }

    @Override
    public AxisScale getSubScale() {
        AxisScale res = scale.getSubScale();
        // Null means there is no sub-scale and is passed through unchanged.
        return (res != null) ? new AxisScaleInverter(res) : res;
    }

    @Override
    public double[] mapMarkTicks(int index) {
        // Returns the wrapped scale's ticks, each at its mirrored position.
        double[] ticks = scale.mapMarkTicks(index);
        // Writes into a new array, so the wrapped scale's array is left unchanged.
        double[] res = new double[ticks.length];
        for (int i = 0; i < ticks.length; i++) {
            res[i] = 1 - ticks[i];
        }
        return res;
    }
}
