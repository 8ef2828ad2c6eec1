/*
 * Draws a V-shaped mask on a 2D line chart at a data point the user presses on. init supplies the
 * axis mappers, series and sigma. A press inside the chart finds the series point nearest the
 * cursor in projected space. If it lies within the pick tolerance and has a predecessor, the
 * plugin records the picked key and value and a reference key up to maxKeySpan points earlier.
 * paint draws the mask from those values, scaled by sigma and clipped to the projection area.
 */
package lt.selmera.chart.plugins;

import lt.selmera.chart.android.stubs.java.awt.AlphaComposite;
import lt.selmera.chart.android.stubs.java.awt.BasicStroke;
import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.android.stubs.java.awt.Composite;
import lt.selmera.chart.android.stubs.java.awt.Point;
import lt.selmera.chart.android.stubs.java.awt.Stroke;
import lt.selmera.chart.android.stubs.java.awt.event.MouseEvent;
import lt.selmera.chart.android.stubs.java.awt.event.MouseListener;
import lt.selmera.chart.android.stubs.java.awt.event.MouseMotionListener;
import lt.selmera.chart.chart2D.Chart2D;
import lt.selmera.chart.chart2D.engine.Projector2D;
import lt.selmera.chart.chart2D.series.LineSeries;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.models.ChartDataModel;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.style.Style;
import lt.selmera.math.geom.Ellipse2D;
import lt.selmera.math.geom.Line2D;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Rectangle2D;

