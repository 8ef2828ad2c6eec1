package lt.selmera.chart.chart2D.series;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;

import lt.selmera.chart.AbstractChartSeries;
import lt.selmera.chart.IndexedChartElementEntity;
import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.android.stubs.java.awt.Font;
import lt.selmera.chart.android.stubs.java.awt.FontMetrics;
import lt.selmera.chart.chart2D.engine.Projector2D;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.ChartObjectsMap;
import lt.selmera.chart.engine.HotSpotMap;
import lt.selmera.chart.engine.LegendEntry;
import lt.selmera.chart.engine.NullHotSpotMap;
import lt.selmera.chart.legend.symbols.LegendBoxSymbol;
import lt.selmera.chart.models.ArrayDataModel;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.models.MetaDataModel;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.enums.PieLabelAlignment;
import lt.selmera.chart.style.enums.PieLegendFormat;
import lt.selmera.chart.style.tags.SeriesPaintTags;
import lt.selmera.chart.util.ShapePainter;
import lt.selmera.math.geom.PieSlice2D;
import lt.selmera.math.geom.Rectangle2D;

/**
 * A pie: one slice per point with a positive VALUE, its angle the point's share of the total,
 * laid counter-clockwise from twelve o'clock in model order, in the point's STYLE meta data (or
 * the series style). The pie is centred in the projection area with a radius of 45% of its
 * shorter side, times the zoom. Labels and legend entries are made with String.format from the
 * point's value, its percentage of the total and its KEY as text (arguments 1, 2 and 3), and are
 * drawn in the point style's font and text colour. Each slice is a hot spot of its point.
 */
public class PieSeries extends AbstractChartSeries<SeriesPaintTags, Projector2D> {

	private static final long serialVersionUID = -3411275612879283145L;

	protected final ArrayDataModel model;
	protected PieLabelsLayouters labelLayouter = PieLabelsLayouters.LABELS_INSIDE;
	protected PieLabelAlignment labelAlignment = PieLabelAlignment.HORIZONTAL;
	protected String labelFormatPattern = "%3$s";
	protected PieLegendFormat legendFormat;
	protected String legendFormatPattern = "%3$s";
	protected double zoom = 1;

	public PieSeries(ArrayDataModel model, MetaDataModel metaModel) {
		super(model, metaModel);
		this.model = model;
		style.setTag("pie");
		// Slices without a style of their own take the series colour.
		if (style.getBackground() == null) {
			style.setBackground(getSeriesColor());
		}
	}

	public void setLabelLayouter(PieLabelsLayouters labelLayouter) {
		this.labelLayouter = labelLayouter;
	}

	public void setLabelAlignment(PieLabelAlignment labelAlignment) {
		this.labelAlignment = labelAlignment;
	}

	public void setLabelFormatPattern(String pattern) {
		this.labelFormatPattern = pattern;
	}

	/**
	 * With CUSTOM_LABELS the legend texts follow the legend format pattern; otherwise they are the
	 * KEY texts.
	 */
	public void setLegendFormat(PieLegendFormat legendFormat) {
		this.legendFormat = legendFormat;
	}

	public void setLegendFormatPattern(String pattern) {
		this.legendFormatPattern = pattern;
	}

	public double getZoom() {
		return zoom;
	}

	/**
	 * Scales the radius; 1 is the normal size.
	 */
	public void setZoom(double zoom) {
		this.zoom = zoom;
		repaint();
	}

	private double getTotal() {
		double total = 0;
		for (int i = 0; i < model.getPointCount(); i++) {
			total += getValue(i);
		}
		return total;
	}

	/**
	 * The point's VALUE as a number; missing, non-numeric and negative values count as 0.
	 */
	private double getValue(int i) {
		Object v = model.getValueAt(DataColumnType.VALUE, i);
		return v instanceof Number ? Math.max(0, ((Number) v).doubleValue()) : 0;
	}

	private String format(String pattern, int i, double total) {
		Object key = model.getValueAt(DataColumnType.KEY, i);
		String text = key != null ? key.toString() : "";
		if (pattern == null) {
			return text;
		}
		try {
			return String.format(Locale.US, pattern, model.getValueAt(DataColumnType.VALUE, i), getValue(i) / total * 100.0, text);
		} catch (IllegalFormatException e) {
			return text;
		}
	}

