package lt.selmera.chart.util;

import java.util.Date;
import java.util.StringTokenizer;

import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.style.enums.PaintMode;

/**
 * <p>
 * Parse util
 * 
 */
public final class ParseUtil {
    private ParseUtil() {
    }

    /**
     * <p>
     * Converts the string color into System color.
     * 
     * @param color description in String object
     * @return parsed color
     * 
     */
    public static Color getColor(String color) {
        // A null name is treated like "random", and lowercasing makes every name match
        // case-insensitively.
        String colorStr = (color == null) ? "random" : color.toLowerCase();
        Color colorObject = null;
        if (colorStr.equals("random")) {
            // get the random color
            int redRand = (int) (Math.random() * 255);
            int greenRand = (int) (Math.random() * 255);
            int blueRand = (int) (Math.random() * 255);
            // Each channel falls in 0..254 because Math.random() is below 1 and the cast
            // truncates, so 255 is never produced; every call gives a new color.
            Color temp = new Color(redRand, greenRand, blueRand);
            colorObject = temp;
        } else if (colorStr.equals("transparent")) {
            // get the transparent color
            Color temp = new Color(0, 0, 0, 0);
            colorObject = temp;
        } else {
            // get the required system color
            try {
                // Looks up a public static field of Color named by the lowercased string. A
                // missing field, or a field that is not a Color (cast on the next line), lands in
                // the catch.
                Object o = Color.class.getField(colorStr).get(null);
                colorObject = (Color) o;
            } catch (Exception e) {
                // Only the "#rrggbb" form with exactly six hex digits is accepted; "#fff" and
                // other lengths get a random color.
                if (colorStr.length() > 0 && colorStr.startsWith("#")
                        && colorStr.length() == 7) {
                    // For example, "#ff8000" parses to 0xFF8000 (16744448). A non-hex digit makes
                    // parseInt throw NumberFormatException out of this method, since this is
                    // already inside the catch.
                    int _color = Integer.parseInt(colorStr.substring(1, 7), 16);
                    Color temp = new Color(_color);
                    colorObject = temp;
                } else {
                    // if it is not system color then get the random color
                    int redRand = (int) (Math.random() * 255);
                    int greenRand = (int) (Math.random() * 255);
                    int blueRand = (int) (Math.random() * 255);
                    Color temp = new Color(redRand, greenRand, blueRand);
                    colorObject = temp;
                }
            }
        }
        return colorObject;
    }

    /**
     * <p>
     * Parses the double.
     * 
     * @param value string representing double value
     * @return parsed double
     * 
     */
    public static double parseDouble(String value) {
        // Unparsable text yields 0. A null value makes Double.parseDouble throw
        // NullPointerException, which is not caught.
        double result = 0;
        try {
            result = Double.parseDouble(value);
        } catch (NumberFormatException e) {
        }
        return result;
    }

    /**
     * <p>
     * Parses the float.
     * 
     * @param value string representing float value
     * @return parsed float
     * 
     */
    public static float parseFloat(String value) {
        // Unparsable text yields 0f. A null value throws NullPointerException, which is not
        // caught.
        float result = 0;
        try {
            result = Float.parseFloat(value);
        } catch (NumberFormatException e) {
        }
        return result;
    }

    /**
     * <p>
     * Parses the integer.
     * 
     * @param value string representing integer value
     * @return parsed integer
     * 
     */
    public static int parseInteger(String value) {
        return parseInteger(value, 0);
    }

    /**
     * <p>
     * Parses the integer.
     * 
     * @param value string representing integer value
     * @param def value to be returned if an error happens while parsing value
     * @return parsed integer
     * 
     */
    public static int parseInteger(String value, int def) {
        // Integer.parseInt throws NumberFormatException for null too, so both null and bad text
        // return def.
        int result = def;
        try {
            result = Integer.parseInt(value);
        } catch (NumberFormatException e) {
        }
        return result;
    }

