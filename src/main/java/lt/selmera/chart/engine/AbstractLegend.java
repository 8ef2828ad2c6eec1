/*
 * Provides the base for legends. It holds an ordered list of legend entries together with layout,
 * orientation, alignment, word-wrapping and sorting settings, while subclasses add entries and
 * compute the preferred size. The legend owns a Style tagged "legend", whose listener calls
 * invalidate on any stylesheet change. Label sorting reorders entries in place but leaves entries
 * with a null or NullLegendSymbol symbol where they are, acting as dividers. LegendEntryEntity
 * wraps one entry as a chart entity that points back to its legend. The move cursor is transient
 * and is rebuilt when the layout changes and after deserialization.
 */
package lt.selmera.chart.engine;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import lt.selmera.chart.AbstractView;
import lt.selmera.chart.android.stubs.java.awt.Cursor;
import lt.selmera.chart.android.stubs.java.awt.Dimension;
import lt.selmera.chart.android.stubs.java.awt.HeadlessException;
import lt.selmera.chart.android.stubs.java.awt.Point;
import lt.selmera.chart.legend.LegendLayout;
import lt.selmera.chart.legend.symbols.NullLegendSymbol;
import lt.selmera.chart.models.SortDirection;
import lt.selmera.chart.style.AbstractStyle;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.Stylesheet;
import lt.selmera.chart.style.StylesheetListener;
import lt.selmera.chart.style.StylesheetListenerAdapter;
import lt.selmera.chart.style.TextStyle;
import lt.selmera.chart.style.enums.Alignment;
import lt.selmera.chart.style.enums.Orientation;
import lt.selmera.chart.style.enums.StyleType;
import lt.selmera.chart.style.tags.LegendPaintTags;
import lt.selmera.chart.text.AbstractTextPainter;
import lt.selmera.chart.text.TextPainter;
import lt.selmera.chart.util.DoubleComparator;
import lt.selmera.chart.view.ExpandableDecoration;
import lt.selmera.math.geom.Rectangle2D;

/**
 * AbstractLegend is a container for legend entries
 */
public abstract class AbstractLegend extends AbstractView<LegendPaintTags> implements ExpandableDecoration {
	private static final long serialVersionUID = -6484931772728699493L;

	public final Style style = new Style(getClass().getName());
	/**
	 * Transient, so this listener is not written when the legend is serialized.
	 */
	private transient StylesheetListener stylesheetLlistener;
	protected ArrayList<LegendEntry> entries;
	protected LegendLayout layout;
	protected Alignment horizontalLabelAlignment, verticalLabelAlignment;
	protected Orientation orientation;
	protected int margin;
	protected double scrollRange;
	protected Point mouseClick, lastPt;
	protected Rectangle2D drawBounds;
	protected boolean cursorChanged;
	protected transient Cursor tempCursor;
	/**
	 * This cursor stays null until initCursor runs, and it is also null when the platform reports
	 * a HeadlessException.
	 */
	protected transient Cursor moveCursor;
	protected LegendEntry currentSelection;
	protected Dimension actualSize;
	protected AbstractTextPainter textPainter;
	protected boolean wordWrappingEnabled;
	protected SortDirection labelSorting;
	protected Dimension dimension;
	protected TextStyle<LegendPaintTags> textStyle;

	public AbstractLegend() {
		super();
		style.setTag("legend");
		stylesheetLlistener = new StylesheetListenerImpl();
		entries = new ArrayList<LegendEntry>();
		layout = LegendLayout.COMPACT_LAYOUT;
		horizontalLabelAlignment = Alignment.CENTER;
		verticalLabelAlignment = Alignment.CENTER;
		orientation = Orientation.HORIZONTAL;
		margin = 0;
		scrollRange = 0.0d;
		mouseClick = null;
		lastPt = null;
		cursorChanged = false;
		textPainter = new TextPainter();
		wordWrappingEnabled = false;
		labelSorting = SortDirection.UNSORTED;
		dimension = null;

		style.setTag("legend");
		// The inherited paintStyle and the textStyle are both taken from this legend's style, so
		// getStyle(StyleType) serves them.
		paintStyle = style.getPaintStyle();
		textStyle = style.getTextStyle();
		style.addListener(stylesheetLlistener);
	}

	class StylesheetListenerImpl extends StylesheetListenerAdapter implements Serializable {
		private static final long serialVersionUID = 4618526351722794184L;

		public void stylesheetChanged(Stylesheet stylesheet) {
			invalidate();
		}
	}

