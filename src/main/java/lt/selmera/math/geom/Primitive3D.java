package lt.selmera.math.geom;

import java.util.List;

/**
 * A shape with depth that the 3D engine renders from its flat x, y, z array. The selection id
 * ties the rendered pixels back to the chart object that drew them.
 */
public interface Primitive3D extends Primitive {

  List<Point3D> get3DPoints();

  double[] get3DPointsArray();

  void setSelectionId(int id);

  int getSelectionId();
}
