package lt.selmera.chart.style;

import java.io.Serializable;

import lt.selmera.chart.android.stubs.java.awt.BasicStroke;
import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.android.stubs.java.awt.Font;
import lt.selmera.chart.android.stubs.java.awt.RenderingHints;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.style.enums.TextPaintMode;

/**
 * A sheet of style entries. Every Style that has no parent of its own inherits from
 * defaultStylesheet, which holds the values an element gets when nothing on its way up sets them.
 */
public abstract class Stylesheet implements Serializable {

	private static final long serialVersionUID = 6126466707713209155L;

	/**
	 * Root of every style chain: black 12 pixel text and black 1 pixel outlines, no background,
	 * solid fills, antialiasing on, rotated text painters, and a thick orange outline for focused
	 * data points.
	 */
	public static final Style defaultStylesheet = createDefaultStylesheet();

	private static Style createDefaultStylesheet() {
		Style sheet = new Style("defaultStylesheet");
		sheet.setObject(Style.FONT, new Font("Default", Font.PLAIN, 12));
		sheet.setObject(Style.COLOR, Color.BLACK);
		sheet.setObject(Style.FOREGROUND, Color.BLACK);
		sheet.setObject(Style.STROKE, new BasicStroke(1f));
		sheet.setObject(Style.PAINT_MODE, PaintMode.FILL_PAINT);
		sheet.setObject(Style.RENDERING_HINTS,
				new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
		sheet.setObject(Style.TEXT_PAINT_MODE, TextPaintMode.ROTATED);
		sheet.setObject(Style.FOCUS, Style.FOREGROUND, Color.orange);
		sheet.setObject(Style.FOCUS, Style.STROKE, new BasicStroke(2f));
		return sheet;
	}
}