	public void setPreferredSize(Dimension dimension) {
		this.dimension = dimension;
	}

	public void setPreferredSize(int width, int height) {
		dimension = new Dimension(width, height);
	}

	public void setOrientation(Orientation orientation2) {
		orientation = orientation2;
	}

	public Orientation getOrientation() {
		return orientation;
	}

	public void setLayout(LegendLayout layout2) {
		this.layout = layout2;
		// A layout change rebuilds the move cursor.
		initCursor();
	}

	public LegendLayout getLayout() {
		return layout;
	}

	public void initCursor() {
		try {
			moveCursor = createCursor();
		} catch (HeadlessException e) {
			// A headless platform leaves no move cursor, so code using moveCursor must allow for
			// null.
			moveCursor = null;
		}
	}

	private Cursor createCursor() {
		return Cursor.getPredefinedCursor(8);
	}

	public void setWordWrappingEnabled(boolean enabled) {
		wordWrappingEnabled = enabled;
		// The flag is kept here and also passed to the text painter that draws the labels.
		textPainter.setWrappingEnabled(enabled);
	}

	public boolean getWordWrappingEnabled() {
		return wordWrappingEnabled;
	}

	public boolean isHorizontallyExpandable() {
		// Only the expanded layout lets the legend grow, and it then grows in both directions.
		return (getLayout() == LegendLayout.EXPANDED_LAYOUT);
	}

	public boolean isVerticallyExpandable() {
		return (getLayout() == LegendLayout.EXPANDED_LAYOUT);
	}

	private void readObject(ObjectInputStream s) throws IOException {
		try {
			s.defaultReadObject();
			// The transient cursor is not restored by default reading, so it is rebuilt here.
			initCursor();
		} catch (ClassNotFoundException e) {
			// The method declares only IOException, so ClassNotFoundException is wrapped in one.
			throw new IOException(e);
		}
	}

	public void setHorizontalAlignment(Alignment horizontalAlign) {
		// This sets the text painter's alignment; it does not change the label alignment fields
		// that setLabelAlignment stores.
		textPainter.setHorizontalAlignment(horizontalAlign);
	}

	public void setVerticalAlignment(Alignment verticalAlign) {
		textPainter.setVerticalAlignment(verticalAlign);
	}

	public void setLabelAlignment(Alignment horizontalAlign, Alignment verticalAlign) {
		horizontalLabelAlignment = horizontalAlign;
		verticalLabelAlignment = verticalAlign;
	}

	public Alignment getLabelVAlignment() {
		return verticalLabelAlignment;
	}

	public Alignment getLabelHAlignment() {
		return horizontalLabelAlignment;
	}

	public abstract void addEntries(LegendEntry[] e);

	public abstract void addEntry(LegendEntry e);

	public abstract void addEntry(String name, LegendSymbol sym);

	public abstract void addSeparator();

	public abstract void addSeparator(String name);

	public abstract Dimension getPreferredSize(AbstractGraphics g);

	public void removeAllEntries() {
		entries.clear();
	}

	public Enumeration<LegendEntry> getEntries() {
		// The enumeration walks the live list, so the list must not be changed while it is being
		// read.
		return Collections.enumeration(entries);
	}

	public void removeEntry(LegendEntry entry) {
		// Removes the first entry equal to the argument; if none matches, the list is unchanged.
		entries.remove(entry);
	}

	public LegendEntry getEntry(int pos) {
		// A position outside 0 to size-1 throws IndexOutOfBoundsException.
		return entries.get(pos);
	}

	public void dispose() {
		style.removeListener(stylesheetLlistener);
		style.dispose();
		removeAllEntries();
		super.dispose();
	}

	public void setCurrentSelection(LegendEntry entry) {
		// Entries are compared by identity, and the legend is invalidated only when the selection
		// really changes.
		if (currentSelection != entry) {
			currentSelection = entry;
			invalidate();
		}
	}

	public TextStyle<LegendPaintTags> getTextStyle() {
		return textStyle;
	}

	public SortDirection getLabelSorting() {
		return labelSorting;
	}

	public void setLabelSorting(SortDirection sorting) {
		labelSorting = sorting;
		// The entries are sorted at once. Setting UNSORTED later does not bring back the earlier
		// order.
		sortLabels();
	}

