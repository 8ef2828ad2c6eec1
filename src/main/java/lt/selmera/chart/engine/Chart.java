package lt.selmera.chart.engine;

import java.util.Locale;

/**
 * A view that projects chart objects through a projector of type P and can take plugins.
 */
public interface Chart<P extends Projector> extends View, ChartEntity {

	P projector();

	/**
	 * @deprecated use {@link #getContainer()}
	 */
	@Deprecated
	ViewContainer container();

	double getX();

	double getY();

	double getWidth();

	double getHeight();

	void addPlugin(ChartPlugin<?> plugin);

	void removePlugin(ChartPlugin<?> plugin);

	LegendEntry[] createLegendEntries();

	/**
	 * Has effect only on a chart where draft mode is enabled.
	 */
	void setDraftMode(boolean enable);

	boolean isDraftMode();

	void setLocale(Locale locale);

	Locale getLocale();
}
