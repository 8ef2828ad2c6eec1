package lt.selmera.chart.chart2D.series;

import java.io.Serializable;

import lt.selmera.chart.AbstractChartSeries;
import lt.selmera.chart.IndexedChartElementEntity;
import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.chart2D.engine.PlaneMapper2D;
import lt.selmera.chart.chart2D.engine.Projector2D;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.ChartEntity;
import lt.selmera.chart.engine.HotSpotMap;
import lt.selmera.chart.engine.LegendEntry;
import lt.selmera.chart.engine.Marker;
import lt.selmera.chart.engine.NullHotSpotMap;
import lt.selmera.chart.engine.Projector;
import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.mapper.PlaneMapper;
import lt.selmera.chart.models.ArrayDataModel;
import lt.selmera.chart.models.ChartDataModelListener;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.models.DataModelChangeEvent;
import lt.selmera.chart.models.DataModelDimensions;
import lt.selmera.chart.models.MatrixDataModel;
import lt.selmera.chart.models.MetaDataModel;
import lt.selmera.chart.style.AspectRatio;
import lt.selmera.chart.style.enums.ColorPalette;
import lt.selmera.chart.style.tags.SeriesPaintTags;
import lt.selmera.chart.text.Graphics2DFallback;
import lt.selmera.chart.util.MinMaxValues;
import lt.selmera.chart.util.StyleUtils;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Rectangle2D;

/**
 * This is a class for processing and representing two-dimensional matrix data. Here is provided some methods for
 * configuring the look of the chart, for example: <li>Number of contour levels. <li>Color palette. <li>Aspect ratio.
 * <p>
 * Markers can be drawn on top of the contours. If you want to change some style of the
 * markers, you should get {@code lt.selmera.chart.engine.Marker} object. Look at {@link Marker}.
 *
 * @see Marker
 *
 *
 * A contour series paints filled areas and contour lines
 * of a matrix data model.
 *
 */
public class ContourSeries extends AbstractChartSeries<SeriesPaintTags, Projector2D> implements Serializable {

    /**
     * Target width-to-height ratios for adjustAspectRatio: 4/3 ≈ 1.333 for AUTO and (1 + √5)/2 ≈
     * 1.618 for INVERSE_GOLD.
     */
    protected static final double aspectSquare43 = 4d/3d;
    protected static final double aspectGold = 0.5 * (1.0 + Math.sqrt(5.0));
    /**
     * The constructor sets this only after the contour levels and palette. setContourLevels reads
     * its min and max, so that method must not run before the strategy exists.
     */
    protected ContourStrategy<Projector2D> strategy = null;

    protected PlaneMapper mapper;
    protected boolean wireFrame;
    protected Color[] color;
    protected double[] contourLevels;
    protected ColorPalette palette;
    protected ArrayDataModel markerData = null;
    protected AspectRatio aspectRatio = AspectRatio.NONE;
    /**
     * The axis extents seen on the first aspect-adjusted draw. Later draws scale from these rather
     * than from the view range they already shrank, so repeated draws do not compound the
     * correction. This class never clears them.
     */
    protected Double orgXextent = null;
    protected Double orgYextent = null;
    private LegendEntry[] entries = null;

    /**
     * Creates new instance of this data series.
     *
     * @param model matrix Data model for data source.
     * @param metaModel metaData model for data source.
     * @param xAxisMapper X axis mapper
     * @param yAxisMapper Y axis mapper
     * @param zAxisMapper Z axis mapper
     * @param mapper plane mapper
     */
    public ContourSeries(
          final MatrixDataModel model, final MetaDataModel metaModel,
          final AxisMapper xAxisMapper,
          final AxisMapper yAxisMapper,
          final AxisMapper zAxisMapper,
          final PlaneMapper mapper) {
        super(model, metaModel);
        style.setTag("contour");
        // Any address dimensions other than ARRAY are accepted.
        if (model.getAddressDimensions().compareTo(
              DataModelDimensions.ARRAY) == 0) {
            throw new IllegalArgumentException(
                  "Your data model is not a matrix."
                  + " This is used only for matrix data models.");
        }
        this.mapper = mapper;
        this.xMapper = xAxisMapper;
        this.yMapper = yAxisMapper;
        this.zMapper = zAxisMapper;

        // Defaults are seven normalised levels and an eight-colour palette. setContourCount only
        // stores normalised values, so it works before the strategy exists; setContourLevels here
        // would fail on the null strategy.
        palette = ColorPalette.DEFAULT_CONTOUR_PALETTE;
        setContourCount(7);
        setColorPalette(palette, 8);

        strategy = new ContourStrategy<Projector2D>();
        // The strategy is preprocessed against the model before the first draw, and DataListener
        // repeats this on every model change.
        strategy.preprocesing(model, zMapper);

        // The listener is an inner class, so the model keeps this series reachable for as long as
        // it holds the listener.
        model.addListener(new DataListener());
    }

