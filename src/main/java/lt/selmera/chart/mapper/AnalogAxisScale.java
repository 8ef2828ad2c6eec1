package lt.selmera.chart.mapper;

/**
 * Scale of a continuous axis, whose sub-scale divides each step into subscaleTickCount parts.
 */
public abstract class AnalogAxisScale implements AxisScale {

	private static final long serialVersionUID = -1408226574432541915L;

	protected int subscaleTickCount = 5;

	public void setSubscaleTickCount(int count) {
		this.subscaleTickCount = count;
	}
}
