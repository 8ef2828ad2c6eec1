/*
 * A 3D chart that draws its objects through a Projector3D and a lazily created Engine3D.
 * paintChart attaches the engine to Graphics3D output and brackets the base painting with
 * startScene and endScene. It turns on the engine's selection buffer only when a real hot-spot or
 * chart-object map is present, and findObjectUnder relies on that engine. layout first sizes bars
 * and lines for countable X and Z axes, setting the projector's axis scaling. Only after that does
 * it set the projection area and call prepare. deactivate drops the engine, so the next paint
 * builds a new one.
 */
package lt.selmera.chart.chart3D;

import lt.selmera.chart.MultiSeriesChartBase;
import lt.selmera.chart.chart3D.axis.Axis3D;
import lt.selmera.chart.chart3D.engine.Projector3D;
import lt.selmera.chart.chart3D.engine.SimpleProjector3D;
import lt.selmera.chart.chart3D.engine.core.Engine3D;
import lt.selmera.chart.chart3D.series.Bar3DSeries;
import lt.selmera.chart.chart3D.series.Line3DSeries;
import lt.selmera.chart.chart3D.series.Line3DStrategy;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.ChartObject;
import lt.selmera.chart.engine.Graphics3D;
import lt.selmera.chart.engine.GraphicsManager;
import lt.selmera.chart.engine.NullChartObjectsMap;
import lt.selmera.chart.engine.NullHotSpotMap;
import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.mapper.CountableAxisMapper;
import lt.selmera.chart.style.tags.ChartPaintTags;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Rectangle2D;

public class Chart3D extends MultiSeriesChartBase<ChartPaintTags, Projector3D> {

    private static final long serialVersionUID = 7625946996094796694L;

    protected Axis3D axisX, axisY, axisZ;
    private Engine3D engine;
    /**
     * Lower limit for spacings and axis scaling in layoutBars, which keeps a scale from becoming
     * zero or too small.
     */
    private double tolerance = 0.025;
    /**
     * Its scale is passed to the engine when looking up the object under a point.
     */
    private AntiAliasing antiAliasing = AntiAliasing.None;

    private double scaleLevel = 1;
    private boolean smoothLines = false, smoothFonts = false;
    protected Projector3D projector;

    /**
     * Tags the style as "chart3D" before any axes or series are added.
     */
    public Chart3D(final Projector3D projector) {
        super();
        style.setTag("chart3D");
        this.projector = projector;
    }

    public Chart3D() {
        this(new SimpleProjector3D());
    }

    /**
     * @deprecated <code>getProjector()</code> should be used instead
     */
    @Deprecated
    @Override
    public Projector3D projector() {
        return getProjector();
    }

    public Projector3D getProjector() {
        return projector;
    }

    /**
     * The axes are stored for layoutBars and are also added as chart objects, so they are drawn
     * with the rest.
     */
    public void setAxis(Axis3D axisX, Axis3D axisY, Axis3D axisZ) {
        this.axisX = axisX;
        this.axisY = axisY;
        this.axisZ = axisZ;
        addObject(axisX);
        addObject(this.axisY);
        addObject(this.axisZ);
    }

    @Override
    protected void paintChart(final AbstractGraphics graphics) {
        // With no objects there is nothing to paint, so the scene is never started.
        if (this.getObjects() == null) return;

        if (graphics instanceof Graphics3D) {
            Graphics3D g = (Graphics3D) graphics;
            g.setBounds(getBounds());

            if (engine == null)
                engine = new Engine3D();

            // A map that is absent or of the Null type cannot take selections. The engine's
            // selection buffer is switched on only when at least one real map is present.
            boolean hasHotSpotMap = getContainer().getHotSpotMap() != null &&
                    !(getContainer().getHotSpotMap() instanceof NullHotSpotMap);
            boolean hasChartObjectsMap = getContainer().getChartObjectsMap() != null &&
                    !(getContainer().getChartObjectsMap() instanceof NullChartObjectsMap);
            engine.setSelectionBufferEnabled(hasHotSpotMap || hasChartObjectsMap);

            g.setEngine(engine);
        }
        graphics.startScene(this);
        super.paintChart(graphics);
        graphics.endScene(this);
    }