    public ContourSeries(
          final MatrixDataModel model, final AxisMapper xAxisMapper,
          final AxisMapper yAxisMapper, final PlaneMapper mapper) {
        // Constructors without a Z mapper pass null on to the strategy's preprocessing. Those
        // without a plane mapper use a new PlaneMapper2D.
        this(model, null, xAxisMapper, yAxisMapper, null, mapper);
    }

    public ContourSeries(
          final MatrixDataModel model, final MetaDataModel metaModel,
          final AxisMapper xAxisMapper,
          final AxisMapper yAxisMapper) {
        this(model, metaModel, xAxisMapper, yAxisMapper, null,
              new PlaneMapper2D());
    }

    public ContourSeries(
          final MatrixDataModel model, final AxisMapper xAxisMapper,
          final AxisMapper yAxisMapper) {
        this(model, null, xAxisMapper, yAxisMapper, null, new PlaneMapper2D());
    }

    public ContourSeries(
          final MatrixDataModel model,
          final AxisMapper xAxisMapper,
          final AxisMapper yAxisMapper,
          final AxisMapper zAxisMapper,
          final PlaneMapper mapper) {
        this(model, null, xAxisMapper, yAxisMapper, zAxisMapper, mapper);
    }

    public ContourSeries(
          final MatrixDataModel model, final MetaDataModel metaModel,
          final AxisMapper xAxisMapper,
          final AxisMapper yAxisMapper,
          final AxisMapper zAxisMapper) {

        this(model, metaModel, xAxisMapper, yAxisMapper, zAxisMapper,
              new PlaneMapper2D());
    }

    public ContourSeries(
          final MatrixDataModel model,
          final AxisMapper xAxisMapper,
          final AxisMapper yAxisMapper,
          final AxisMapper zAxisMapper) {

        this(model, null, xAxisMapper, yAxisMapper, zAxisMapper,
              new PlaneMapper2D());
    }

    /**
     * Keeps the strategy's preprocessing in step with the model. It reads the current strategy
     * field, so a strategy set later through setStrategy is refreshed as well.
     */
    private class DataListener implements ChartDataModelListener {

        private static final long serialVersionUID = 1138854100365273996L;

        public void modelChanged(DataModelChangeEvent event) {
            if (strategy != null) {
                strategy.preprocesing((MatrixDataModel) model, zMapper);
            }
        }
    }

    @Override
    public void draw(final AbstractGraphics g) {
        // The clip is saved before it is narrowed to the projection area and is restored on both
        // exit paths.
        Rectangle2D clip = g.getClipBounds();
        updateClippingToProjector(g);

        Rectangle2D projectedClip = g.getClipBounds();
        // An empty projected area draws nothing, markers included.
        if (projectedClip.height <= 0 || projectedClip.width <= 0) {
            g.setClip(clip);
            return;
        }

        // Aspect correction needs both the X and the Y view range.
        if (xMapper != null && yMapper != null) {
            final double xEx = xMapper.getViewRange().getMaximum().doubleValue()
                  - xMapper.getViewRange().getMinimum().doubleValue();
            final double yEx = yMapper.getViewRange().getMaximum().doubleValue()
                  - yMapper.getViewRange().getMinimum().doubleValue();
            adjustAspectRatio(projectedClip, xEx, yEx);
        }

        HotSpotMap hotSpotMap = getChart().container().getHotSpotMap();
        strategy.draw(g, getChart().projector(), mapper, hotSpotMap, style, this);
        if (markerData != null) {
            drawMarkers(g);
        }

        //Restore the possibly changed clipping
        g.setClip(clip);
    }

