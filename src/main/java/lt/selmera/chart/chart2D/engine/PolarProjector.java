/*
 * Maps polar points to paint coordinates inside a square centered in the projection area. A
 * point's angle and radius become unit coordinates around (0.5, 0.5), are optionally rescaled
 * through a viewable area, then scaled into the square with y flipped and, by default, rounded to
 * whole units. setProjectionArea must be called before projecting. Rectangles are mapped corner by
 * corner into a closed polygon.
 */
package lt.selmera.chart.chart2D.engine;

import java.io.Serializable;

import lt.selmera.math.geom.GeneralPoint;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.PolarPoint;
import lt.selmera.math.geom.Polygon2D;
import lt.selmera.math.geom.Rectangle2D;

public class PolarProjector implements Projector2D, Serializable {
    private static final long serialVersionUID = 4770293820454441087L;

    private Rectangle2D area;

    private Rectangle2D viewableArea = null;

    private boolean rounding = true;

    public void setRoundingEnabled(boolean isRoundingEnabled) {
        this.rounding = isRoundingEnabled;
    }

    @Override
    public void setProjectionArea(Rectangle2D rect) {
        // Trims the longer side to the shorter one and centers the result: a 200 by 100 rectangle
        // gives dif 100, so the square is 100 by 100 and moved 50 right; a 100 by 200 one gives
        // dif -100, so the square is moved 50 down.
        double dif = (rect.width - rect.height);
        if (dif < 0) {
            area = new Rectangle2D(rect.x, rect.y - dif / 2, rect.width, rect.height + dif);
        } else {
            area = new Rectangle2D(rect.x + dif / 2, rect.y, rect.width - dif, rect.height);
        }
    }

    @Override
    public Rectangle2D getProjectionAreaReference() {
        // Returns the live rectangle, while getProjectionArea returns a copy.
        return area;
    }

    @Override
    public Rectangle2D getProjectionArea() {
        return area == null ? null : new Rectangle2D(area);
    }

    public GeneralPoint project(GeneralPoint s) {
        Point2D res = new Point2D();
        return project(s, res);
    }

    public GeneralPoint project(GeneralPoint source, GeneralPoint destination) {
        // The source must be a PolarPoint, or the cast throws ClassCastException.
        PolarPoint p = (PolarPoint) source;
        double r = p.getRadius();
        double angle = p.getAngle();
        // The sine goes to x and the cosine to y, with the angle in radians, so angle 0 points up
        // and larger angles turn clockwise; radius 0.5 reaches the square's edge.
        double x = StrictMath.sin(angle) * r + 0.5;
        double y = StrictMath.cos(angle) * r + 0.5;
        if (viewableArea != null) {
            // Maps the viewable window onto 0..1, zooming the projection to that window.
            x = (x - viewableArea.x) / viewableArea.width;
            y = (y - viewableArea.y) / viewableArea.height;
        }
        double dx = area.width * x + area.x;
        // Flips y so that larger unit y is higher on screen: angle 0 and radius 0.5 give y 1,
        // which lands at area.y, the top.
        double dy = area.height - area.height * y + area.y;
        if (rounding) {
            dx = Math.round(dx);
            dy = Math.round(dy);
        }
        destination.setX(dx);
        destination.setY(dy);
        return destination;
    }

    @Override
    public Object clone() {
        try {
            // Both rectangles are copied, so the clone shares none with the original.
            PolarProjector proj = (PolarProjector) super.clone();
            if (area != null) {
                proj.area = new Rectangle2D(area);
            }
            if (viewableArea != null) {
                proj.viewableArea = new Rectangle2D(viewableArea);
            }
            return proj;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    @Override
    public Point2D projectBack(Point2D p) {
        return null;
    }

    @Override
    public Point2D projectBack(Point2D source, Point2D destination) {
        return null;
    }

    @Override
    public Polygon2D project(Rectangle2D rect) {
        // The rectangle's x runs along the angle and its y along the radius, as in a PolarPoint.
        Polygon2D pol = new Polygon2D();
        Point2D p = new Point2D();
        pol.addPoint((Point2D) project(new PolarPoint(rect.x, rect.y), p));
        pol.addPoint((Point2D) project(new PolarPoint(rect.x, rect.y + rect.height), p));
        pol.addPoint((Point2D) project(new PolarPoint(rect.x + rect.width, rect.y + rect.height), p));
        pol.addPoint((Point2D) project(new PolarPoint(rect.x + rect.width, rect.y), p));
        pol.close();
        return pol;
    }

    @Override
    public void prepare() {
    }

    public void setViewableArea(Rectangle2D viewableArea) {
        // The rectangle is kept by reference, not copied.
        this.viewableArea = viewableArea;
    }

    public Rectangle2D getViewableArea() {
        return viewableArea;
    }
}