    /**
     * Only axes with a countable mapper are used; if neither X nor Z has one, nothing changes.
     * Each group gets 1 divided by the larger label count, or 1 when there are no labels. Example
     * for X: 4 X labels and 2 Z labels give a group width of 0.25. A bar spacing of 0.8 becomes
     * 0.2, and with a group spacing of 0.1 the scaling is 0.2*4 + 4*0.25*0.1 = 0.9.
     */
    private void layoutBars() {
        ChartObject[] objects = getObjects();
        Projector3D projector = getProjector();
        CountableAxisMapper xAxis = null;
        AxisMapper xMapper = null;
        CountableAxisMapper zAxis = null;
        AxisMapper zMapper = null;

        if (axisX == null && axisZ == null) return;
        if (axisX != null && axisX.getMapper() instanceof CountableAxisMapper) {
            xAxis = (CountableAxisMapper) axisX.getMapper();
            xMapper = axisX.getMapper();
        }
        if (axisZ != null && axisZ.getMapper() instanceof CountableAxisMapper) {
            zAxis = (CountableAxisMapper) axisZ.getMapper();
            zMapper = axisZ.getMapper();
        }
        if (xAxis == null && zAxis == null) return;

        int labelCount = xAxis != null ? xAxis.getLabelCount() : 0;
        int zLabelCount = zAxis != null ? zAxis.getLabelCount() : 0;

        int totalLabelCount = labelCount > 0 ? labelCount : 0;
        totalLabelCount = totalLabelCount < zLabelCount ? zLabelCount : totalLabelCount;
        double groupWidth = 1. / (totalLabelCount > 0 ? totalLabelCount : 1);

        if (xAxis != null) {
            double barSpacing = Bar3DSeries.getBarSpacing(xMapper), groupSpacing = Bar3DSeries.getSeriesSpacing(xMapper);
            barSpacing *= groupWidth;
            double tolerance = this.tolerance;
            // Group spacing and the final scaling are each raised to at least tolerance.
            groupSpacing = groupSpacing < tolerance ? tolerance : groupSpacing;
            double scaling = barSpacing * labelCount + labelCount * groupWidth * groupSpacing;
            scaling = scaling < tolerance ? tolerance : scaling;
            projector.setChartXScaling(scaling);

            for (ChartObject obj : objects) {
                if (obj instanceof Bar3DSeries)
                    ((Bar3DSeries) obj).setBarWidthInternal(barSpacing);
            }
        }
        // Unlike the X pass, the bar spacing is raised to tolerance before it is scaled by the
        // group width.
        if (zAxis != null) {
            double barSpacing = Bar3DSeries.getBarSpacing(zMapper), groupSpacing = Bar3DSeries.getSeriesSpacing(zMapper);
            double tolerance = this.tolerance;
            barSpacing = barSpacing < tolerance ? tolerance : barSpacing;
            barSpacing *= groupWidth;
            groupSpacing = groupSpacing < tolerance ? tolerance : groupSpacing;
            double scaling = barSpacing * zLabelCount + zLabelCount * groupWidth * groupSpacing;
            scaling = scaling < tolerance ? tolerance : scaling;
            projector.setChartZScaling(scaling);

            // The Z scale is read after the new Z scaling is set. Dividing by it gives line widths
            // that match the bar depth, for lines drawn with a Line3DStrategy.
            double zScale = projector.getChartScaleZ();
            double lineWidth = barSpacing / zScale;

            for (ChartObject obj : objects) {
                if (obj instanceof Bar3DSeries)
                    ((Bar3DSeries) obj).setBarDepthInternal(barSpacing);
                if (obj instanceof Line3DSeries) {
                    Line3DSeries series = (Line3DSeries) obj;
                    if (series.getStrategy() instanceof Line3DStrategy)
                        series.getStrategy().setLineWidth(lineWidth);
                }
            }
        }
    }

    @Override
    public void addObject(final ChartObject object) {
        super.addObject(object);
    }

    @Override
    public void removeObject(final ChartObject object) {
        super.removeObject(object);
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    /**
     * layoutBars must run first, because it sets the axis scaling that prepare works from.
     */
    @Override
    protected void layout(final AbstractGraphics graphics) {
        Rectangle2D bounds = getBounds();
        layoutBars();
        getProjector().setProjectionArea(bounds);
        getProjector().prepare();
    }

    @Override
    public GraphicsManager.GraphicsType getGraphicsType() {
        return GraphicsManager.GraphicsType.GRAPHICS3D;
    }

    public AntiAliasing getAntiAliasing() {
        return antiAliasing;
    }

    public void setAntiAliasing(AntiAliasing antiAliasing) {
        this.antiAliasing = antiAliasing;
    }

    public double getScaleLevel() {
        return scaleLevel;
    }

    public void setScaleLevel(final double scaleLevel) {
        this.scaleLevel = scaleLevel;
    }

    public boolean isSmoothLines() {
        return smoothLines;
    }

    public void setSmoothLines(final boolean smoothLines) {
        this.smoothLines = smoothLines;
    }

    public boolean isSmoothFonts() {
        return smoothFonts;
    }

    public void setSmoothFonts(final boolean smoothFonts) {
        this.smoothFonts = smoothFonts;
    }

    /**
     * Find object under coordinates provided and return its ID.
     *
     * @param point Point coordinates.
     * @return Object ID found under given coordinates or -1 if no object is found.
     */
    public int findObjectUnder(Point2D point){
        Engine3D engine = this.engine;
        if (engine != null)
            return engine.findObjectUnder(point, antiAliasing.getScale());

        return -1;
    }

    @Override
    public void deactivate() {
        engine = null;
        super.deactivate();
    }

}