public class VMaskPlugin
        extends AbstractChartPlugin<Chart2D>
        implements MouseMotionListener, MouseListener {

    private static final long serialVersionUID = 1753050171963335443L;

    /**
     * Holds the mask's color, stroke and composite, set in the constructor and through the
     * setters.
     */
    private Style style = new Style();

    /**
     * Upper bound on how many points back the reference key lies; also the divisor that scales the
     * arm width.
     */
    private int maxKeySpan = 10;

    /**
     * Set by init; until then presses and paint do nothing, since the mappers and series are still
     * null.
     */
    private boolean initialized;

    private AxisMapper mapperX, mapperY;

    private LineSeries xySeries;

    /**
     * Value-axis unit for the mask: the picked point gets plus or minus 3 sigma, the reference end
     * more.
     */
    private double sigma;

    private boolean highlightPickedPoint = true;

    private double highlightRadius = 2;

    /**
     * Largest projected distance from the press at which a point is still picked.
     */
    private double tolerance = 3;

    public VMaskPlugin() {
        style.setForeground(Color.RED);
        style.setStroke(new BasicStroke(1.0F, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND));
        style.setComposite(AlphaComposite.getInstance(3, 1.0F));
    }

    public void init(AxisMapper mapperX, AxisMapper mapperY,
            LineSeries sData, double sigma) {

        this.initialized = true;
        this.mapperX = mapperX;
        this.mapperY = mapperY;
        this.xySeries = sData;
        this.sigma = sigma;
    }

    public void setSigma(double sigma) {
        this.sigma = sigma;
    }

    public void setPickTolerance(double pickTolerance) {
        this.tolerance = pickTolerance;
    }

    public void setHighlightPickedPoint(boolean highlightPickedPoint) {
        this.highlightPickedPoint = highlightPickedPoint;
    }

    public void setHighlightRadius(double highlightRadius) {
        this.highlightRadius = highlightRadius;
    }

    public void setForeground(Color c) {
        style.setForeground(c);
    }

    public void setStroke(Stroke s) {
        style.setStroke(s);
    }

    public void setComposite(Composite c) {
        style.setComposite(c);
    }

    // -------------------------------------------------------------
    // --------------------- Internal -----------------------

    private Object maskReferenceKey;

    private Object maskAtKey;

    private double maskAtValue;

    private boolean showMask;

    /**
     * Points between the picked point and the reference key, from 1 to maxKeySpan.
     */
    private int keySpan;

    public void mousePressed(MouseEvent e) {
        if (!initialized) {
            return;
        }

        Point p = e.getPoint();
        Point2D point = new Point2D(p.x, p.y);

        // A press outside the chart hides a visible mask, repainting only when something changes.
        if (!getChart().getBounds().contains(point)) {
            if (showMask) {
                showMask = false;
                getChart().repaint();
            }
            return;
        }

        Projector2D projector = getChart().getProjector();
        ChartDataModel dm = (ChartDataModel) xySeries.getDataModel();

        Point2D p1 = new Point2D();
        int size = dm.getPointCount();
        // Starts at infinity, so an empty series keeps it there and no mask is shown.
        double min = Double.POSITIVE_INFINITY;
        int keyRefIndex = 0;

        for (int i = 0; i < size; i++) {
            // Each point is mapped and projected into the mouse point's space so distances compare
            // on screen.
            p1.set(
                    mapperX.map(dm.getValueAt(DataColumnType.KEY, i)),
                    mapperY.map(dm.getValueAt(DataColumnType.VALUE, i))
                    );
            projector.project(p1, p1);

            double tmpd = point.x - p1.x;
            double tmpd1 = point.y - p1.y;
            tmpd = Math.sqrt((tmpd * tmpd) + (tmpd1 * tmpd1));

            // Strict comparison keeps the first of equally near points.
            if (tmpd < min) {
                min = tmpd;
                keyRefIndex = i;
            }
        }

        showMask = false;

        // Index 0 is excluded because it has no earlier point for the reference key. A hit at
        // index 4 gives keySpan 4 and reference index 0; a hit at index 25 gives keySpan 10 and
        // reference index 15.
        if (min <= tolerance && keyRefIndex > 0) {
            showMask = true;
            keySpan = Math.min(maxKeySpan, keyRefIndex);
            maskReferenceKey = dm.getValueAt(DataColumnType.KEY, keyRefIndex - keySpan);
            maskAtKey = dm.getValueAt(DataColumnType.KEY, keyRefIndex);
            // The value column must hold Double objects here, or the cast fails.
            maskAtValue = ((Double) dm.getValueAt(DataColumnType.VALUE, keyRefIndex)).doubleValue();
        }

        getChart().repaint();
    }

    /**
     * Dragging hides the mask without repainting, so it vanishes at the next repaint.
     */
    public void mouseDragged(MouseEvent e) {
        showMask = false;
    }

    public void mouseMoved(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void activate() {
        getChart().getContainer().addMouseListener(this);
        getChart().getContainer().addMouseMotionListener(this);
    }

    public void deactivate() {
        getChart().getContainer().removeMouseListener(this);
        getChart().getContainer().removeMouseMotionListener(this);
    }

    public void paint(AbstractGraphics g) {
        if (!initialized) {
            return;
        }

        if (showMask) {
            Projector2D projector = getChart().getProjector();
            Rectangle2D ca = g.getClipBounds();
            Rectangle2D drawArea = projector.getProjectionAreaReference();

            // The clip is narrowed to the projection area and restored at the end so the mask
            // stays off the axes.
            g.setClip(ca.createIntersection(drawArea));

            g.setColor(style.getForeground());
            g.setStroke(style.getStroke());
            g.setComposite(style.getComposite());

            // The bar spans the value plus or minus 3 sigma. The arms open to plus or minus
            // (keySpan/maxKeySpan·2+3) sigma at the reference key, so a span of 10 gives 5 sigma
            // and a span of 5 gives 4 sigma.
            double dy = 3.0 * sigma;
            double dkey = (((double) keySpan / (double) maxKeySpan) * 2.0 + 3) * sigma;

            Point2D p = new Point2D(
                    mapperX.map(maskAtKey), mapperY.map(maskAtValue));

            Point2D p1 = new Point2D(
                    mapperX.map(maskAtKey), mapperY.map(maskAtValue - dy));

            Point2D p2 = new Point2D(
                    mapperX.map(maskAtKey), mapperY.map(maskAtValue + dy));

            Point2D p3 = new Point2D(
                    mapperX.map(maskReferenceKey), mapperY.map(maskAtValue - dkey));

            Point2D p4 = new Point2D(
                    mapperX.map(maskReferenceKey), mapperY.map(maskAtValue + dkey));

            projector.project(p, p);
            projector.project(p1, p1);
            projector.project(p2, p2);
            projector.project(p3, p3);
            projector.project(p4, p4);

            // The circle is snapped to whole pixels around the point; with radius 2 and p.x 10.3
            // the left edge is (int)8.8 = 8 and the size (int)4.5 = 4.
            if (highlightPickedPoint) {
                g.fill(new Ellipse2D(
                        (int) (p.x - highlightRadius + 0.5),
                        (int) (p.y - highlightRadius + 0.5),
                        (int) (highlightRadius * 2 + 0.5),
                        (int) (highlightRadius * 2 + 0.5)
                    )
                );
            }

            // The bar joins the two ends at the picked key, and each arm joins one end to the
            // matching end at the reference key.
            g.draw(new Line2D(p1, p2));
            g.draw(new Line2D(p3, p1));
            g.draw(new Line2D(p4, p2));
            g.setClip(ca);
        }
    }
}