	protected void sortLabels() {
		if (labelSorting != SortDirection.UNSORTED) {
			Comparator<LegendEntry> comparator = new Comparator<LegendEntry>() {
				public int compare(LegendEntry entry1, LegendEntry entry2) {
					// An entry whose symbol is null or a NullLegendSymbol compares equal to every
					// other entry. Such entries keep their place, because only the runs between
					// them are sorted.
					if (entry1.getSymbol() == null || (entry1.getSymbol() instanceof NullLegendSymbol) || entry2.getSymbol() == null
							|| (entry2.getSymbol() instanceof NullLegendSymbol)) {
						return 0;
					}
					// With UNSORTED this branch is never reached, because sortLabels returns
					// before building the comparator.
					switch (labelSorting) {
						case ASCENDING:
							return compare(entry1.getLabel(), entry2.getLabel());
						case DESCENDING:
							return -compare(entry1.getLabel(), entry2.getLabel());
						default:
							return 0;
					}
				}

				// Compares numerically when both labels parse as numbers, otherwise as strings
				public int compare(String label1, String label2) {
					// Example: "10" vs "9" compares as numbers, so 10 > 9. Numeric labels sort
					// before other labels; two non-numeric labels use plain string order.
					Double n1 = parseNumber(label1);
					Double n2 = parseNumber(label2);
					if (n1 != null && n2 != null) {
						if (DoubleComparator.equals(n1, n2)) {
							return 0;
						} else {
							if (n1 > n2) {
								return 1;
							} else {
								return -1;
							}
						}
					} else if (n1 != null || n2 != null) {
						// Exactly one label is numeric here, and the numeric one sorts first, so
						// "5" comes before "abc" in either direction.
						return n1 != null ? -1 : 1;
					} else {
						if (label1.equals(label2)) {
							return 0;
						} else {
							if (label1.compareTo(label2) > 0) {
								return 1;
							} else {
								return -1;
							}
						}
					}
				}

				private Double parseNumber(String label) {
					try {
						// A null or non-numeric label makes valueOf throw, and that is turned into
						// null here. Text such as " 2 " or "1e3" still counts as a number.
						return Double.valueOf(label);
					} catch (Exception e) {
						return null;
					}
				}
			};
			// The loop runs to size inclusive so that the last run is sorted too. For example,
			// with [B, A, divider, D, C] in ascending order, i=2 sorts [0,2) into A, B and sets
			// start=3, then i=5 sorts [3,5) into C, D, and the divider stays at index 2.
			int start = 0;
			for (int i = 0; i <= entries.size(); i++) {
				if (i == entries.size() || entries.get(i).getSymbol() == null
						|| (entries.get(i).getSymbol() instanceof NullLegendSymbol)) {
					// Sorting the subList view reorders the backing entries list in place. Two
					// dividers next to each other only give an empty range.
					Collections.sort(entries.subList(start, i), comparator);
					start = i + 1;
				}
			}
		}
	}

	/**
	 * Chart entity for a single legend entry.
	 */
	public class LegendEntryEntity implements ChartEntity {
		/**
		 * Equality and hashCode depend only on this parent; the wrapped legend entry is not part
		 * of them.
		 */
		private final ChartEntity parentEntity;
		private final LegendEntry legendEntry;

		public LegendEntryEntity(ChartEntity parentEntity, LegendEntry legendEntry) {
			this.parentEntity = parentEntity;
			this.legendEntry = legendEntry;
		}

		public boolean equals(Object obj) {
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			LegendEntryEntity other = (LegendEntryEntity) obj;
			// Two entities wrapping different entries under the same parent entity compare as
			// equal.
			return parentEntity.equals(other.parentEntity);
		}

		public int hashCode() {
			return parentEntity.hashCode();
		}

		public String getDescription() {
			return parentEntity.getDescription();
		}

		public ChartEntity getParentEntity() {
			return parentEntity;
		}

		public LegendEntry getLegendEntry() {
			return legendEntry;
		}

		/**
		 * The legend that holds this entry.
		 */
		public AbstractLegend getLegend() {
			return AbstractLegend.this;
		}

		public void fillEntitySheet(Properties propertyMap) {
			// This marks the entity sheet as belonging to a legend.
			propertyMap.setProperty("legend", "true");
		}

		@Override
		public String getShortDescription() {
			return null;
		}

	}

	public AbstractStyle getStyle(StyleType styleType) {
		// The text style is served here, and every other style type is passed to the superclass
		// lookup.
		if (styleType == StyleType.TEXT) {
			return textStyle;
		} else {
			return super.getStyle(styleType);
		}
	}

	@Override
	public List<LegendEntry> getContainingObjects() {
		// Returns the live entry list, so changes made by callers affect the legend directly.
		return entries;
	}
}
