/*
 * Checks Matrix4x4 on single points: the basic rotations and the Y flip, the rule that
 * mulInplace(a, m) applies a after whatever m already did, and the rule that inverse() undoes a
 * composite. A second test drives SimpleProjector3D, calling prepare() after each angle change
 * before projecting, and projects one point back.
 */
package lt.selmera.chart.chart3D.engine.vecmath;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import lt.selmera.chart.chart3D.engine.SimpleProjector3D;
import lt.selmera.math.geom.Point3D;
import lt.selmera.math.geom.Rectangle2D;

/** Transformations compose in the order they are applied and invert back. */
public class Matrix4x4Test {

    private static void assertPoint(double x, double y, double z, Point3D p) {
        assertEquals(x, p.x, 1e-9);
        assertEquals(y, p.y, 1e-9);
        assertEquals(z, p.z, 1e-9);
    }

    private static Point3D apply(Matrix4x4 m, double x, double y, double z) {
        Point3D p = new Point3D(x, y, z);
        Matrix4x4.mulInplace(m, p);
        return p;
    }

    @Test
    public void rotationsAndTranslationsComposeInOrderAndInvert() {
        assertPoint(0, 1, 0, apply(Matrix4x4.rotationAboutZ(Math.PI / 2), 1, 0, 0));
        assertPoint(0, 0, 1, apply(Matrix4x4.rotationAboutX(Math.PI / 2), 0, 1, 0));
        // A quarter turn about Z takes +x to +y, about X takes +y to +z, and about Y takes +x to
        // -z.
        assertPoint(0, 0, -1, apply(Matrix4x4.rotationAboutY(Math.PI / 2), 1, 0, 0));
        assertPoint(-2, 3, 4, apply(Matrix4x4.flipAboutY(), 2, 3, 4));

        // translate by (1, 0, 0), then rotate a quarter turn about Z
        Matrix4x4 m = Matrix4x4.translationMatrix(new Point3D(1, 0, 0));
        Matrix4x4.mulInplace(Matrix4x4.rotationAboutZ(Math.PI / 2), m);
        // Worked example: translating (1,0,0) gives (2,0,0), and the quarter turn then gives
        // (0,2,0).
        assertPoint(0, 2, 0, apply(m, 1, 0, 0));
        // the other order: rotate first, then translate
        Matrix4x4 n = Matrix4x4.rotationAboutZ(Math.PI / 2);
        Matrix4x4.mulInplace(Matrix4x4.translationMatrix(new Point3D(1, 0, 0)), n);
        // Worked example: rotating (1,0,0) gives (0,1,0), and the translation then gives (1,1,0).
        assertPoint(1, 1, 0, apply(n, 1, 0, 0));

        // A scale is added after the translation and rotation, so the inverse has to undo all
        // three.
        Matrix4x4.mulInplace(Matrix4x4.scaleMatrix(new Point3D(2, 3, 4)), m);
        Matrix4x4 inverse = m.inverse();
        Point3D p = apply(m, 0.3, -1.7, 5);
        Matrix4x4.mulInplace(inverse, p);
        assertPoint(0.3, -1.7, 5, p);
        Matrix4x4.mulInplace(inverse, m);                   // inverse times matrix is the unit matrix
        for (int r = 0; r < 4; r++)
            for (int c = 0; c < 4; c++)
                assertEquals(r == c ? 1 : 0, m.get()[r][c], 1e-9);
    }

    @Test
    public void projectorCentresTheCubeAndProjectsBack() {
        SimpleProjector3D projector = new SimpleProjector3D();
        projector.setProjectionArea(new Rectangle2D(0, 0, 800, 600));
        projector.setRotationAngle(Math.PI / 6);
        projector.setElevationAngle(Math.PI / 8);
        projector.prepare();

        // With these angles, the unit cube's centre lands at the centre of the 800 by 600 area.
        Point3D centre = (Point3D) projector.project(new Point3D(0.5, 0.5, 0.5));
        assertEquals(400, centre.x, 1e-9);
        assertEquals(300, centre.y, 1e-9);
        // without rotation, the top of the cube's front lies above its centre (screen y grows down):
        // 0.75 * 600 = 450 units a side, so half a side is 225 pixels
        projector.setRotationAngle(0);
        projector.setElevationAngle(0);
        projector.prepare();
        Point3D top = (Point3D) projector.project(new Point3D(0.5, 1, 0.5));
        assertEquals(400, top.x, 1e-9);
        assertEquals(300 - 225, top.y, 1e-9);

        projector.setRotationAngle(Math.PI / 6);
        projector.prepare();
        Point3D corner = (Point3D) projector.project(new Point3D(1, 0, 0.25));
        // projectBack recovers the original cube coordinates of the projected corner.
        assertPoint(1, 0, 0.25, projector.projectBack(corner));
    }
}
