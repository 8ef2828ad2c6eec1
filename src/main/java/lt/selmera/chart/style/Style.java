package lt.selmera.chart.style;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.android.stubs.java.awt.Composite;
import lt.selmera.chart.android.stubs.java.awt.Font;
import lt.selmera.chart.android.stubs.java.awt.RenderingHints;
import lt.selmera.chart.android.stubs.java.awt.Stroke;
import lt.selmera.chart.style.tags.AbstractPaintTags;

/**
 * The style of one chart element. It keeps values by sub-tag and property: the sub-tag "" holds the
 * element's own values, others (such as "title" or "label.level_2") hold those of its parts. The
 * style's tag names the kind of element ("axis", "legend"), and a parent stylesheet names its
 * entries for this kind by tag, as "axis.title" for the titles of all axes.
 * <p>
 * A value that is not set here is looked up, for the sub-tag and then for each shorter sub-tag
 * down to "": here, then in the parents under the tagged name, then in the parents under the bare
 * name. So a "title" font falls back to the parents' "axis.title" and "title" fonts before this
 * style's own font, and a style's own values fall back to the parents' own values. A value set to
 * null counts as set.
 */
public class Style extends Stylesheet {

	private static final long serialVersionUID = -1364582549207449066L;

	public static final String FONT = "font";
	public static final String COLOR = "color";
	public static final String FOREGROUND = "foreground";
	public static final String BACKGROUND = "background";
	public static final String STROKE = "stroke";
	public static final String COMPOSITE = "composite";
	public static final String RENDERING_HINTS = "renderingHints";
	public static final String PAINT_MODE = "paintMode";
	public static final String GRADIENT = "gradient";
	public static final String IMAGE = "image";
	public static final String TEXT_PAINT_MODE = "mode";
	public static final String FOCUS = "focus";

	private final String name;
	private String tag = "";
	private Style parent = defaultStylesheet;
	private final HashMap<String, HashMap<String, Object>> entries = new HashMap<String, HashMap<String, Object>>();
	private final ArrayList<Style> children = new ArrayList<Style>();

	/** StylesheetListener or WeakReference to one. */
	private transient ArrayList<Object> listeners;
	private transient int suspended;
	private transient PaintStyle<?> paintStyle;
	private transient TextStyle<?> textStyle;

	public Style() {
		this(null);
	}

	/**
	 * @param name name of the owner, for reading only
	 */
	public Style(String name) {
		this.name = name;
	}

	public void setTag(String tag) {
		this.tag = tag == null ? "" : tag;
		fire(null);
	}

	public void setParentStylesheet(Style parent) {
		if (this.parent != null && this.parent != parent)
			this.parent.children.remove(this);
		this.parent = parent;
		fire(null);
	}

	/**
	 * The child inherits from this style from now on, and is told of every change here.
	 */
	public void addChild(Style child) {
		if (!children.contains(child))
			children.add(child);
		child.setParentStylesheet(this);
	}

	/**
	 * The child goes back to the default stylesheet.
	 */
	public void removeChild(Style child) {
		children.remove(child);
		if (child.parent == this)
			child.setParentStylesheet(defaultStylesheet);
	}

	public void addListener(StylesheetListener listener) {
		getListeners().add(listener);
	}

	/**
	 * The style keeps only a weak reference, so the caller must keep the listener reachable.
	 */
	public void addWeakListener(StylesheetListener listener) {
		getListeners().add(new WeakReference<StylesheetListener>(listener));
	}

	public void removeListener(StylesheetListener listener) {
		ArrayList<Object> list = getListeners();
		for (int i = list.size() - 1; i >= 0; i--) {
			if (resolve(list.get(i)) == listener)
				list.remove(i);
		}
	}

	/**
	 * Changes made until the matching resumeListeners are told to nobody. Calls nest.
	 */
	public void suspendListeners() {
		suspended++;
	}

	public void resumeListeners() {
		if (suspended > 0)
			suspended--;
	}

	/**
	 * Takes over all values set in src; values of this style that src does not set stay. This
	 * style then inherits from src, so a value that neither sets yet and src gets later shows
	 * here too (as an axis's text colour set after its title was made), until another parent is
	 * set.
	 */
	public void copyStyle(Style src) {
		for (Map.Entry<String, HashMap<String, Object>> e : src.entries.entrySet()) {
			HashMap<String, Object> own = entries.get(e.getKey());
			if (own == null)
				entries.put(e.getKey(), new HashMap<String, Object>(e.getValue()));
			else
				own.putAll(e.getValue());
		}
		src.addChild(this);
	}

	/**
	 * Drops listeners and children and leaves the parent's children.
	 */
	public void dispose() {
		getListeners().clear();
		children.clear();
		if (parent != null)
			parent.children.remove(this);
	}