	@Override
	public void draw(AbstractGraphics g) {
		super.draw(g);
		double total = getTotal();
		if (total <= 0) {
			return;
		}
		Rectangle2D area = getProjector().getProjectionAreaReference();
		double cx = area.x + area.width / 2;
		double cy = area.y + area.height / 2;
		double radius = Math.min(Math.abs(area.width), Math.abs(area.height)) * 0.45 * zoom;
		HotSpotMap hotSpots = getChart().container().getHotSpotMap();
		ChartObjectsMap objectsMap = getChart().container().getChartObjectsMap();

		List<double[]> labelAngles = new ArrayList<double[]>();
		double start = 90;
		for (int i = 0; i < model.getPointCount(); i++) {
			double value = getValue(i);
			if (value <= 0) {
				continue;
			}
			double extent = 360.0 * value / total;
			PieSlice2D slice = new PieSlice2D(cx, cy, radius, start, extent);
			slice.close();
			Style s = SeriesHelper.getChartObjectStyle(metaModel, model, style, i);
			ShapePainter.paint(g, SeriesPaintTags.DEFAULT, s.getPaintStyle().getPaintMode(), slice, s, i);
			if (!(hotSpots instanceof NullHotSpotMap)) {
				hotSpots.mapEntity(new IndexedChartElementEntity(this, metaModel, model, i), slice);
			}
			objectsMap.mapChartObject(this, SeriesPaintTags.DEFAULT, slice);
			labelAngles.add(new double[] { i, start + extent / 2 });
			start += extent;
		}

		if (labelLayouter == PieLabelsLayouters.LABELS_INSIDE) {
			for (double[] la : labelAngles) {
				int i = (int) la[0];
				Style s = SeriesHelper.getChartObjectStyle(metaModel, model, style, i);
				String text = format(labelFormatPattern, i, total);
				double radians = Math.toRadians(-la[1]);
				drawLabel(g, s, text, cx + radius * 0.6 * Math.cos(radians), cy + radius * 0.6 * Math.sin(radians));
			}
		}
	}

	/**
	 * Draws text horizontally, centred on (x, y), in the style's font and text colour.
	 */
	private void drawLabel(AbstractGraphics g, Style s, String text, double x, double y) {
		Font font = s.getFont();
		Color color = s.getTextStyle().getColor();
		Font oldFont = g.getFont();
		Color oldColor = g.getColor();
		if (font != null) {
			g.setFont(font);
		}
		g.setColor(color != null ? color : Color.black);
		FontMetrics fm = g.getFontMetrics();
		g.drawString(text, x - fm.stringWidth(text) / 2.0, y + (fm.getAscent() - fm.getDescent()) / 2.0);
		g.setFont(oldFont);
		g.setColor(oldColor);
	}

	/**
	 * One entry per slice, its symbol a box in the slice's style; selecting it focuses the slice.
	 */
	@Override
	public LegendEntry[] createLegendEntries() {
		if (!showLegend) {
			return null;
		}
		double total = getTotal();
		List<LegendEntry> entries = new ArrayList<LegendEntry>();
		for (int i = 0; i < model.getPointCount(); i++) {
			if (getValue(i) <= 0) {
				continue;
			}
			String label = format(legendFormat == PieLegendFormat.CUSTOM_LABELS ? legendFormatPattern : null, i, total);
			LegendEntry entry = new LegendEntry(label, new LegendBoxSymbol(SeriesHelper.getChartObjectStyle(metaModel, model, style, i)));
			entry.setReferencedEntity(new IndexedChartElementEntity(this, metaModel, model, i));
			entries.add(entry);
		}
		return entries.toArray(new LegendEntry[entries.size()]);
	}

	/**
	 * A pie has no axes.
	 */
	@Override
	public Object getMaxValue(DataColumnType column) {
		return null;
	}

	@Override
	public Object getMinValue(DataColumnType column) {
		return null;
	}
}
