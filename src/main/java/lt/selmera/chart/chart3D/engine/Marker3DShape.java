package lt.selmera.chart.chart3D.engine;

/**
 * A 3D shape that marks a data point, built to fill the bounds its marker gives it.
 */
public abstract class Marker3DShape extends Shape3D<Projector3D> {

	private static final long serialVersionUID = 1570129412722862394L;
}