    /**
     * Example with AUTO, extents of 10 and an 800x400 clip: the aspect is 2 > 1.333, the factor is
     * 800 / (1.333 * 400) = 1.5, and the Y extent becomes 6.667. With a 300x400 clip the aspect is
     * 0.75, the factor is 400 * 1.333 / 300 = 1.778, and the X extent becomes 5.625. An exact
     * match changes nothing. Any other ratio returns before the original extents are cached.
     * clip.height is positive because draw returns early otherwise.
     */
    protected void adjustAspectRatio(final Rectangle2D clip, final double xEx, final double yEx) {
        final double aspect = clip.width / clip.height;

        double aspectSelected;
        switch (aspectRatio) {
            case AUTO: {
                aspectSelected = aspectSquare43;
                break;
            }
            case INVERSE_GOLD: {
                aspectSelected = aspectGold;
                break;
            }
            default:
                return;
        }

        double xExtent = xEx;
        if (orgXextent != null) {
            xExtent = orgXextent;
        } else {
            orgXextent = xEx;
        }

        double yExtent = yEx;
        if (orgYextent != null) {
            yExtent = orgYextent;
        } else {
            orgYextent = yEx;
        }

        if (aspect > aspectSelected) {//width is greater - it should be decreased
            final double correctionFactor = clip.width / (aspectSelected * clip.height);
            yExtent /= correctionFactor;
            yMapper.getViewRange().setExtent(yExtent);
        } else if (aspect < aspectSelected) {//height is greater
            final double correctionFactor = (clip.height * aspectSelected) / clip.width;
            xExtent /= correctionFactor;
            xMapper.getViewRange().setExtent(xExtent);
        }
    }

    /**
     * Set number of contours. The contour levels will be set equally distributed between min and max.
     *
     * @param numberOfContours how many contour lines do we want?
     */
    public void setContourCount(final int numberOfContours) {
        // Levels sit at band midpoints: 4 contours give 0.125, 0.375, 0.625 and 0.875. Zero gives
        // an empty array, and a negative count throws NegativeArraySizeException.
        double[] contours = new double[numberOfContours];
        for (int i = 0; i < numberOfContours; i++) {
            contours[i] = ((i) + 0.5) / numberOfContours;
        }
        setNormContourLevels(contours);
    }

    /**
     * Set contour levels in <b>absolute values</b>. Contour can be considered as plane separating all points below from all
     * points above the contour level. You can specify as many levels as you wish. This is a good starting point to
     * configure
     * {@link #ContourSeries}. Also see {@link #setContourCount(int)}.
     *
     * @param levels contour level values.
     */
    public void setContourLevels(final double[] levels) {

        /*
         * transform to [0;1] values
        * 
         */
        double max = strategy.getMax();
        // Levels are converted against the strategy's current [min; max]. Example with min 10 and
        // max 30: 15 → 0.25, 40 → 1.0, 5 → 0.0. When the data is flat (max == min) the divisor is
        // 1, so the division never hits zero.
        double min = strategy.getMin();
        double dif = max - min;
        if (dif == 0) {
            dif = 1;
        }
        // The caller's array is stored and overwritten in place with the normalised values.
        contourLevels = levels;
        for (int i = 0; i < levels.length; i++) {
            if (strategy.getMax() < levels[i]) {//levels are >max
                contourLevels[i] = 1.0;
            } else if (strategy.getMin() > levels[i]) {//levels are <min
                contourLevels[i] = 0.0;
            } else {
                contourLevels[i] = (levels[i] - min) / dif;
            }
        }
    }

