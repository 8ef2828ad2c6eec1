/*
 * Holds a text label anchored at one 3D position, which is its only 3D point and, with z dropped,
 * its only 2D point. compute2DPolygon measures the string with the current font and builds the
 * rotated, offset four-corner box of the rendered text around that position. Hit testing is not
 * geometric: the bounds are an empty rectangle at the origin, and contains and intersects return
 * false.
 */
package lt.selmera.math.geom;

import java.util.ArrayList;
import java.util.List;

import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.android.stubs.java.awt.Font;
import lt.selmera.chart.android.stubs.java.awt.Graphics2D;
import lt.selmera.chart.android.stubs.java.awt.font.FontRenderContext;

public class Text3D implements Primitive3D, Primitive2D {

    private static final long serialVersionUID = 3421105570028228830L;
    private Color color;
    private Font font;
    private double rotation;
    private Point2D anchorPoint;
    /**
     * Stays -1 until setSelectionId is called.
     */
    private int selectionId = -1;

    public String text;
    public Point3D position;

    public Text3D(String text, Point3D position) {
        // The anchor starts at (0,0), while color and font stay null and rotation stays 0 until
        // set.
        anchorPoint = new Point2D(0.0, 0.0);
        this.text = text;
        this.position = position;
    }

    public List<Point3D> get3DPoints() {
        List<Point3D> result = new ArrayList<Point3D>();
        result.add(new Point3D(position.x, position.y, position.z));
        return result;
    }

    public double[] get3DPointsArray() {
        return new double[] { position.x, position.y, position.z };
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return color;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public Font getFont() {
        return font;
    }

    public List<Point2D> get2DPoints() {
        List<Point2D> result = new ArrayList<Point2D>();
        result.add(new Point2D(position.x, position.y));
        return result;
    }

    public Rectangle2D getBounds2D() {
        return new Rectangle2D(0, 0, 0, 0);
    }

    @Override
    public String toString() {
        // Object.toString output, then "=" and the label text.
        return super.toString() + "=" + text;
    }

    public double getRotation() {
        return rotation;
    }

    public void setRotation(double rotation) {
        this.rotation = rotation;
    }

    public Point2D getAnchorPoint() {
        return anchorPoint;
    }

    public void setAnchorPoint(Point2D anchorPoint) {
        this.anchorPoint = anchorPoint;
    }

    /**
     * setFont must be called first, because font is dereferenced here. Corners are relative to the
     * baseline origin: top at -ascent, bottom at +descent, and width truncated to int. With
     * rotation 0, position (10,20), no offset, width 30, ascent 8 and descent 2, the box is
     * (10,12),(40,12),(40,22),(10,22).
     */
    public Polygon2D compute2DPolygon(Graphics2D g2, double xOffset, double yOffset) {
        g2.setFont(font);
        FontRenderContext frc = g2.getFontRenderContext();
        int width = (int) font.getStringBounds(text, frc).getWidth();
        int ascent = font.getLineMetrics(text, frc).getAscent();
        int descent = font.getLineMetrics(text, frc).getDescent();
        Polygon2D poly = new Polygon2D();
        poly.addPoint(calculatePoint2D(0, -ascent, xOffset, yOffset));
        poly.addPoint(calculatePoint2D(width, -ascent, xOffset, yOffset));
        poly.addPoint(calculatePoint2D(width, descent, xOffset, yOffset));
        poly.addPoint(calculatePoint2D(0, descent, xOffset, yOffset));
        poly.close();
        return poly;

    }

    private Point2D calculatePoint2D(double x, double y, double xOffset, double yOffset) {
        // Rotates (x,y) by rotation radians about the origin, then shifts by the position and the
        // offset; z is ignored.
        double X = StrictMath.cos(rotation) * x - StrictMath.sin(rotation) * y + position.x + xOffset;
        double Y = x * StrictMath.sin(rotation) + y * StrictMath.cos(rotation) + position.y + yOffset;
        return new Point2D(X, Y);
    }

    public void setSelectionId(int id) {
        selectionId = id;
    }

    public int getSelectionId() {
        return selectionId;
    }

    public boolean contains(Point2D p) {
        return false;
    }

    public boolean contains(Rectangle2D r) {
        return false;
    }

    public boolean intersects(Rectangle2D r) {
        return false;
    }
}
