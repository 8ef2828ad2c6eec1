/*
 * Base for chart series: holds an optional data model with its metadata, per-axis mappers, legend
 * settings and a colour, and repaints when the model reports a change. The model listener is
 * attached in activate and detached in deactivate, so change events reach
 * handleDataModelChangeEvent only while the series is active. getProjector derives the series'
 * drawing area from a clone of the chart projector narrowed by the x and y mappers' projection
 * ranges. Clipping and getChartObjectBounds both use that narrowed area.
 */
package lt.selmera.chart;

import java.io.Serializable;
import java.util.Properties;

import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.android.stubs.java.awt.Point;
import lt.selmera.chart.chart2D.engine.Transformation;
import lt.selmera.chart.engine.AbstractChartObject;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.ChartEntity;
import lt.selmera.chart.engine.ChartSeries;
import lt.selmera.chart.engine.LegendEntry;
import lt.selmera.chart.engine.LegendSymbol;
import lt.selmera.chart.engine.Projector;
import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.models.AbstractModelValidator;
import lt.selmera.chart.models.ChartDataModel;
import lt.selmera.chart.models.ChartDataModelListener;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.models.DataModel;
import lt.selmera.chart.models.DataModelChangeEvent;
import lt.selmera.chart.models.DataModelValidator;
import lt.selmera.chart.models.MetaDataModel;
import lt.selmera.chart.style.tags.AbstractPaintTags;
import lt.selmera.chart.util.MissingColumnException;
import lt.selmera.math.geom.Rectangle2D;

public abstract class AbstractChartSeries<Tags extends AbstractPaintTags, ChartProjector extends Projector> extends AbstractChartObject<Tags> implements ChartSeries {

    private static final long serialVersionUID = 7444197087939644470L;
    /**
     * Shared by every series: each series takes the next palette colour the first time it asks, so
     * order of first request decides colours.
     */
    private static int seriesCount = 0;

    class ChartDataModelListenerImpl implements ChartDataModelListener, Serializable {

        private static final long serialVersionUID = 6469178235412813673L;

        @Override
        public void modelChanged(DataModelChangeEvent de) {
            handleDataModelChangeEvent(de);
        }
    }

    protected String seriesName;
    protected LegendSymbol symbol;
    protected boolean showLegend;
    protected boolean showNullValues;
    protected AxisMapper xMapper;
    protected AxisMapper yMapper;
    protected AxisMapper zMapper;
    /**
     * One listener instance per series, so the same object that activate adds is the one
     * deactivate removes.
     */
    private final ChartDataModelListener refreshListener = new ChartDataModelListenerImpl();
    private Color seriesColor;
    private Color[] palette = {Color.red, Color.green, Color.blue, Color.yellow,
        Color.cyan, Color.gray, Color.orange, Color.magenta, Color.pink, Color.black};
    protected final DataModel model;
    protected MetaDataModel metaModel;
    protected Transformation seriesTransform;
    protected AbstractModelValidator modelValidator;

    /**
     * Leaves model and modelValidator null; setValidateData(true) later builds a validator over
     * the null model.
     */
    public AbstractChartSeries() {
        seriesName = "";
        showLegend = true;
        showNullValues = false;
        xMapper = null;
        yMapper = null;
        zMapper = null;
        model = null;
        seriesColor = null;
        seriesTransform = new Transformation();
        metaModel = new MetaDataModel();
    }

    /**
     * A null metaModel is replaced by an empty one, and a validator is built for the given model
     * in every case.
     */
    public AbstractChartSeries(DataModel model, MetaDataModel metaModel) {
        seriesName = "";
        showLegend = true;
        showNullValues = false;
        xMapper = null;
        yMapper = null;
        zMapper = null;
        seriesColor = null;
        seriesTransform = new Transformation();
        this.model = model;
        if (metaModel != null) {
            this.metaModel = metaModel;
        } else {
            this.metaModel = new MetaDataModel();
        }
        this.modelValidator = new DataModelValidator(this.model);
    }

    public AbstractChartSeries(DataModel model) {
        this(model, null);
    }

    public DataModel getDataModel() {
        return model;
    }

    protected void updateClippingToProjector(AbstractGraphics g2d) {
        ChartProjector cp = getProjector();
        if (cp != null) {
            // Narrows the existing clip to the series area rather than replacing it, so drawing
            // stays inside both.
            g2d.setClip(g2d.getClipBounds().createIntersection(cp.getProjectionAreaReference()));
        }
    }

    protected void handleDataModelChangeEvent(DataModelChangeEvent de) {
        repaint();
    }

    @Override
    protected void activate() {
        super.activate();
        if (model != null) {
            model.addListener(refreshListener);
        }
    }

    @Override
    protected void deactivate() {
        if (model != null) {
            model.removeListener(refreshListener);
        }
        super.deactivate();
    }

