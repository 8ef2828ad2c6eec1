/*
 * Checks the edge rules of Rectangle2D and Polygon2D that hit-testing relies on. The left and top
 * edges count as inside a rectangle, the right and bottom edges do not. A disjoint intersection
 * comes back with negative size, and polygon containment follows the even-odd rule.
 */
package lt.selmera.math.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The hit-testing and clipping rules that drawing and touch handling rest on. */
public class GeometryTest {

    @Test
    public void rectangleContainsIntersectsAndUnites() {
        // Spans x 10 to 110 and y 20 to 70.
        Rectangle2D r = new Rectangle2D(10, 20, 100, 50);
        assertTrue(r.contains(new Point2D(10, 20)));          // left/top edge inside
        assertFalse(r.contains(new Point2D(110, 40)));        // right edge outside
        assertFalse(r.contains(new Point2D(50, 70)));         // bottom edge outside
        assertTrue(r.contains(new Rectangle2D(10, 20, 100, 50)));
        // A zero-width rectangle is not contained even though it lies inside r.
        assertFalse(r.contains(new Rectangle2D(50, 30, 0, 10)));   // empty

        assertTrue(r.intersects(new Rectangle2D(100, 60, 50, 50)));
        assertFalse(r.intersects(new Rectangle2D(110, 20, 10, 10)));  // touching only
        // The overlap is x 100 to 110 and y 60 to 70.
        assertEquals(new Rectangle2D(100, 60, 10, 10), r.createIntersection(new Rectangle2D(100, 60, 50, 50)));
        // Disjoint rectangles still give a rectangle, but its width is min(110, 205) - max(10,
        // 200) = -90.
        assertTrue(r.createIntersection(new Rectangle2D(200, 200, 5, 5)).getWidth() < 0);

        assertTrue(r.intersectsLine(0, 0, 200, 100));
        // The segment along y = 0 passes above the top edge at y = 20.
        assertFalse(r.intersectsLine(0, 0, 200, 0));

        r.add(new Point2D(0, 100));
        // Adding the point stretches the bottom from 70 to 100: x 0 to 110, y 20 to 100.
        assertEquals(new Rectangle2D(0, 20, 110, 80), r);
        r.add(new Rectangle2D(-5, 0, 10, 10));
        // Adding the rectangle stretches it left to -5 and up to 0: width 110 + 5 = 115, height
        // 100.
        assertEquals(new Rectangle2D(-5, 0, 115, 100), r);
    }

    @Test
    public void polygonContainsByEvenOddRule() {
        // A "U": the notch between the arms is outside.
        Polygon2D u = new Polygon2D(new double[] { 0, 30, 30, 20, 20, 10, 10, 0 },
                new double[] { 0, 0, 30, 30, 10, 10, 30, 30 }, 8);
        assertTrue(u.contains(new Point2D(5, 25)));
        assertTrue(u.contains(new Point2D(15, 5)));
        // (15, 20) lies in the notch, x 10 to 20 above y 10.
        assertFalse(u.contains(new Point2D(15, 20)));
        assertFalse(u.contains(new Point2D(40, 5)));
        assertEquals(new Rectangle2D(0, 0, 30, 30), u.getBounds2D());
        // The small rectangle lies wholly inside the notch, so it touches neither arm.
        assertFalse(u.intersects(new Rectangle2D(12, 15, 2, 2)));
        assertTrue(u.intersects(new Rectangle2D(25, 25, 10, 10)));
    }
}
