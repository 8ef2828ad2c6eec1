package lt.selmera.math.geom;

import java.util.List;

/**
 * A flat shape that can list its outline points.
 */
public interface Primitive2D extends Primitive {

  List<Point2D> get2DPoints();
}