    /**
     * Set contour levels in <b>normalised values </b>. The
     * normalised values are those whose value have been
     * normalised to a value between 0 and 1, with 0 the
     * minimum contour plotted and 1 the maximum.
     *
     * @param levels contour level values.
     */
    public void setNormContourLevels(final double[] levels) {
        // Stored as given, with no copy and no range check.
        this.contourLevels = levels;
    }

    /**
     * Set your colour palette directly.
     *
     * @param colorPalette array of colours (the length should be equal to the number of contour levels)
     */
    public void setColorPalette(final Color[] colorPalette) {
        // Stored by reference. The length is not checked against the number of levels.
        this.color = colorPalette;
    }

    /**
     * Set colour palette to have a different number of levels.
     *
     * @param n number of levels
     */
    public void setColorPallete(final int n) {
        setColorPalette(palette, n);
    }

    /**
     * Set colour palette to be one of those predefined
     *
     * @param pal colourPalette {@link lt.selmera.chart.style.enums.ColorPalette}
     * @param n number of levels
     */
    public void setColorPalette(final ColorPalette pal, final int n) {
        palette = pal;
        color = palette.getPalette(n);
    }

    /**
     * Specify where to draw a wire frame in addition to the user defined
     * contour levels.
     *
     * @param contWF true - wire-frame contours
     */
    public void setWireFrame(final boolean contWF) {
        wireFrame = contWF;
    }

    public boolean isWireFrame() {
        return wireFrame;
    }

    public double[] getContourLevels() {
        return contourLevels;
    }

    public Color[] getColorPalette() {
        return color;
    }

    public LegendEntry[] createLegendEntries() {
        // When the legend is hidden nothing is rebuilt, so getLegendEntries still returns the
        // entries from the last build.
        if (!showLegend) {
            return null;
        }
        strategy.setLocale(getChart().getLocale());
        entries = strategy.createLegendEntries(this, getContourLevels().length);
        return entries;
    }

    public Object getMaxValue(DataColumnType column) {
        // Null when the strategy holds no extremes for that column.
        MinMaxValues extremues = strategy.getMinMaxValues().get(column);
        if (extremues != null) {
            return extremues.getMax();
        } else {
            return null;
        }
    }

    public Object getMinValue(DataColumnType column) {
        MinMaxValues extremues = strategy.getMinMaxValues().get(column);
        if (extremues != null) {
            return extremues.getMin();
        } else {
            return null;
        }
    }

    /**
     * Sets markers
     *
     * @param marker style
     * @param data matrix for markers - first column defines X index, second defines Y index
     */
    public void setMarkers(Marker marker, ArrayDataModel data) {
        this.markerData = data;
        // drawMarkers reads the marker back from the style under this key.
        style.setObject("marker", marker);
    }

