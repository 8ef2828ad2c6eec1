package lt.selmera.chart.engine;

import lt.selmera.chart.AbstractView;
import lt.selmera.chart.android.stubs.java.awt.Graphics2D;
import lt.selmera.chart.android.stubs.lt.monarch.chart.engine.JavaGraphics;

/**
 * Wraps a Graphics2D in the kind of AbstractGraphics a view draws with.
 */
public class GraphicsManager {

	public enum GraphicsType {
		/** Plain 2D drawing, {@link JavaGraphics}. */
		JAVA,
		/** Scene collection for 3D charts, {@link Graphics3D}. */
		GRAPHICS3D
	}

	private static final GraphicsManager instance = new GraphicsManager();

	public static GraphicsManager getInstance() {
		return instance;
	}

	/**
	 * A new graphics over g of the type the view asks for; views that are no AbstractView, and a
	 * null view, get JAVA.
	 */
	public AbstractGraphics getGraphics(Graphics2D g, View view) {
		GraphicsType type = view instanceof AbstractView ? ((AbstractView<?>) view).getGraphicsType() : GraphicsType.JAVA;
		if (type == GraphicsType.GRAPHICS3D) {
			return new Graphics3D(g);
		}
		return new JavaGraphics(g);
	}
}
