/*
 * Shows a coordinate label for the point on a 3D line series under the mouse. On a mouse move, a
 * JChartPanel reports the entity under the cursor. When that is the watched series, the screen
 * point is projected back, the series strategy returns the matching line point, and that point is
 * stored before a repaint. paint draws the label, built from the point's values mapped back
 * through the axes and formatted by locale and precision, at the projected point and kept inside
 * the projection area. Moving off the series or releasing a button clears the point.
 */
package lt.selmera.chart.plugins;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.android.stubs.java.awt.Dimension;
import lt.selmera.chart.android.stubs.java.awt.Font;
import lt.selmera.chart.android.stubs.java.awt.FontMetrics;
import lt.selmera.chart.android.stubs.java.awt.Point;
import lt.selmera.chart.android.stubs.java.awt.event.MouseEvent;
import lt.selmera.chart.android.stubs.java.awt.event.MouseListener;
import lt.selmera.chart.android.stubs.java.awt.event.MouseMotionListener;
import lt.selmera.chart.chart3D.Chart3D;
import lt.selmera.chart.chart3D.axis.Axis3D;
import lt.selmera.chart.chart3D.engine.Projector3D;
import lt.selmera.chart.chart3D.series.Line3DSeries;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.swing.JChartPanel;
import lt.selmera.chart.text.TextPainter;
import lt.selmera.math.geom.Point3D;
import lt.selmera.math.geom.Rectangle2D;

