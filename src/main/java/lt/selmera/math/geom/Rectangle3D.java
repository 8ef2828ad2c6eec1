/*
 * Represents an axis-aligned rectangle in 3D space by two opposite corners, (x,y,z) and
 * (x2,y2,z2), and reuses the inherited 2D fields for the x/y origin and extent. get3DPoints and
 * get3DPointsArray trace the same closed outline, one as Point3D objects and one as a flat x,y,z
 * array. Both pick the in-between corners by testing which coordinate pair is equal, in the fixed
 * order z, y, x. A selection id is kept for the Primitive3D contract.
 */
package lt.selmera.math.geom;

import java.util.ArrayList;
import java.util.List;

import lt.selmera.chart.util.DoubleComparator;

public class Rectangle3D extends Rectangle2D implements Primitive3D {

    private static final long serialVersionUID = 2572814098080488554L;
    /**
     * Stays -1 until setSelectionId is called.
     */
    private int selectionId = -1;
    /**
     * Far-corner coordinates. The point methods read these, not the inherited width and height,
     * which the constructors derive from x2 and y2 only once.
     */
    public double z;
    public double z2;
    public double x2;
    public double y2;

    public Rectangle3D(double x, double y, double z, double x2, double y2, double z2) {
        // Width and height are plain differences, so x2 < x gives a negative width; no reordering
        // is done.
        super(x, y, x2 - x, y2 - y);
        this.z = z;
        this.z2 = z2;
        this.x2 = x2;
        this.y2 = y2;
    }

    public Rectangle3D(Point3D topLeft, Point3D botomRight) {
        super(topLeft.x, topLeft.y, botomRight.x - topLeft.x, botomRight.y - topLeft.y);
        this.z = topLeft.z;
        this.z2 = botomRight.z;
        this.x2 = botomRight.x;
        this.y2 = botomRight.y;
    }

    /**
     * The outline is closed by repeating the first corner. For (0,0,0)-(2,1,0), z == z2, so the
     * list is (0,0,0),(2,0,0),(2,1,0),(0,1,0),(0,0,0). If no coordinate pair matches, only the
     * start, the far corner and the start again are returned.
     */
    @Override
    public List<Point3D> get3DPoints() {
        List<Point3D> result = new ArrayList<Point3D>();
        result.add(new Point3D(x, y, z));
        // The z test runs first, so a rectangle that is flat in two axes is treated as lying in a
        // z plane.
        if (DoubleComparator.equals(z, z2)) {
            result.add(new Point3D(x2, y, z));
        } else if (DoubleComparator.equals(y, y2)) {
            result.add(new Point3D(x2, y, z));
        } else if (DoubleComparator.equals(x, x2)) {
            result.add(new Point3D(x, y, z2));
        }
        result.add(new Point3D(x2, y2, z2));
        if (DoubleComparator.equals(z, z2)) {
            result.add(new Point3D(x, y2, z2));
        } else if (DoubleComparator.equals(y, y2)) {
            result.add(new Point3D(x, y2, z2));
        } else if (DoubleComparator.equals(x, x2)) {
            result.add(new Point3D(x, y2, z));
        }
        result.add(new Point3D(x, y, z));
        return result;
    }

    /**
     * Mirrors get3DPoints as x,y,z triples: 15 doubles when a plane is found, otherwise 9.
     */
    @Override
    public double[] get3DPointsArray() {
        boolean p2Z = false, p2Y = false, p2X = false;
        if (DoubleComparator.equals(z, z2)) {
            p2Z = true;
        } else if (DoubleComparator.equals(y, y2)) {
            p2Y = true;
        } else if (DoubleComparator.equals(x, x2)) {
            p2X = true;
        }
        
        // Uses the same tests as above, so the p4 flags always equal the p2 flags, and one corner
        // is added on each side of the far corner.
        boolean p4Z = false, p4Y = false, p4X = false;
        if (DoubleComparator.equals(z, z2)) {
            p4Z = true;
        } else if (DoubleComparator.equals(y, y2)) {
            p4Y = true;
        } else if (DoubleComparator.equals(x, x2)) {
            p4X = true;
        }
        
        // For a planar rectangle: (3 + 1 + 1) * 3 = 15.
        double[] result = new double[(3 + ((p2Z || p2Y || p2X) ? 1 : 0) + ((p4Z || p4Y || p4X) ? 1 : 0)) * 3];
        result[0 + 0] = x;
        result[0 + 1] = y;
        result[0 + 2] = z;
        // Advances by 3 after each point written, so the closing corner fills the last triple.
        int offset = 3;
        if (p2Z) {
            result[offset + 0] = x2;
            result[offset + 1] = y;
            result[offset + 2] = z;
            offset += 3;
        } else if (p2Y) {
            result[offset + 0] = x2;
            result[offset + 1] = y;
            result[offset + 2] = z;
            offset += 3;
        } else if (p2X) {
            result[offset + 0] = x;
            result[offset + 1] = y;
            result[offset + 2] = z2;
            offset += 3;
        }
        result[offset + 0] = x2;
        result[offset + 1] = y2;
        result[offset + 2] = z2;
        offset += 3;
        if (p4Z) {
            result[offset + 0] = x;
            result[offset + 1] = y2;
            result[offset + 2] = z2;
            offset += 3;
        } else if (p4Y) {
            result[offset + 0] = x;
            result[offset + 1] = y2;
            result[offset + 2] = z2;
            offset += 3;
        } else if (p4X) {
            result[offset + 0] = x;
            result[offset + 1] = y2;
            result[offset + 2] = z;
            offset += 3;
        }
        result[offset + 0] = x;
        result[offset + 1] = y;
        result[offset + 2] = z;
        return result;
    }

    @Override
    public void setSelectionId(int id) {
        selectionId = id;
    }

    @Override
    public int getSelectionId() {
        return selectionId;
    }
}