    /**
     * <p>
     * Parses boolean
     * 
     * @param value string representing boolean value
     * @return parsed boolean
     * 
     */
    public static boolean parseBoolean(String value) {
        // A null value throws NullPointerException. Only "true", in any case, gives true.
        value = value.toLowerCase();
        if (value.equals("true")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * <p>
     * Parses interval
     * 
     * @param interval string representing interval
     * @return parsed interval
     * 
     */
    public static Object[] getInterval(String interval) {
        // The delimiter flag keeps each ":" as its own token. For example, "1:5" gives "1", ":",
        // "5", and "a:b:c:d" splits at its middle colon into "a:b" and "c:d".
        StringTokenizer tokenizer = new StringTokenizer(interval, ":", true);

        // interval[0] - lower value, interval[1] - upper value
        Object[] result = new Object[] { "", "" };
        // The count includes the ":" tokens. An empty string gives 0, and the skip below then
        // throws NoSuchElementException.
        int size = tokenizer.countTokens(), i = 0;

        // set lower interval value
        // the first half tokens represent the lower value
        while (i < (interval.startsWith(":") ? 0 : size / 2)) {
            String value = tokenizer.nextToken();
            result[0] = result[0] + value;
            i++;
        }

        // ignore ":"
        tokenizer.nextToken();

        // set upper interval value
        // the second half tokens represent the upper value
        while (i < size - 1) {
            String value = tokenizer.nextToken();
            result[1] = result[1] + value;
            i++;
        }
        return result;
    }

    /**
     * <p>
     * Parses style
     * 
     * @param style string representing style
     * @return parsed style
     * 
     */
    public static int getStyle(String style) {
        // font style values: 0 plain, 1 bold, 2 italic, 3 bold italic
        if (style != null) {
            // Matching ignores case. Null or an unknown name maps to 0 (plain).
            if (style.toLowerCase().equals("plain")) {
                return 0;
            } else if (style.toLowerCase().equals("italic")) {
                return 2;
            } else if (style.toLowerCase().equals("bold")) {
                return 1;
            } else if (style.toLowerCase().equals("bolditalic")) {
                return 3;
            }
        }
        return 0;
    }

    /**
     * <p>
     * Gets color
     * 
     * @param color parsed color
     * @return string representing color
     * 
     */
    public static String getColor(Color color) {
        if (color != null) {
            String red = Integer.toHexString(color.getRed());
            // Pads each channel to two hex digits, so 10 becomes "0a" and Color(255,128,0) gives
            // "#ff8000". Alpha is dropped.
            red = red.length() == 1 ? "0" + red : red;
            String green = Integer.toHexString(color.getGreen());
            green = green.length() == 1 ? "0" + green : green;
            String blue = Integer.toHexString(color.getBlue());
            blue = blue.length() == 1 ? "0" + blue : blue;
            return "#" + red + green + blue;
        }
        // A null color maps to the name "white", which getColor(String) can read back through the
        // Color field lookup.
        return "white";
    }

    /**
     * <p>
     * Gets fill style
     * 
     * @param painterType parsed painter type
     * @return string representing painter type
     * 
     */
    public static String getFillStyle(PaintMode painterType) {
        // A null mode throws NullPointerException at the switch. Every mode other than hatch and
        // gradient maps to "simple".
        switch (painterType) {
        case HATCH_PAINT:
            return "hatch";
        case GRADIENT_PAINT:
            return "gradient";
        default:
            return "simple";
        }
    }

    /**
     * <p>
     * Returns true if obj1 < obj2 and false otherwise
     * 
     * @param object1 first object
     * @param object2 second object
     * @return boolean representing is first object less than the second one
     * 
     */
    public static boolean isSmaller(Object object1, Object object2) {
        try {
            // Dates compare by milliseconds and are checked before Numbers. Any exception is
            // swallowed and gives false.
            if (object1 instanceof Date && object2 instanceof Date) {
                return ((Date) object1).getTime() < ((Date) object2).getTime();
            } else if (object1 instanceof Number && object2 instanceof Number) {
                double value1 = ((Number) object1).doubleValue(), value2 = ((Number) object2)
                        .doubleValue();
                // Values that DoubleComparator.equals treats as equal are not smaller, even when
                // value1 < value2.
                return value1 < value2 && !DoubleComparator.equals(value1, value2);
            } else if (object1 != null
                    && object2 != null
                    && (object1.getClass().getName().compareTo(
                            object2.getClass().getName()) != 0)) {
                // Non-null objects whose class names differ always return true, in either argument
                // order. Same-class objects that are not Dates or Numbers return false.
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * <p>
     * Gets style
     * 
     * @param style parsed style
     * @return string representing style
     * 
     */
    public static String getStyle(int style) {
        // Any value outside 1..3 maps to "plain", mirroring getStyle(String).
        String res = "plain";
        // font style values: 1 bold, 2 italic, 3 bold italic
        switch (style) {
        case 1:
            res = "bold";
            break;
        case 2:
            res = "italic";
            break;
        case 3:
            res = "bolditalic";
            break;
        }
        return res;
    }
}
