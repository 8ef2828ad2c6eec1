package lt.selmera.math.geom;

import java.io.Serializable;

/**
 * Root type of every shape that the graphics layer draws, fills, clips with and hit-tests.
 * Containment and intersection are tested in the x/y plane only.
 */
public interface Primitive extends Serializable {

  boolean contains(Point2D p);

  boolean contains(Rectangle2D r);

  Rectangle2D getBounds2D();

  boolean intersects(Rectangle2D r);
}
