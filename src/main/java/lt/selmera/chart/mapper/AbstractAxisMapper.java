/*
 * Holds the state that axis mappers share: a listener list for mapping-change events, bar and
 * series spacing fractions kept within fixed bounds, and a projection range. Subclasses call
 * fireMappingChanged when their mapping changes; the spacing setters and resets here fire nothing.
 */
package lt.selmera.chart.mapper;

import java.io.Serializable;

import lt.selmera.util.listener.DefaultListenerList;

@SuppressWarnings("unchecked")
public abstract class AbstractAxisMapper implements AxisMapper, Serializable {
    private static final long serialVersionUID = 6130967513148086860L;

    private float barSpacing = 0.3f;
    private float seriesSpacing = 0.2f;

    private final DefaultListenerList<AxisMapperListener> mappingListeners = new DefaultListenerList<>(
            new AxisMapperListener[0]);
    private SimpleAxisMapperRange projectionRange = new SimpleAxisMapperRange();

    @Override
    public void addListener(AxisMapperListener listener) {
        // Null listeners are ignored.
        if (listener != null) {
            mappingListeners.addListener(listener);
        }
    }

    @Override
    public void removeListener(AxisMapperListener listener) {
        if (listener != null) {
            mappingListeners.removeListener(listener);
        }
    }

    /**
     * Fires the mappingChangedEvent
     */
    protected void fireMappingChanged() {
        for (AxisMapperListener am : mappingListeners.getListeners()) {
            am.mappingChanged(this);
        }
    }

    public void setProjectionRange(double range, double overlap) {
        projectionRange.setRange(range, overlap);
    }

    public AxisMapperRange getProjectionRange() {
        return projectionRange;
    }

    /**
     * Clamps into 0..1, so 1.5 becomes 1 and -0.2 becomes 0.
     */
    public void setBarSpacing(float barSpacing) {
        if (barSpacing > 1)
            barSpacing = 1;
        this.barSpacing = barSpacing < 0 ? 0 : barSpacing;
    }

    public float getBarSpacing() {
        return barSpacing;
    }

    public float getSeriesSpacing() {
        return seriesSpacing;
    }

    /**
     * Unlike bar spacing, negative values are kept; the value is clamped into -1..1, so -1.4
     * becomes -1.
     */
    public void setSeriesSpacing(float seriesSpacing) {
        if (seriesSpacing > 1)
            seriesSpacing = 1;
        else if (seriesSpacing < -1)
            seriesSpacing = -1;

        this.seriesSpacing = seriesSpacing;
    }

    /**
     * Restores the field's initial value without notifying listeners.
     */
    public void setDefaultBarSpacing() {
        barSpacing = 0.3f;
    }

    public void setDefaultSeriesSpacing() {
        seriesSpacing = 0.2f;
    }

    /**
     * Returns null unless a subclass overrides it.
     */
    public Object mapBack(double value) {
        return null;
    }

}