    @Override
    public void setName(String value) {
        seriesName = value;
    }

    @Override
    public String getName() {
        return seriesName;
    }

    @Override
    public String getDescription() {
        return getName();
    }

    @Override
    public ChartEntity getParentEntity() {
        return getChart();
    }

    public LegendSymbol createLegendSymbol() {
        return symbol;
    }

    @Override
    public LegendEntry createLegendEntry() {
        LegendEntry retVal;

        if (!showLegend) {
            return null;
        }

        LegendSymbol ls = createLegendSymbol();
        if (ls == null) {
            return null;
        }

        retVal = new LegendEntry(seriesName, ls);
        retVal.setReferencedEntity(this);

        return retVal;
    }

    @Override
    public LegendEntry[] createLegendEntries() {
        if (!showLegend) {
            return null;
        }

        LegendEntry entry = createLegendEntry();
        if (entry == null) {
            return null;
        }

        return new LegendEntry[]{entry};
    }

    public void showLegend(boolean value) {
        showLegend = value;
    }

    public void setShowNullValues(boolean value) {
        showNullValues = value;
    }

    public boolean getShowNullValues() {
        return showNullValues;
    }

    protected Color getSeriesColor() {
        // Assigned once and kept; the third series to ask gets palette[2], blue, and the eleventh
        // wraps back to red.
        if (seriesColor == null) {
            seriesColor = palette[seriesCount % palette.length];
            seriesCount++;
        }

        return seriesColor;
    }

    public void setLegendSymbol(LegendSymbol symbol) {
        this.symbol = symbol;
    }

    public AxisMapper getYMapper() {
        return yMapper;
    }

    public AxisMapper getXMapper() {
        return xMapper;
    }

    public AxisMapper getZMapper() {
        return zMapper;
    }

    public ChartProjector getProjector() {
        // Works on a clone of the chart projector. With y 100, height 200 and a y range of 0.25 to
        // 0.75, areaY is 100+200-150=150 and height rounds to 100, giving a band from 150 to 250.
        // With x 0, width 400 and an x range of 0 to 0.5, x becomes 400-200=200 and width 200.
        Projector cp = (Projector) getChart().projector().clone();
        Rectangle2D r = cp.getProjectionAreaReference();
        if (yMapper != null) {
            double areaY = r.y + r.height - r.height * yMapper.getProjectionRange().getMaximum().doubleValue(); // lower point
            r.y = Math.round(areaY);
            r.height = Math.round(r.height * (yMapper.getProjectionRange().getMaximum().doubleValue() - yMapper.getProjectionRange().getMinimum().doubleValue())); // upper point
        }
        if (xMapper != null) {
            double areaX = r.x + r.width - r.width * xMapper.getProjectionRange().getMaximum().doubleValue(); // lower point
            r.x = Math.round(areaX);
            r.width = Math.round(r.width * (xMapper.getProjectionRange().getMaximum().doubleValue() - xMapper.getProjectionRange().getMinimum().doubleValue())); // upper point
        }
        cp.setProjectionArea(r);
        return (ChartProjector) cp;
    }

    public MetaDataModel getMetaDataModel() {
        return metaModel;
    }

    public AbstractModelValidator getModelValidator() {
        return modelValidator;
    }

    public void setValidateData(boolean value) {
        // True creates a validator if none exists; false only disables an existing one and never
        // creates one.
        if (value && modelValidator == null) {
            modelValidator = new DataModelValidator(model);
        }
        if (modelValidator != null) {
            modelValidator.setValidationEnabled(value);
        }
    }

    protected void checkDataModelRequirements(DataModel dataModel) throws MissingColumnException {
        // Only ChartDataModel instances are checked, so other models pass; KEY is tested before
        // VALUE, so a model lacking both reports KEY.
        if (dataModel instanceof ChartDataModel) {
            ChartDataModel model = (ChartDataModel) dataModel;
            if (!model.hasColumn(DataColumnType.KEY)) {
                throw new MissingColumnException(DataColumnType.KEY);
            }
            if (!model.hasColumn(DataColumnType.VALUE)) {
                throw new MissingColumnException(DataColumnType.VALUE);
            }
        }
    }

    @Override
    public Rectangle2D getChartObjectBounds() {
        // The bounds are the mapper-narrowed area from getProjector, not the whole chart area.
        return getProjector().getProjectionAreaReference();
    }

    @Override
    public void draw(AbstractGraphics g2d) {
    }

    @Override
    public void fillEntitySheet(Properties props) {
    }

    @Override
    public int getSortPosition() {
        return SERIES_SORT_POSITION;
    }

    public abstract Object getMaxValue(DataColumnType column);

    public abstract Object getMinValue(DataColumnType column);

    public ChartEntity getNearestChildEntity(Point p) {
        // Default reports no child entity near any point.
        return null;
    }

    @Override
    public String getShortDescription() {
        return null;
    }
}
