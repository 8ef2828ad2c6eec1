package lt.selmera.chart.chart2D.series;

import lt.selmera.chart.models.AbstractStyles;
import lt.selmera.chart.models.ArrayDataModel;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.models.DataModel;
import lt.selmera.chart.models.MetaDataModel;
import lt.selmera.chart.style.Style;

/**
 * Per-point meta data of series: a value set in the meta data model wins; otherwise the value of
 * the data model's own column of that type is used, if an array model has one.
 */
public final class SeriesHelper {

	private SeriesHelper() {
	}

	public static Object getMetaData(MetaDataModel metaModel, DataModel model, DataColumnType type, int index) {
		if (metaModel != null) {
			Object value = metaModel.getData(type, index);
			if (value != null) {
				return value;
			}
		}
		ArrayDataModel array = model != null ? model.castToArray() : null;
		if (array != null && array.hasColumn(type)) {
			return array.getValueAt(type, index);
		}
		return null;
	}

	/**
	 * The style of point index: its STYLE meta data, or the series style when it has none.
	 */
	public static Style getChartObjectStyle(MetaDataModel metaModel, DataModel model, Style style, int index) {
		Object s = getMetaData(metaModel, model, DataColumnType.STYLE, index);
		return s instanceof AbstractStyles ? ((AbstractStyles) s).getStyle() : style;
	}

	/**
	 * The largest (max) or smallest number in the model's column, or null when it holds none.
	 */
	public static Double extreme(ArrayDataModel model, DataColumnType column, boolean max) {
		Double best = null;
		for (int i = 0; i < model.getPointCount(); i++) {
			Object v = model.getValueAt(column, i);
			if (v instanceof Number) {
				double d = ((Number) v).doubleValue();
				if (best == null || (max ? d > best : d < best)) {
					best = d;
				}
			}
		}
		return best;
	}
}
