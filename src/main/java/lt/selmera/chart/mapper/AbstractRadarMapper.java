package lt.selmera.chart.mapper;

import java.util.ArrayList;

import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.models.AbstractDataModel;
import lt.selmera.chart.text.AbstractTextPainter;
import lt.selmera.math.geom.PolarPoint;

/**
 * Scale, view range, key formatting and preferred sizes all come from the wrapped mapper.
 * Subclasses supply the polar mapping. Listeners added here go to this mapper's own list, not to
 * the wrapped one.
 */
public abstract class AbstractRadarMapper extends AbstractAxisMapper {
    private static final long serialVersionUID = -107588298326932556L;
    /** Defines default relative radius. */
    public final double radius = 0.4;
    /** Represents {@link AbstractDataModel} instances that are assigned to this mapper. */
    protected ArrayList<AbstractDataModel> models = new ArrayList<AbstractDataModel>();
    /** Defines axis count for model value evaluation. */
    protected int axisCount = 1;
    /** Defines angle (degrees) for initial axis position. */
    protected double initAngle = 0f;
    /** Defines main axis mapper. */
    protected final AxisMapper axisMapper;

    /**
     * Creates new instance of <code>AbstractRadarMapper</code>.
     * 
     * @param mapper
     *            axis mapper that handles scale, range and formatting
     */
    public AbstractRadarMapper(AxisMapper mapper) {
        // Stored as given. Every delegating method dereferences it, so it must not be null.
        axisMapper = mapper;
    }

    /**
     * Handles scale.
     */
    @Override
    public AxisScale getScale() {
        // Returns the wrapped mapper's scale itself, so both mappers share the same marks and
        // labels.
        return axisMapper.getScale();
    }

    /**
     * Handles visible range.
     */
    @Override
    public AxisMapperRange getViewRange() {
        // The same range object as the wrapped mapper's, so changes made through it reach that
        // mapper's range listeners.
        return axisMapper.getViewRange();
    }

    /**
     * Handles display of values.
     */
    @Override
    public String formatKey(Object value) {
        return axisMapper.formatKey(value);
    }

    /**
     * Handles preferred height.
     */
    @Override
    public double getPreferredHeight(AbstractGraphics g, AbstractTextPainter axisTextPainter) {
        return axisMapper.getPreferredHeight(g, axisTextPainter);
    }

    /**
     * Handles preferred width.
     */
    @Override
    public double getPreferredWidth(AbstractGraphics g, AbstractTextPainter axisTextPainter) {
        return axisMapper.getPreferredWidth(g, axisTextPainter);
    }

    /**
     * Sets axis count for model value evaluation.
     */
    public void setAxisCount(int axisCount) {
        // Stored without any check, so zero or negative counts are accepted here.
        this.axisCount = axisCount;
    }

    /**
     * Returns the relative radius of a full axis value.
     */
    public double getUnitRadius() {
        return radius;
    }

    /**
     * Returns axis count for model value evaluation.
     */
    public int getAxisCount() {
        return axisCount;
    }

    /**
     * Sets angle (degrees) for initial axis position.
     */
    public void setInitAxisPosition(double initAngle) {
        // Degrees, stored as given and not normalised into 0..360.
        this.initAngle = initAngle;
    }

    /**
     * Returns angle (degrees) for initial axis position.
     */
    public double getInitAxisPosition() {
        return initAngle;
    }

    /**
     * Maps a value to an position (max position of the value in radar chart).
     * 
     * @param value
     *            value to map
     * @param model
     *            model of the current value
     */
    public abstract PolarPoint map(Double value, Object model);

    /**
     * Maps axis by index. Returns position of an end of the specified axis.
     * 
     * @param axisIndex
     *            index of the axis to map
     * @param model
     *            model of the current value
     */
    public abstract PolarPoint mapAxis(Integer axisIndex, Object model);
}
