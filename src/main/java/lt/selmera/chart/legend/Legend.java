package lt.selmera.chart.legend;

import lt.selmera.chart.android.stubs.java.awt.Dimension;
import lt.selmera.chart.android.stubs.java.awt.Font;
import lt.selmera.chart.android.stubs.java.awt.FontMetrics;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.AbstractLegend;
import lt.selmera.chart.engine.Chart;
import lt.selmera.chart.engine.ChartObjectsMap;
import lt.selmera.chart.engine.HotSpotMap;
import lt.selmera.chart.engine.LegendEntry;
import lt.selmera.chart.engine.LegendSymbol;
import lt.selmera.chart.legend.symbols.NullLegendSymbol;
import lt.selmera.chart.style.enums.Orientation;
import lt.selmera.chart.style.tags.LegendPaintTags;
import lt.selmera.chart.util.ShapePainter;
import lt.selmera.math.geom.Rectangle2D;

/**
 * Lists legend entries, each as its symbol followed by its label, in a grid of at most maxColumns
 * columns (one by default). Entries fill the grid row by row for a horizontal legend and column by
 * column for a vertical one. With word wrapping on, labels are wrapped so that the grid fits the
 * width the legend is given. Each entry that refers to a chart entity is put in the hot spot map,
 * so that a touch on it can select that entity (see LegendSelector); the selected entry is framed
 * with the focus style.
 */
public class Legend extends AbstractLegend {

	private static final long serialVersionUID = -3167245302908530813L;

	private int maxColumns = 1;

	public Legend() {
		super();
	}

	/**
	 * A legend of the entries the chart's series give at this moment.
	 */
	public Legend(Chart<?> chart) {
		this();
		LegendEntry[] chartEntries = chart.createLegendEntries();
		if (chartEntries != null) {
			addEntries(chartEntries);
		}
	}

	public void setMaxColumns(int maxColumns) {
		this.maxColumns = Math.max(1, maxColumns);
		invalidate();
	}

	@Override
	public void addEntries(LegendEntry[] e) {
		for (LegendEntry entry : e) {
			if (entry != null) {
				entries.add(entry);
			}
		}
		sortLabels();
		invalidate();
	}

	@Override
	public void addEntry(LegendEntry e) {
		if (e != null) {
			entries.add(e);
			sortLabels();
			invalidate();
		}
	}

	@Override
	public void addEntry(String name, LegendSymbol sym) {
		addEntry(new LegendEntry(name, sym));
	}

	@Override
	public void addSeparator() {
		addSeparator(null);
	}

	/**
	 * A heading entry without a symbol; a null name leaves an empty row.
	 */
	@Override
	public void addSeparator(String name) {
		addEntry(new LegendEntry(name, new NullLegendSymbol()));
	}

	/**
	 * The grid of the entries for a given width: column width, symbol column width, label width
	 * and row heights.
	 */
	private final class Grid {
		final int columns;
		final int rows;
		final int pad;
		final int symbolWidth;
		final int textWidth;
		final int[] entryHeights;
		final int[] textHeights;
		final int[] rowHeights;

		/**
		 * g must have the legend font set. A width of 0 or less sets no limit.
		 */
		Grid(AbstractGraphics g, double width) {
			FontMetrics fm = g.getFontMetrics();
			int count = entries.size();
			columns = Math.max(1, Math.min(maxColumns, count));
			rows = (count + columns - 1) / columns;
			pad = Math.max(1, fm.getHeight() / 4);

			int sw = 0, tw = 0;
			for (LegendEntry entry : entries) {
				LegendSymbol symbol = entry.getSymbol();
				if (symbol != null) {
					sw = Math.max(sw, symbol.getPreferredWidth(g));
				}
				textPainter.setText(entry.getLabel());
				tw = Math.max(tw, textPainter.getMinimumSize(fm).width);
			}
			symbolWidth = sw;
			if (wordWrappingEnabled && width > 0) {
				tw = Math.max(1, Math.min(tw, (int) (width / columns) - 3 * pad - sw));
			}
			textWidth = tw;

			entryHeights = new int[count];
			textHeights = new int[count];
			rowHeights = new int[rows];
			for (int i = 0; i < count; i++) {
				LegendEntry entry = entries.get(i);
				textPainter.setText(entry.getLabel());
				textHeights[i] = Math.max(0, textPainter.getMinimumHeight(fm, textWidth));
				int symbolHeight = entry.getSymbol() == null ? 0 : entry.getSymbol().getPreferredHeight(g);
				entryHeights[i] = Math.max(symbolHeight, textHeights[i]);
				int row = row(i);
				rowHeights[row] = Math.max(rowHeights[row], entryHeights[i] + pad);
			}
		}

