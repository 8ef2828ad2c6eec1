/*
 * Keeps rendering preferences as three booleans instead of a general map. put translates a
 * supported key and value into a flag, and get rebuilds a value from that flag. Keys and values
 * are compared by reference, so only the constants declared here select a flag.
 */
package lt.selmera.chart.android.stubs.java.awt;

import java.util.Map;

public class RenderingHints {

    public static final Key KEY_ANTIALIASING = new Key("ANTIALIASING");
    public static final Key KEY_TEXT_ANTIALIASING = new Key("KEY_TEXT_ANTIALIASING");
    public static final Key KEY_INTERPOLATION = new Key("INTERPOLATION");
    public static final Key KEY_RENDERING = new Key("RENDERING");

    public static final Integer VALUE_ANTIALIAS_OFF = 0;
    public static final Integer VALUE_ANTIALIAS_DEFAULT = 1;
    public static final Integer VALUE_ANTIALIAS_ON = 2;

    public static final Integer VALUE_INTERPOLATION_NEAREST_NEIGHBOR = VALUE_ANTIALIAS_OFF;
    public static final Integer VALUE_INTERPOLATION_BILINEAR = 3;
    public static final Integer VALUE_INTERPOLATION_BICUBIC = 4;
    
    public static final Integer VALUE_RENDER_QUALITY = 5;

    /**
     * The text constants reuse the antialias Integers 1 and 2, so put and get for text compare
     * against those same instances.
     */
    public static final Integer VALUE_TEXT_ANTIALIAS_ON = VALUE_ANTIALIAS_DEFAULT;
    public static final Integer VALUE_TEXT_ANTIALIAS_OFF = VALUE_ANTIALIAS_ON;

    public boolean doAntialias;

    public boolean doAntialiasFont;

    public boolean doBilinearSampling;

    /**
     * A null map leaves every flag false.
     */
    public RenderingHints(Map<Key, Object> map) {
		putAll(map);
    }

    public RenderingHints(RenderingHints rh) {
    	doAntialias = rh.doAntialias;
    	doAntialiasFont = rh.doAntialiasFont;
    	doBilinearSampling = rh.doBilinearSampling;
    }

    /**
     * Each supported key is applied even when it is absent, with map.get giving null. A null value
     * turns bilinear sampling and font antialiasing on, and plain antialiasing off.
     */
    public void putAll(Map<Key, Object> map) {
    	if (map != null) {
			put(KEY_ANTIALIASING, map.get(KEY_ANTIALIASING));
			put(KEY_INTERPOLATION, map.get(KEY_INTERPOLATION));
			put(KEY_TEXT_ANTIALIASING, map.get(KEY_TEXT_ANTIALIASING));
    	}
    }

    /**
     * Overwrites all three flags with those of rh rather than merging.
     */
    public void add(RenderingHints rh) {
    	doAntialias = rh.doAntialias;
    	doAntialiasFont = rh.doAntialiasFont;
    	doBilinearSampling = rh.doBilinearSampling;
    }

    public RenderingHints(Key key, Object object) {
    	put(key, object);
    }

    /**
     * KEY_RENDERING and any other key change nothing. The given value is returned, not a previous
     * one.
     */
    public Object put(Key key, Object value) {
		if (key == KEY_ANTIALIASING) {
			doAntialias = value == VALUE_ANTIALIAS_ON;
		}
		else if (key == KEY_INTERPOLATION) {
			doBilinearSampling = value != VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
		}
		else if (key == KEY_TEXT_ANTIALIASING) {
			doAntialiasFont = value != VALUE_TEXT_ANTIALIAS_OFF;
		}
    	return value;
    }
    
    /**
     * Unsupported keys give null. A false font flag maps to VALUE_TEXT_ANTIALIAS_OFF.
     */
    public Object get(Object key) {
		if (key == KEY_ANTIALIASING) {
			return doAntialias ? VALUE_ANTIALIAS_ON: VALUE_ANTIALIAS_OFF;
		}
		else if (key == KEY_INTERPOLATION) {
			return doBilinearSampling ? VALUE_INTERPOLATION_BILINEAR
					: VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
		}
		else if (key == KEY_TEXT_ANTIALIASING) {
			return doAntialiasFont ? VALUE_TEXT_ANTIALIAS_ON
					: VALUE_TEXT_ANTIALIAS_OFF;
		}
    	return null;
    }

    /**
     * Equality and hash use the name, so putAll finds a map entry keyed by an equal-named Key. put
     * and get, however, match only the constants themselves.
     */
    public static class Key  {

		private String name;
	
		public Key(String name) {
			this.name = name;
		}
	
		@Override
		public boolean equals(Object object) {
			if (object instanceof Key) {
			    return name.equals(((Key) object).name);
			}
			return false;
		}
	
		@Override
		public int hashCode() {
			return name.hashCode();
		}
    }

}
