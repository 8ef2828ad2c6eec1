package lt.selmera.chart.engine;

import java.util.Properties;

/**
 * Something on a chart that can be picked and described, such as a series or one of its points.
 */
public interface ChartEntity {

	/**
	 * The entity this one belongs to, or null.
	 */
	ChartEntity getParentEntity();

	String getDescription();

	String getShortDescription();

	/**
	 * Puts the entity's properties into props.
	 */
	void fillEntitySheet(Properties props);
}