	/**
	 * A style for the sub-tag name of this style: its own values go under that sub-tag here.
	 */
	public Style getSubStyle(String name) {
		Style sub = new Style(this.name);
		sub.tag = name;
		sub.parent = this;
		children.add(sub);
		return sub;
	}

	@SuppressWarnings("unchecked")
	public <E extends AbstractPaintTags> PaintStyle<E> getPaintStyle() {
		if (paintStyle == null)
			paintStyle = new PaintStyle<E>(this);
		return (PaintStyle<E>) paintStyle;
	}

	@SuppressWarnings("unchecked")
	public <E extends AbstractPaintTags> TextStyle<E> getTextStyle() {
		if (textStyle == null)
			textStyle = new TextStyle<E>(this);
		return (TextStyle<E>) textStyle;
	}

	public Object getObject(String property) {
		return getObject("", property);
	}

	public Object getObject(String tag, String property) {
		String name = tag == null ? "" : tag;
		while (true) {
			if (hasOwn(name, property))
				return entries.get(name).get(property);
			String tagged = this.tag.length() == 0 ? name : name.length() == 0 ? this.tag : this.tag + "." + name;
			for (Style s = parent; s != null; s = s.parent) {
				if (s.hasOwn(tagged, property))
					return s.entries.get(tagged).get(property);
			}
			if (!tagged.equals(name)) {
				for (Style s = parent; s != null; s = s.parent) {
					if (s.hasOwn(name, property))
						return s.entries.get(name).get(property);
				}
			}
			if (name.length() == 0)
				return null;
			int dot = name.lastIndexOf('.');
			name = dot < 0 ? "" : name.substring(0, dot);
		}
	}

	public void setObject(String property, Object value) {
		setObject("", property, value);
	}

	public void setObject(String tag, String property, Object value) {
		String name = tag == null ? "" : tag;
		HashMap<String, Object> own = entries.get(name);
		if (own == null) {
			own = new HashMap<String, Object>();
			entries.put(name, own);
		}
		own.put(property, value);
		fire(new Key(property, name));
	}

	public Object getProperty(String property) {
		return getObject(property);
	}

	public void setProperty(String property, Object value) {
		setObject(property, value);
	}

	/**
	 * A flag that is set nowhere reads 0.
	 */
	public int getFlag(String tag, String property) {
		Object value = getObject(tag, property);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public void setFlag(String tag, String property, int value) {
		setObject(tag, property, Integer.valueOf(value));
	}

	public Font getFont() {
		return getFont("");
	}

	public Font getFont(String tag) {
		return (Font) getObject(tag, FONT);
	}

	public Color getForeground() {
		return getForeground("");
	}

	public Color getForeground(String tag) {
		return (Color) getObject(tag, FOREGROUND);
	}

	public void setForeground(Color color) {
		setForeground("", color);
	}

	public void setForeground(String tag, Color color) {
		setObject(tag, FOREGROUND, color);
	}

	public Color getBackground() {
		return getBackground("");
	}

	public Color getBackground(AbstractPaintTags tag) {
		return getBackground(tag.getTag());
	}

	public Color getBackground(String tag) {
		return (Color) getObject(tag, BACKGROUND);
	}

	public void setBackground(Color color) {
		setBackground("", color);
	}

	public void setBackground(String tag, Color color) {
		setObject(tag, BACKGROUND, color);
	}

	public Stroke getStroke() {
		return getStroke("");
	}

	public Stroke getStroke(String tag) {
		return (Stroke) getObject(tag, STROKE);
	}

	public void setStroke(Stroke stroke) {
		setObject(STROKE, stroke);
	}

	public Composite getComposite() {
		return (Composite) getObject(COMPOSITE);
	}

	public void setComposite(Composite composite) {
		setObject(COMPOSITE, composite);
	}

	public RenderingHints getRenderingHints() {
		return (RenderingHints) getObject(RENDERING_HINTS);
	}

	private boolean hasOwn(String name, String property) {
		HashMap<String, Object> own = entries.get(name);
		return own != null && own.containsKey(property);
	}

	private ArrayList<Object> getListeners() {
		if (listeners == null)
			listeners = new ArrayList<Object>();
		return listeners;
	}

	@SuppressWarnings("unchecked")
	private static StylesheetListener resolve(Object o) {
		return o instanceof WeakReference ? ((WeakReference<StylesheetListener>) o).get() : (StylesheetListener) o;
	}

	/**
	 * Tells the listeners, then every child, whose values may come from here. key is null for a
	 * change of the whole sheet.
	 */
	private void fire(Key key) {
		if (suspended > 0)
			return;
		ArrayList<Object> list = getListeners();
		for (Object o : list.toArray()) {
			StylesheetListener l = resolve(o);
			if (l == null)
				list.remove(o);
			else if (key == null)
				l.stylesheetChanged(this);
			else
				l.stylesheetKeyChanged(this, key);
		}
		for (Style child : children.toArray(new Style[children.size()]))
			child.fire(null);
	}
}