		int columnWidth() {
			return 3 * pad + symbolWidth + textWidth;
		}

		int row(int index) {
			return orientation == Orientation.VERTICAL ? index % rows : index / columns;
		}

		int column(int index) {
			return orientation == Orientation.VERTICAL ? index / rows : index % columns;
		}

		int height() {
			int height = 0;
			for (int h : rowHeights) {
				height += h;
			}
			return height + pad;
		}
	}

	private Font getFont() {
		return textStyle.getFont();
	}

	/**
	 * The size set by setPreferredSize, else the size of the grid, its labels wrapped (when word
	 * wrapping is on) to the width the legend has now.
	 */
	@Override
	public Dimension getPreferredSize(AbstractGraphics g) {
		if (dimension != null) {
			return new Dimension(dimension);
		}
		if (entries.isEmpty()) {
			return new Dimension(0, 0);
		}
		AbstractGraphics mg = g.create();
		mg.setFont(getFont());
		double width = getWidth();
		Dimension max = getMaximumSize(g);
		if (width <= 0 || width > max.width) {
			width = max.width;
		}
		Grid grid = new Grid(mg, width);
		mg.dispose();
		return new Dimension(grid.columns * grid.columnWidth(), grid.height());
	}

	@Override
	protected void paint(AbstractGraphics g) {
		Rectangle2D bounds = getBounds();
		Rectangle2D frame = new Rectangle2D(bounds);
		frame.width -= 1;
		frame.height -= 1;
		ShapePainter.paint(g, LegendPaintTags.DEFAULT, getPaintMode(), frame, style);
		if (entries.isEmpty()) {
			return;
		}

		HotSpotMap hotSpotMap = getContainer().getHotSpotMap();
		ChartObjectsMap chartObjectsMap = getContainer().getChartObjectsMap();

		g.setFont(getFont());
		Grid grid = new Grid(g, bounds.width);
		int columnWidth = grid.columnWidth();
		// An expanded legend spreads its columns over the whole width.
		if (layout == LegendLayout.EXPANDED_LAYOUT) {
			columnWidth = Math.max(columnWidth, (int) (bounds.width / grid.columns));
		}
		double[] rowY = new double[grid.rows];
		double y = bounds.y + grid.pad / 2;
		for (int r = 0; r < grid.rows; r++) {
			rowY[r] = y;
			y += grid.rowHeights[r];
		}

		for (int i = 0; i < entries.size(); i++) {
			LegendEntry entry = entries.get(i);
			int row = grid.row(i);
			int rowHeight = grid.rowHeights[row];
			Rectangle2D cell = new Rectangle2D(bounds.x + grid.column(i) * columnWidth, rowY[row], columnWidth,
					rowHeight);

			if (entry == currentSelection) {
				ShapePainter.paint(g, LegendPaintTags.FOCUS, getPaintMode(), cell, style);
			}

			LegendSymbol symbol = entry.getSymbol();
			if (symbol != null) {
				int w = symbol.getPreferredWidth(g);
				int h = symbol.getPreferredHeight(g);
				Rectangle2D symbolBounds = new Rectangle2D(cell.x + grid.pad + (grid.symbolWidth - w) / 2.0,
						cell.y + (rowHeight - h) / 2.0, w, h);
				symbol.draw(g, style, symbolBounds, getPaintMode());
			}

			int textHeight = grid.textHeights[i];
			Rectangle2D textBounds = new Rectangle2D(cell.x + 2 * grid.pad + grid.symbolWidth,
					cell.y + (rowHeight - textHeight) / 2.0, grid.textWidth, textHeight);
			g.setFont(getFont());
			g.setColor(textStyle.getColor());
			textPainter.setText(entry.getLabel());
			textPainter.paint(g, textBounds);
			chartObjectsMap.mapChartObject(this, LegendPaintTags.LABEL, textBounds);

			if (entry.getReferencedEntity() != null) {
				hotSpotMap.mapEntity(new LegendEntryEntity(entry.getReferencedEntity(), entry), cell);
			}
		}
	}
}
