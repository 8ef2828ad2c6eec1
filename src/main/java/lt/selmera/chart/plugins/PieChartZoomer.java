/*
 * Pinch zoom shared by the chart's pies. activate registers the plugin as a multitouch listener of
 * the chart's container. multiTouchBegin records the finger distance and the first pie's zoom,
 * each multiTouchChange scales that zoom by the distance ratio and sets it on the pies, and
 * multiTouchEnd clears the start distance so later changes do nothing until the next begin.
 */
package lt.selmera.chart.plugins;

import lt.selmera.chart.MultiSeriesChartBase;
import lt.selmera.chart.chart2D.series.PieSeries;
import lt.selmera.chart.engine.ChartObject;
import lt.selmera.chart.engine.ViewContainer;
import lt.selmera.chart.events.MultitouchEvent;
import lt.selmera.chart.events.MultitouchListener;

/**
 * Pinch zoom of the pies of a chart: spreading the fingers to twice their starting distance
 * doubles the pie's zoom at the start of the pinch, within MIN_ZOOM..MAX_ZOOM.
 */
public class PieChartZoomer extends AbstractChartPlugin<MultiSeriesChartBase<?, ?>> implements MultitouchListener {

	private static final long serialVersionUID = -6941507345802981530L;

	public static final double MIN_ZOOM = 1;
	public static final double MAX_ZOOM = 4;

	private float startDistance;
	private double startZoom = 1;

	@Override
	public void activate() {
		getChart().getContainer().addMultitouchListener(this);
	}

	@Override
	public void deactivate() {
		ViewContainer container = getChart().getContainer();
		container.removeMultitouchListener(this);
	}

	public void multiTouchBegin(MultitouchEvent event) {
		// A begin already consumed elsewhere leaves the distance at 0, so this pinch is ignored.
		startDistance = event.isConsumed() ? 0 : event.getTouchMaxDistance();
		PieSeries pie = getPie();
		startZoom = pie != null ? pie.getZoom() : 1;
	}

	public void multiTouchChange(MultitouchEvent event) {
		PieSeries pie = getPie();
		// A zero start distance, after an end or a consumed begin, also keeps the ratio below from
		// dividing by zero.
		if (startDistance <= 0 || pie == null) {
			return;
		}
		event.consume();
		// For example, start zoom 1.5 and fingers moving from 100 to 300 apart give 4.5, clamped
		// to 4.
		double zoom = startZoom * event.getTouchMaxDistance() / startDistance;
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		// Every pie gets the same zoom, though the ratio started from the first pie's zoom.
		for (ChartObject o : getChart().getObjects()) {
			if (o instanceof PieSeries) {
				((PieSeries) o).setZoom(zoom);
			}
		}
	}

	public void multiTouchEnd(MultitouchEvent event) {
		startDistance = 0;
	}

	/**
	 * First PieSeries in the chart's object order, or null without a chart or pie.
	 */
	private PieSeries getPie() {
		if (getChart() == null) {
			return null;
		}
		for (ChartObject o : getChart().getObjects()) {
			if (o instanceof PieSeries) {
				return (PieSeries) o;
			}
		}
		return null;
	}
}