public class Value3DPainter
        extends AbstractChartPlugin<Chart3D>
        implements MouseMotionListener, MouseListener {

    private static final long serialVersionUID = -8239080517947508460L;

    /**
     * Picked line point in mapped axis coordinates, or null when no label is shown.
     */
    private Point3D point;

    /**
     * Fraction digits kept for numeric values; 0 rounds to whole numbers.
     */
    private int numbersPrecision = 2;

    private TextPainter labelPainter = new TextPainter();

    private Line3DSeries lineSeries;

    private AxisMapper xMapper, yMapper, zMapper;

    private Color labelColor;

    private Font labelFont;

    /**
     * Null means the chart's locale, fetched and kept on first formatting.
     */
    private Locale locale;

    public Value3DPainter(Line3DSeries series, Axis3D xAxis, Axis3D yAxis, Axis3D zAxis) {
        // Defaults to black labels, the chart's font, two decimals and the chart's locale.
        this(series, xAxis, yAxis, zAxis, Color.BLACK, null, 2, null);
    }

    public Value3DPainter(Line3DSeries series, Axis3D xAxis, Axis3D yAxis, Axis3D zAxis, Color labelColor, Font labelFont,
            int numbersPrecision, Locale locale) {
        this.lineSeries = series;
        this.xMapper = xAxis.getMapper();
        this.yMapper = yAxis.getMapper();
        this.zMapper = zAxis.getMapper();
        this.labelColor = labelColor;
        this.labelFont = labelFont;
        this.numbersPrecision = numbersPrecision;
        this.locale = locale;
    }

    // ----------------------------------------------------------------------------
    //
    // MouseMotionListener INTERFACE
    //
    // ----------------------------------------------------------------------------
    @Override
    public void activate() {
        getChart().getContainer().addMouseMotionListener(this);
        getChart().getContainer().addMouseListener(this);
    }

    @Override
    public void deactivate() {
        getChart().getContainer().removeMouseMotionListener(this);
        getChart().getContainer().removeMouseListener(this);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        updateLinePoint(e);
        // The event is marked consumed once handled.
        e.consume();
    }

    private void updateLinePoint(MouseEvent e) {
        // Only JChartPanel containers can report the entity under the mouse, so other containers
        // never show a label.
        if (getChart().getContainer() instanceof JChartPanel) {
            if (((JChartPanel) getChart().getContainer()).getToolTipEntity(e) == lineSeries) {
                Point p = e.getPoint();
                // The mouse point is projected back with depth 0, and the line point is looked up
                // from the resulting x and z.
                Point3D p3 = getChart().getProjector().projectBack(new Point3D(p.x, p.y, 0));
                point = lineSeries.getStrategy().getLinePoint(p3.x, p3.z);
                getChart().getContainer().getComponent().repaint();
            } else if (point != null) {
                point = null;
                getChart().getContainer().getComponent().repaint();
            }
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {

    }

    @Override
    public void mousePressed(MouseEvent e) {

    }

    @Override
    public void mouseReleased(MouseEvent e) {

        // A button release removes a shown label and consumes the event; with no label the event
        // is left alone.
        if (point != null) {
            point = null;
            if (getChart() != null) {
                getChart().repaint();
            }
            e.consume();
        }

    }

    // ----------------------------------------------------------------------------
    //
    // Plugin INTERFACE
    //
    // ----------------------------------------------------------------------------
    @Override
    public void paint(AbstractGraphics g) {
        // A local copy keeps a mouse handler that nulls the field mid-paint from breaking the
        // draw.
        Point3D p = point;
        if (p != null) {
            drawLabel(g, p);
        }
    }

    // ----------------------------------------------------------------------------
    //
    // Drawing pick label
    //
    // ----------------------------------------------------------------------------
    protected String assemblePointText(Object x, Object y, Object z) {
        // The three formatted values in parentheses; protected so a subclass can change the
        // layout.
        return "(" + getValue(x) + ", " + getValue(y) + ", " + getValue(z) + ")";
    }

    private void drawLabel(AbstractGraphics g, Point3D p3) {
        // Points outside the unit cube on any axis get no label.
        if (!(p3.x < 0 || p3.x > 1 || p3.y < 0 || p3.y > 1 || p3.z < 0 || p3.z > 1)) {
            Projector3D projector = getChart().getProjector();
            // A null label font falls back to the chart style's font.
            Font font = labelFont == null ? getChart().getStyle().getFont() : labelFont;
            g.setFont(font);
            FontMetrics fm = g.getFontMetrics();
            Rectangle2D drawArea = projector.getProjectionAreaReference();
            // Clipping to the projection area keeps the label off the axes and margins.
            g.clip(drawArea);
            labelPainter.setText(assemblePointText(
                    xMapper.mapBack(p3.x),
                    yMapper.mapBack(p3.y),
                    zMapper.mapBack(p3.z))
            );
            Dimension d = labelPainter.getMinimumSize(fm);

            Point3D p = new Point3D(p3.x, p3.y, p3.z);
            projector.project(p, p);
            // The label is centred on the projected point, shifted by the area's origin, with the
            // descent added to y.
            double x = p.x - (d.getWidth() * 0.5) + drawArea.x;
            double y = p.y - (d.getHeight() * 0.5) + fm.getDescent() + drawArea.y;

            // The right edge is checked before the left, so a label wider than the area ends flush
            // left; with area x 0 and width 100, a label 30 wide at p.x 95 starts at 80, then
            // moves to 70.
            if (d.getWidth() + x > drawArea.x + drawArea.width) {
                x = drawArea.x + drawArea.width - d.getWidth();
            }

            if (x < drawArea.x) {
                x = drawArea.x;
            }

            // Top is checked before bottom, so a label taller than the area is pinned to the
            // bottom.
            if (y - fm.getDescent() < drawArea.y) {
                y = drawArea.y;
            }

            if (d.getHeight() + y - fm.getDescent() > drawArea.y + drawArea.height) {
                y = drawArea.y + drawArea.height - d.getHeight();
            }

            // Draw label
            g.setColor(labelColor);
            labelPainter.paint(g, new Rectangle2D(x, y));
        }
    }

    // ----------------------------------------------------------------------------
    //
    // BEAN PROPERTIES
    //
    // ----------------------------------------------------------------------------
    public Color getLabelColor() {
        return labelColor;
    }

    public void setLabelColor(Color labelColor) {
        this.labelColor = labelColor;
    }

    public Font getLabelFont() {
        return labelFont;
    }

    public void setLabelFont(Font labelFont) {
        this.labelFont = labelFont;
    }

    public int getNumbersPrecision() {
        return numbersPrecision;
    }

    public void setNumbersPrecision(int numbersPrecision) {
        this.numbersPrecision = numbersPrecision;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Numbers are rounded, then formatted with at least numbersPrecision fraction digits. Dates
     * get a short date with medium time, and anything else its toString, so values must not be
     * null.
     */
    protected String getValue(Object o) {
        if (locale == null) {
            locale = getChart().getLocale();
        }

        if (o instanceof Number) {
            NumberFormat nf = NumberFormat.getNumberInstance(locale);
            // Taking the larger of the format's default and numbersPrecision never cuts digits the
            // rounding kept.
            nf.setMaximumFractionDigits(Math.max(nf.getMaximumFractionDigits(), numbersPrecision));
            return nf.format(round(((Number) o).doubleValue()));
        } else if (o instanceof Date) {
            return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, locale).format((Date) o);
        } else {
            return o.toString();
        }
    }

    /**
     * Scales by 10 to the precision, rounds half up and scales back; with precision 2, 3.14159
     * becomes 314.159, then 314, then 3.14.
     */
    protected double round(double value) {
        if (numbersPrecision == 0) {
            return (int) Math.round(value);
        } else {
            return ((int) Math.round(value * StrictMath.pow(10, numbersPrecision))) / StrictMath.pow(10, numbersPrecision);
        }
    }
}