    private void drawMarkers(AbstractGraphics g) {

        /*
         * Marker style
         */
        Marker marker = (Marker) style.getObject("marker");

        Graphics2DFallback.strategy.setHints(g, style.getRenderingHints());

        HotSpotMap hotSpotMap = getChart().container().getHotSpotMap();
        Projector p = getProjector();
        Rectangle2D areaRef = p.getProjectionAreaReference();

        // One point instance is reused for every marker.
        Point2D point = new Point2D();
        mapper.map(0, 0, point);

        int pointCount = markerData.getPointCount();
        for (int i = 0; i < pointCount; i++) {

            // take value
            int markerX = 0;
            int markerY = 0;
            try {
                // KEY and VALUE must hold Integer indices. A row whose read throws
                // NumberFormatException or ClassCastException is skipped.
                markerX = (Integer) markerData.getValueAt(DataColumnType.KEY, i);
                markerY = (Integer) markerData.getValueAt(DataColumnType.VALUE, i);
            } catch (NumberFormatException e) {
                continue;
            } catch (ClassCastException e) {
                continue;
            }

            //normalise
            double normX = xMapper.map(markerX);
            double normY = yMapper.map(markerY);

            // check for being out of bounds
            if (!(normX >= 0 && normX <= 1 && normY >= 0 && normY <= 1)) {
                continue;
            }

            //translate to absolute coordinates
            mapper.map(normX, normY, point);

            // draw marker
            marker.setLocation(p, point);
            ChartEntity entity = getMarkerEntity(i);
            marker.setEntity(entity);

            // The colours are saved before the focus override and restored after drawing, and the
            // stroke is reset, so focus styling does not carry over to the next marker.
            Color tBack = marker.getPaintStyle().getBackground();
            Color tFore = marker.getPaintStyle().getForeground();
            if (StyleUtils.isFocused(i, style)) {
                marker.getPaintStyle().setBackground(style.getBackground("focus"));
                marker.getPaintStyle().setForeground(style.getForeground("focus"));
                Graphics2DFallback.strategy.setStroke(g, style.getStroke("focus"));
            }
            marker.prepare(g);
            marker.draw(g, SeriesPaintTags.DEFAULT);
            marker.getPaintStyle().setBackground(tBack);
            marker.getPaintStyle().setForeground(tFore);
            Graphics2DFallback.strategy.setStroke(g, null);

            // Hot spots are registered only outside draft mode and with a real map. Each marker is
            // mapped twice: its bounds clipped to the projection area, then its projected
            // location.
            if (!getChart().isDraftMode() && !(hotSpotMap instanceof NullHotSpotMap)) {
                hotSpotMap.mapEntity(entity, areaRef.createIntersection(marker.getBounds()));
                Point2D pProjected = new Point2D();
                p.project(point, pProjected);
                hotSpotMap.mapEntity(entity, pProjected);
            }
            marker.reset();
        }
    }

    private ChartEntity getMarkerEntity(int markerIndex) {
        // When no LABEL or HINT meta data is present, the descriptions fall back to "Marker i" and
        // to the matrix indices.
        return new IndexedChartElementEntity(this, null, markerData, markerIndex) {

            private static final long serialVersionUID = 248482318480233353L;

            @Override
            public String getShortDescription() {
                Object label = SeriesHelper.getMetaData(getMetaDataModel(), getDataModel(), DataColumnType.LABEL, getIndex());
                if (label != null) {
                    return (String) label;
                } else {
                    return "Marker " + getIndex();
                }
            }

            @Override
            public String getDescription() {
                Object hint = SeriesHelper.getMetaData(getMetaDataModel(), getDataModel(), DataColumnType.HINT, getIndex());
                if (hint != null) {
                    return (String) hint;
                } else {
                    return "Matrix values: x=" + ((Integer) SeriesHelper.getMetaData(getMetaDataModel(), getDataModel(), DataColumnType.KEY, getIndex())).intValue() + "; y="
                          + ((Integer) SeriesHelper.getMetaData(getMetaDataModel(), getDataModel(), DataColumnType.VALUE, getIndex())).intValue();
                }
            }
        };
    }

    ArrayDataModel getMarkerData() {
        return markerData;
    }

    /**
     * See {@link AspectRatio}.
     *
     * @return aspect ratio
     */
    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    /**
     * Sets the aspect ratio.
     *
     * @param aspectRatio the aspect ratio. See {@link AspectRatio}.
     */
    public void setAspectRatio(AspectRatio aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /**
     * Sets the strategy that is performing actual painting. Look what kind of configuration of new strategy is needed in
     * specific case.
     *
     * @param strategy contour strategy
     */
    public void setStrategy(ContourStrategy<Projector2D> strategy) {
        // Preprocessing runs immediately, so a null strategy throws NullPointerException here.
        // Levels already normalised through setContourLevels keep the old strategy's min and max.
        this.strategy = strategy;
        strategy.preprocesing((MatrixDataModel) this.model, zMapper);
    }

    public ContourStrategy<Projector2D> getStrategy() {
        return strategy;
    }

    public LegendEntry[] getLegendEntries() {
        return entries;
    }

    /**
     * Returns a copy of this ContourSeries's palette.
     *
     * @return the palette.
     *
     */
    public Color[] getPaletteCopy() {
        // Shallow copy: a new array holding the same Color objects.
        return color.clone();
    }

    private static final long serialVersionUID = -8630098300249143188L;
}
