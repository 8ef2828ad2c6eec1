package lt.selmera.chart.android.stubs.java.awt;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

import lt.selmera.chart.android.stubs.java.awt.font.FontRenderContext;
import lt.selmera.chart.android.stubs.java.awt.geom.Rectangle2D;
import lt.selmera.chart.android.utils.AndroidGraphicsUtils;

/**
 * A font given by family name, style and size in pixels, drawn with an Android Typeface. The style
 * bits (1 bold, 2 italic) are the same in AWT and in Typeface. A family is read from the asset
 * fonts/NAME.ttf once setContext has been called and the asset is there; otherwise the system
 * family of that name is used, which Android replaces by its default family when it has none.
 */
public class Font {

	public static final int PLAIN = 0;

	public static final int BOLD = 1;

	public static final int ITALIC = 2;

	private static Context context;

	private static final Map<String, Typeface> families = new HashMap<String, Typeface>();

	protected String name;

	protected int style;

	protected int size;

	/**
	 * A null name becomes "Default", and a style with bits other than BOLD and ITALIC becomes PLAIN.
	 */
	public Font(String name, int style, int size) {
		this.name = name != null ? name : "Default";
		this.style = (style & ~(BOLD | ITALIC)) == 0 ? style : PLAIN;
		this.size = size;
	}

	/**
	 * Sets the context whose assets hold the font files. Families found before are looked up again.
	 */
	public static synchronized void setContext(Context context) {
		Font.context = context;
		families.clear();
	}

	private static synchronized Typeface getFamily(String name) {
		Typeface family = families.get(name);
		if (family == null) {
			if (context != null) {
				try {
					family = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
				} catch (RuntimeException e) {
					// no such asset: the system family is used
				}
			}
			if (family == null) {
				family = Typeface.create(name, Typeface.NORMAL);
			}
			families.put(name, family);
		}
		return family;
	}

	public Typeface getTypeface() {
		return Typeface.create(getFamily(name), style);
	}

	public int getSize() {
		return size;
	}

	/**
	 * A font made from a name, a style and a size carries no underline, as in AWT.
	 */
	public boolean isUnderline() {
		return false;
	}

	/**
	 * A font made from a name, a style and a size carries no strike-through, as in AWT.
	 */
	public boolean isStrikeThru() {
		return false;
	}

	/**
	 * The box of the text laid out on the baseline at the origin: it starts at x 0, its top is the
	 * ascent above the baseline (a negative y), its width is the advance and its height the line
	 * height.
	 */
	public Rectangle2D getStringBounds(String str, FontRenderContext frc) {
		android.graphics.Paint paint = getPaint(frc);
		android.graphics.Paint.FontMetrics metrics = paint.getFontMetrics();
		return new Rectangle2D.Double(0, metrics.ascent, paint.measureText(str),
				metrics.descent - metrics.ascent + metrics.leading);
	}

	/**
	 * The ascent, descent and leading of this font for the line holding str.
	 */
	public FontMetrics getLineMetrics(String str, FontRenderContext frc) {
		return new FontMetrics(getPaint(frc));
	}

	private android.graphics.Paint getPaint(FontRenderContext frc) {
		android.graphics.Paint paint = new android.graphics.Paint(frc.getAndroidPaint());
		AndroidGraphicsUtils.applyAWTFont(paint, this);
		return paint;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Font)) {
			return false;
		}
		Font f = (Font) obj;
		return style == f.style && size == f.size && name.equals(f.name);
	}

	@Override
	public int hashCode() {
		return name.hashCode() ^ style ^ size;
	}
}
