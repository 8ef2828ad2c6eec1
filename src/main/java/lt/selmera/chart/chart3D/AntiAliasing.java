package lt.selmera.chart.chart3D;

/**
 * Supersampling used by the 3D engine: the scene is rendered and picked at getScale() times the
 * screen resolution.
 */
public enum AntiAliasing {
	None(1);

	private final double scale;

	AntiAliasing(double scale) {
		this.scale = scale;
	}

	public double getScale() {
		return scale;
	}
}
