package lt.selmera.chart.mapper;

import java.text.Format;

import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.text.AbstractTextPainter;

/**
 * The abstract class which can be used for the axes with the limited number of keys.
 * 
 *
 */
public abstract class CountableAxisMapper extends AbstractAxisMapper {

	private static final long serialVersionUID = 6140955275585870256L;

	/**
	 * @param g The graphics instance to create the temporary rect
	 * @param t The text painter
	 * @param k The axis key
	 * @param f The key format
	 * @return Text width
	 */
	protected double getTextWidth(final AbstractGraphics g, AbstractTextPainter t,
			                                                 final Object k, final Format f) {
		// A given format decides the measured text, so the width matches the label as drawn. With
		// no format the key's toString() is measured, so k must not be null then. The painter's
		// text is replaced by this call.
		if (f != null) {
			t.setText(f.format(k));
			return t.findBounds(g, null).width;
		}
		else {
			t.setText(k.toString());
			return t.findBounds(g, null).width;
		}
	}
	
	/**
	 * @param g The graphics instance to create the temporary rect
	 * @param t The text painter
	 * @param k The axis key
	 * @param f The key format. If null is transferred will use key.toString();
	 * @return Text height
	 */
	protected double getTextHeigh(final AbstractGraphics g, AbstractTextPainter t, 
			                                                final Object k, final Format f) {
		// Measures the same text as getTextWidth but returns the bounds height. A null format
		// falls back to toString(), so k must then be non-null.
		if (f != null) {
			t.setText(f.format(k));
			return t.findBounds(g, null).height;
		}
		else {
			t.setText(k.toString());
			return t.findBounds(g, null).height;
		}
	}
	
	/**
	 *  The main goal of this method is to leave the way open to add 
	 *  a couple of the axes on the plot and have the possibility to 
	 *  set<br>the one key to a few axes at once.
	 * @return The label count that was registered to the axes by the plot.
	 */
	public abstract int getLabelCount();
	
	/**
	 * This method guarantees that the first key of a returning array
	 * will be associated with the first chart, the second key with 
	 * the second and so on.
	 * 
	 * @return The keys array registered to the axes by the plot.
	 */
	public abstract Object[] getRegisteredKeys();
}
