/*
 * Pairs a vertical and a horizontal alignment into a value usable as a hash key. Both equality and
 * hashCode take nulls into account.
 */
package lt.selmera.chart.engine;

import lt.selmera.chart.style.enums.Alignment;

public class AlignmentEntry {
	private Alignment verticalAlignment, horizontalAlignment;
	private int hash;

	public AlignmentEntry(Alignment verticalAlignment, Alignment horizontalAlignment) {
		this.verticalAlignment = verticalAlignment;
		this.horizontalAlignment = horizontalAlignment;

	}

	public Alignment getVerticalAlignment() {
		return verticalAlignment;
	}

	public Alignment getHorizontalAlignment() {
		return horizontalAlignment;
	}

	/**
	 * The vertical part goes in the bits above 8 and the horizontal part in the low bits, each as
	 * its ordinal plus 1, with null as 0. For example, vertical ordinal 2 and horizontal ordinal 0
	 * give (3<<8)+1=769.
	 */
	private int computeHash() {
		int h = 0;
		Alignment alignment = verticalAlignment;
		if (alignment != null) h = alignment.ordinal() + 1;
		h <<= 8;
		alignment = horizontalAlignment;
		if (alignment != null) {
			h += alignment.ordinal() + 1;
		}
		return h;
	}

	public boolean equals(Object o) {
		if (o instanceof AlignmentEntry) {
			AlignmentEntry a = (AlignmentEntry) o;
			return ((a.horizontalAlignment == null ? horizontalAlignment == null : a.horizontalAlignment.equals(horizontalAlignment)) && (a.verticalAlignment == null ? verticalAlignment == null
					: a.verticalAlignment.equals(verticalAlignment)));
		} else return false;
		
	}
	
	public int hashCode() {
		return computeHash();
	}	
}
