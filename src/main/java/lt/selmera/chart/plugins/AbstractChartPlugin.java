package lt.selmera.chart.plugins;

import java.io.Serializable;

import lt.selmera.chart.android.stubs.java.awt.event.MouseEvent;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.Chart;
import lt.selmera.chart.engine.ChartPlugin;
import lt.selmera.chart.engine.NullViewContainer;
import lt.selmera.chart.engine.View;
import lt.selmera.chart.engine.ViewListener;
import lt.selmera.chart.view.ViewListenerAdapter;

/**
 * Abstract base class for chart plugins.
 * 
 * @param <ChartType> type of chart the plugin should be installed to.
 */
public abstract class AbstractChartPlugin<ChartType extends Chart<?>> implements ChartPlugin<ChartType>, Serializable {

	private static final long serialVersionUID = 2036864797540734571L;

	/**
	 * The chart the plugin is installed to.
	 */
	private ChartType chart;

	/**
	 * View activation listener, activates/deactivates the plugin when the chart is activated/deactivated.
	 */
	private final ViewListener viewActivationListener = new ViewListenerAdapter() {

		private static final long serialVersionUID = 111425881458877625L;

		/*
		 * (non-Javadoc)
		 * 
		 * @see lt.selmera.chart.engine.ViewListener#viewActivated(lt.selmera.chart.engine.View)
		 */
		@SuppressWarnings("unchecked")
		public void viewActivated(View v) {
			// The chart is set before activate() so getChart() is not null inside it.
			chart = (ChartType) v;
			activate();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see lt.selmera.chart.engine.ViewListener#viewDeactivated(lt.selmera.chart.engine.View)
		 */
		public void viewDeactivated(View v) {
			// Ensures deactivate() runs only once, and only after the plugin was activated.
			if ((chart != null)) {
				deactivate();
				chart = null;
			}
		}
	};

	/*
	 * (non-Javadoc)
	 * 
	 * @see lt.selmera.chart.engine.ChartPlugin#install(lt.selmera.chart.engine.Chart)
	 */
	public void install(ChartType chart) {
		// The listener is added first so that later view activation activates the plugin.
		// activate() runs now only if the chart already has a real container.
		chart.addViewListener(viewActivationListener);
		this.chart = chart;
		if (chart.container() != NullViewContainer.instance) {
			activate();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lt.selmera.chart.engine.ChartPlugin#uninstall(lt.selmera.chart.engine.Chart)
	 */
	public void uninstall(ChartType chart) {
		chart.removeViewListener(viewActivationListener);
		// Mirrors install: deactivate() runs only when activate() could have run.
		if (chart.container() != NullViewContainer.instance) {
			deactivate();
		}
		this.chart = null;
	}

	/**
	 * @deprecated Please use {@link #getChart()}.
	 * @return the chart
	 */
	@Deprecated
	protected ChartType chart() {
		return chart;
	}

	/**
	 * @return the chart
	 */
	protected ChartType getChart() {
		return chart;
	}

	/**
	 * @return true if the plugin is activated, and false if not
	 */
	public boolean isActivated() {
		// instanceof is also false for a null chart.
		return ((getChart() instanceof Chart<?>) && (chart.container() != NullViewContainer.instance));
	}

	public abstract void activate();

	public abstract void deactivate();

	public void adjustChart() {
	}

	public void paint(AbstractGraphics g) {
	}

	protected boolean hasMouseEvent(MouseEvent e, int buttonMask, int maskEx) {
		// True when every bit of buttonMask is set and every other bit of maskEx is clear. With
		// buttonMask 1 and maskEx 2, modifiers 1 give true and 3 give false.
		return (e.getModifiersEx() & (maskEx | buttonMask)) == buttonMask;
	}

}
