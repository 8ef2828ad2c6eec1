/*
 * Keeps a chart's objects in a list ordered by sort position, attaching each one to the chart and
 * adding its style as a child as it arrives, and detaching objects on removal, reset, deactivation
 * or disposal. Layout runs each object's own layout, then groups bar series by group key and gives
 * each base bar, and every stacked bar above it, one shared slot. Painting walks the list in order
 * and draws the visible objects that are attached, clipping them to the projection area. The list
 * stays null until objects are set or added.
 */
package lt.selmera.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import lt.selmera.chart.chart2D.series.LineSeries;
import lt.selmera.chart.engine.AbstractChartObject;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.AbstractMarkerSeries;
import lt.selmera.chart.engine.ChartObject;
import lt.selmera.chart.engine.ChartSeries;
import lt.selmera.chart.engine.LegendEntry;
import lt.selmera.chart.engine.NullViewContainer;
import lt.selmera.chart.engine.Projector;
import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.models.DataModel;
import lt.selmera.chart.models.StackedDataModel;
import lt.selmera.chart.spc.SPCLinesExceedStrategy;
import lt.selmera.chart.style.tags.AbstractPaintTags;

/**
 * Implements logic for adding and removing chart objects.
 */
public abstract class MultiSeriesChartBase<PaintTags extends AbstractPaintTags, GeneralProjector extends Projector>
extends AbstractChart<PaintTags, GeneralProjector> {

	private static final long serialVersionUID = -4643447451789563307L;

	/**
	 * Sorts by ascending sort position. Collections.sort is stable, so objects with equal
	 * positions keep the order they were given in.
	 */
	private static Comparator<ChartObject> objectComparator = new Comparator<ChartObject>() {
		@Override
		public int compare(ChartObject o1, ChartObject o2) {
			return o1.getSortPosition() - o2.getSortPosition();
		}
	};

	@Override
	public LegendEntry[] createLegendEntries() {
		// Hidden line series, and line series whose style "strategy" object is an
		// SPCLinesExceedStrategy, add no entries. Every other series adds its entries whether or
		// not it is visible.
		List<LegendEntry> legend = new ArrayList<LegendEntry>(objects == null ? 0 : objects.size());
		final int size = objects == null ? 0 : objects.size();
		for (int i = 0; i < size; i++) {
			ChartObject obj = objects.get(i);
			if (obj instanceof ChartSeries) {
				if(obj instanceof LineSeries){
					LineSeries lineSeries = ((LineSeries)objects.get(i));
					if(lineSeries != null && lineSeries.isVisible() &&
							(lineSeries == null || lineSeries.getStyle() == null || lineSeries.getStyle().getObject("strategy") == null || 
							!(lineSeries.getStyle().getObject("strategy") instanceof SPCLinesExceedStrategy))){
						LegendEntry[] entries = ((ChartSeries) obj).createLegendEntries();
						if (entries != null)
							Collections.addAll(legend, entries);
					}
				} else {
					LegendEntry[] entries = ((ChartSeries) obj).createLegendEntries();
					if (entries != null)
						Collections.addAll(legend, entries);
				}
			}
		}
		LegendEntry[] legendArray = new LegendEntry[legend.size()];
		return legend.toArray(legendArray);
	}

	private List<ChartObject> objects = null;

	private boolean _dirty = true;

	/**
	 * Replaces the whole collection. reset detaches the previous objects, null entries are dropped
	 * and the rest are sorted before being attached. A null array throws NullPointerException.
	 */
	public void setObjects(ChartObject[] objects) {
		reset();
		this.objects = new ArrayList<ChartObject>(objects.length);
		for (int i = 0; i < objects.length; i++) {
			ChartObject object = objects[i];
			if (object != null)
				this.objects.add(object);
		}
		Collections.sort(this.objects, objectComparator);
		int size = this.objects.size();
		for (int i = 0; i < size; i++) {
			ChartObject obj = this.objects.get(i);
			obj.setChart(this);
			style.addChild(obj.getStyle());
		}
		invalidate();
	}

	/**
	 * Inserts before the first object with a strictly greater sort position, so an object goes
	 * after existing ones of equal position. For example, with positions [1, 3, 3] a new object at
	 * 3 lands at index 3. The method returns without change when an equal object is met before the
	 * insertion point.
	 */
	public void addObject(ChartObject object) {
		if (objects != null) {
			int i;
			for (i = 0; i < objects.size(); i++) {
				ChartObject obj = objects.get(i);
				if (obj.equals(object))
					return;
				if (object.getSortPosition() < obj.getSortPosition())
					break;
			}
			objects.add(i, object);
		}
		else {
			objects = new ArrayList<ChartObject>();
			objects.add(object);
		}
		object.setChart(this);
		style.addChild(object.getStyle());
		invalidate();
	}

	/**
	 * Removes the object from collection.
	 * @param object
	 */
	public void removeObject(ChartObject object) {
		// A null argument only invalidates. A non-null object is detached even when it was not in
		// the list.
		if (object != null){
			if (objects != null)
				objects.remove(object);
			object.setChart(null);
		}
		invalidate();
	}

	/**
	 * The new object takes the old one's index without re-sorting. It is attached only when the
	 * chart has a real container, not NullViewContainer.instance.
	 */
	public void replaceObject(ChartObject oldObj, ChartObject newObj) {
		int i = objects == null ? -1 : objects.indexOf(oldObj);
		if (i < 0) {
			return;
		}
		objects.set(i, newObj);
		style.addChild(newObj.getStyle());
		oldObj.setChart(null);
		if (this.getContainer() != NullViewContainer.instance)
			newObj.setChart(this);
		invalidate();
	}
	
	/**
	 * Swaps two objects in collection list.
	 * @param o1
	 * @param o2
	 */
	public void shiftObjects(ChartObject o1, ChartObject o2){
		// Swaps list positions without re-sorting, so drawing order follows the swap even when it
		// disagrees with sort position.
		if (objects == null)
			return;
		int i1 = objects.indexOf(o1);
		int i2 = objects.indexOf(o2);
		if(i1 < 0 || i2 < 0)
			return;
		Collections.swap(objects, i1, i2);
		this.invalidate();
	}

	/**
	 * Returns a fresh array, which is empty when no objects were ever set or added.
	 */
	public ChartObject[] getObjects() {
		if (objects == null)
			return new ChartObject[0];
		ChartObject[] _os = new ChartObject[objects.size()];
		return objects.toArray(_os);
	}

	/**
	 * Leaves the list null, so the next addObject starts a new list.
	 */
	public void reset() {
		if (objects != null) {
			int size = objects.size();
			for (int i = 0; i < size; i++) {
				objects.get(i).setChart(null);
			}
			objects.clear();
		}
		objects = null;
	}

	@Override
	public void deactivate() {
		super.deactivate();
		if (objects != null) {
			int size = objects.size();
			for (int i = 0; i < size; i++) {
				ChartObject obj = objects.get(i);
				obj.setChart(null);
			}
		}
	}

	@Override
	public void activate() {
		super.activate();
		if (objects != null) {
			int size = objects.size();
			for (int i = 0; i < size; i++) {
				ChartObject obj = objects.get(i);
				obj.setChart(this);
			}
		}
	}

	@Override
	protected void layout(AbstractGraphics g) {
		super.layout(g);
		layoutObjects(g);
	}

	/**
	 * Each object lays out on its own graphics copy, disposed right after, so changes one object
	 * makes to the graphics do not carry into the next. Bar slots are assigned only after every
	 * object's own layout has run.
	 */
	protected void layoutObjects(AbstractGraphics g) {
		if (objects == null)
			return;
		int size = objects.size();
		for (int i = 0; i < size; i++) {
			ChartObject obj = objects.get(i);
			AbstractGraphics g2 = g.create();
			obj.layout(g2);
			g2.dispose();
		}
		layoutBars();
	}

	@Override
	protected void paintChart(AbstractGraphics g) {
		if (objects == null)
			return;
		int size = objects.size();
		for (int i = 0; i < size; i++) {
			ChartObject obj = objects.get(i);
			AbstractGraphics g2 = g.create();
			// Objects that are not AbstractChartObject, or that have been detached, are skipped.
			// Style listeners are suspended while the object draws and resumed afterwards.
			if(obj instanceof AbstractChartObject && obj.getChart() != null) {
				AbstractChartObject object = (AbstractChartObject)obj;
				object.style.suspendListeners();
				// Objects at sort position 5 draw without the projection-area clip.
				if (object.getSortPosition() != 5)
					g2.clip(projector().getProjectionAreaReference());
				if (object.isVisible())
					object.draw(g2);
				// For marker series at sort position 4, markers are drawn after the series body on
				// the same clipped graphics.
				if (object.getSortPosition() == 4 && object.isVisible() && (object instanceof AbstractMarkerSeries)){
					((AbstractMarkerSeries)object).drawMarkers(g2);
				}
				object.style.resumeListeners();
			}
			g2.dispose();
		}
	}

	@Override
	public void dispose() {
		this.deactivate();
		if (objects != null) {
			int size = objects.size();
			for (int i = 0; i < size; i++)
				objects.get(i).dispose();
			objects.clear();
		}
		objects = null;
		super.dispose();
		_dirty = false;
	}

	@Override
	protected void finalize() throws Throwable {
		if (_dirty)
			dispose();
		super.finalize();
	}

	/**
	 * Bars are keyed by getGroupKey. A series whose StackedDataModel has a non-null bottom model
	 * goes to stackedBarGroups; every other bar, including the bottom of a stack, goes to
	 * baseBarGroups.
	 */
	private void collectStackedBars(
			Hashtable<AxisMapper, ArrayList<AbstractBarSeries>> baseBarGroups,
			Hashtable<AxisMapper, ArrayList<AbstractBarSeries>> stackedBarGroups) {
		int size = objects.size();
		for (int i = 0; i < size; i++) {
			ChartObject object = objects.get(i);
			if (object instanceof AbstractBarSeries) {
				AbstractBarSeries barSeries = ((AbstractBarSeries) object);
				DataModel currentModel = barSeries.getDataModel();
				AxisMapper yMapper = barSeries.getGroupKey();
				Hashtable<AxisMapper, ArrayList<AbstractBarSeries>> barGroups =
						baseBarGroups;
				if (currentModel instanceof StackedDataModel) {
					if(((StackedDataModel) currentModel).getBottomModel() != null)
						barGroups = stackedBarGroups;
				}
				ArrayList<AbstractBarSeries> groupList = barGroups.get(yMapper);
				if (groupList == null) {
					ArrayList<AbstractBarSeries> s = new ArrayList<AbstractBarSeries>();
					s.add(barSeries);
					barGroups.put(yMapper, s);
				}
				else {
					groupList.add(barSeries);
				}
			}
		}
	}

	private static int getSameMapperCount(List<AbstractBarSeries> list, AbstractBarSeries series) {
		int res = 0;
		int size = list.size();
		for (int i = 0; i < size; i++) {
			AbstractBarSeries series2 = list.get(i);
			if (series2.getXMapper() == series.getXMapper()
					&& series2.getYMapper() == series.getYMapper())
				res++;
		}
		return res;
	}

	private static int getSameMapperIndex(List<AbstractBarSeries> list, AbstractBarSeries series) {
		int res = 0;
		int size = list.size();
		for (int i = 0; i < size; i++) {
			AbstractBarSeries series2 = list.get(i);
			if (series2 == series)
				break;
			else if (series2.getXMapper() == series.getXMapper()
					&& series2.getYMapper() == series.getYMapper())
				res++;
		}
		return res;
	}

	/**
	 * Each base bar gets layout(size, i), where size is the number of base bars in the group. The
	 * code then walks up the chain of top models and gives each stacked series whose model matches
	 * the same slot. For example, with base bars A and B where B's top model is used by series S,
	 * the calls are A.layout(2,0), B.layout(2,1) and S.layout(2,1).
	 */
	private void layoutMapperBars(List<AbstractBarSeries> barSeriesList,
			List<AbstractBarSeries> stackedBarSeriesList) {
		int size = barSeriesList.size();
		for (int i = 0; i < size; i++) {
			AbstractBarSeries barSeries2 = barSeriesList.get(i);
			barSeries2.layout(size, i);
			DataModel model = barSeries2.getDataModel();
			if (model instanceof StackedDataModel) {
				model = ((StackedDataModel) model).getTopModel();
				while (model != null && stackedBarSeriesList != null) {
					int size2 = stackedBarSeriesList.size();
					for (int k = 0; k < size2; k++) {
						AbstractBarSeries nextSeries = stackedBarSeriesList.get(k);
						if (nextSeries.getDataModel().equals(model)) {
							nextSeries.layout(size, i);
							// Removing the match means each stacked series is laid out once. The
							// list belongs to the hashtable that layoutBars creates, so this
							// removal does not change the chart's objects.
							stackedBarSeriesList.remove(k);
							break;
						}
					}
					if(model instanceof StackedDataModel)
						model = ((StackedDataModel) model).getTopModel();
					else
						model = null;
				}
			}
		}
	}

	/**
	 * Stacked groups whose key has no base group are never laid out. The Hashtable order is
	 * unspecified, but each group is laid out on its own.
	 */
	private void layoutBars() {
		Hashtable<AxisMapper, ArrayList<AbstractBarSeries>> baseBarGroups = new Hashtable<AxisMapper, ArrayList<AbstractBarSeries>>();
		Hashtable<AxisMapper, ArrayList<AbstractBarSeries>> stackedBarGroups  = new Hashtable<AxisMapper, ArrayList<AbstractBarSeries>>();
		collectStackedBars(baseBarGroups, stackedBarGroups);
		Enumeration<AxisMapper> e = baseBarGroups.keys();
		while (e.hasMoreElements()) {
			AxisMapper yMapper = e.nextElement();
			layoutMapperBars(baseBarGroups.get(yMapper), stackedBarGroups.get(yMapper));
		}
	}

	/**
	 * Searches for the first object, which matches given class type.
	 * @param type the class to match
	 * @return the first matching object, or null
	 */
	@Deprecated
	public ChartObject findObject(Class<?> type) {
		// Matches the exact runtime class only, so subclasses of type are not found.
		int size = objects == null ? 0 : objects.size();
		for (int i = 0; i < size; i++) {
			ChartObject obj = objects.get(i);
			if (type.equals(obj.getClass()))
				return obj;
		}
		return null;
	}

	@Override
	public List<ChartObject> getContainingObjects() {
		return objects;
	}

}
