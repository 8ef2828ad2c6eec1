/*
 * Draws a legend sample for vector series: a horizontal line across the middle of the given box,
 * ending in an arrow head at the right when the style holds a VectorStrategy under the "strategy"
 * key. The two barb points of the head come from calculateArrowPosition, which turns the line's
 * direction by plus and minus the strategy's arrow angle. calculatePolygon then joins the barbs
 * with the tip and a notch point into the shape that is filled and outlined. All painting uses the
 * style passed to the constructor, not the one given to draw.
 */
package lt.selmera.chart.legend.symbols;

import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.chart2D.series.VectorStrategy;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.LegendSymbol;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.style.tags.SeriesPaintTags;
import lt.selmera.chart.util.ShapePainter;
import lt.selmera.math.geom.Line2D;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Polygon2D;
import lt.selmera.math.geom.Rectangle2D;

public class LegendVectorSymbol extends LegendSymbol {
    private static final long serialVersionUID = 6271068233294021780L;
    /**
     * Distance from the tip back to each barb point, in drawing units.
     */
    private int arrowHeadLength = 10;
    private Style style;

    public LegendVectorSymbol(Style style) {
        this.style = style;
    }

    /**
     * @see lt.selmera.chart.engine.LegendSymbol#draw(AbstractGraphics, Style,
     *      Rectangle2D, PaintMode)
     */
    @Override
    public void draw(AbstractGraphics g, Style style, Rectangle2D size,
                     PaintMode mode) {
        // Nothing is drawn without a foreground color. The graphics color is saved first and
        // restored at the end so that later painting keeps its own color.
        if (this.style.getForeground() != null) {
            Color store = g.getColor();
            g.setColor(this.style.getForeground());
            double endX = size.x + size.width;
            double endY = size.y + size.height / 2d;
            Line2D line = new Line2D(size.x, size.y + size.height / 2,
                    endX, endY);
            ShapePainter.paintOutline(g, SeriesPaintTags.DEFAULT, line, this.style);

            Object strObj = this.style.getObject("strategy");
            if (strObj != null && strObj instanceof VectorStrategy) {
                VectorStrategy strategy = (VectorStrategy) strObj;
                double angle = strategy.getArrowAngle();
                double innerPosition = strategy.getInnerArrowHeadPosition();
                Point2D point1 = calculateArrowPosition(size.x, size.y + size.height / 2,
                        endX, endY, angle);
                Point2D point2 = calculateArrowPosition(size.x, size.y + size.height / 2,
                        endX, endY, -angle);
                Polygon2D arrowHeadPolygon = calculatePolygon(endX, endY, point1, point2, innerPosition);
                ShapePainter.paintFill(g, SeriesPaintTags.DEFAULT, mode,
                        arrowHeadPolygon, this.style);
                ShapePainter.paintOutline(g, SeriesPaintTags.DEFAULT,
                        arrowHeadPolygon, this.style);
            }
            g.setColor(store);
        }
    }

    @Override
    public int getPreferredHeight(AbstractGraphics g) {
        // Integer arithmetic: a font height of 15 gives 45 / 4 = 11.
        return g.getFontMetrics().getHeight() * 3 / 4;
    }

    @Override
    public int getPreferredWidth(AbstractGraphics g) {
        return 15;
    }

    /**
     * Steps arrowHeadLength back from the end point along the line's unit direction, turned by
     * angle degrees. For a rightward line and angle 30 this gives x2 - 8.66, y2 - 5, and angle -30
     * gives y2 + 5, the mirrored barb. A zero-length line divides 0 by 0 and yields NaN
     * coordinates.
     */
    private Point2D calculateArrowPosition(double x1, double y1, double x2, double y2, double angle) {
        Point2D ret = new Point2D();
        double vx = x2 - x1, vy = y2 - y1;
        double length = Math.sqrt(StrictMath.pow(vx, 2) + StrictMath.pow(vy, 2));

        ret.x = x2 - arrowHeadLength * (StrictMath.cos(Math.toRadians(angle)) * vx / length - StrictMath.sin(Math.toRadians(angle)) * vy / length);
        ret.y = y2 - arrowHeadLength * (StrictMath.sin(Math.toRadians(angle)) * vx / length + StrictMath.cos(Math.toRadians(angle)) * vy / length);
        return ret;
    }

    /**
     * Orders the points barb, tip, barb, then the notch point. The notch slides from the tip
     * (innerPos 0) to the midpoint between the barbs (innerPos 1), so 0.5 gives a head notched
     * halfway.
     */
    private Polygon2D calculatePolygon(double x, double y, Point2D a, Point2D b, double innerPos) {
        double centerX = (a.x + b.x) / 2;
        double centerY = (a.y + b.y) / 2;
        Polygon2D polygon = new Polygon2D();
        polygon.addPoint(a.x, a.y);
        polygon.addPoint(x, y);
        polygon.addPoint(b.x, b.y);
        polygon.addPoint(centerX * innerPos + x * (1 - innerPos), centerY * innerPos + y * (1 - innerPos));
        polygon.close();

        return polygon;
    }
}
