/*
 * Maps labels, palette ids and objective strings to Android color ints or chart Color objects. A
 * label first looks for a ColorPallete entry with the same name, ignoring case, and only entries
 * whose id is at most values().length - 11 count. Otherwise the label is hashed and the hex digits
 * of that hash become the color. Objective strings map to the MET_* palette entries, and any other
 * value falls back to the hash path of pickColor. manipulateColor scales the RGB channels of a
 * color that is already built.
 */
package com.draleto.xray.utils;

import android.graphics.Color;

import com.draleto.xray.data.enums.ColorPallete;
import com.draleto.xray.data.enums.ObjectivesMet;

import java.util.ArrayList;
import java.util.List;

public class ColorUtils {
    public static int pickColor(String label) {
        if (null == label)
            return ColorPallete.ORANGE.getColor();

        //check if there is a reserved color for this label
        for (ColorPallete color : ColorPallete.values()) {
            // Upper-casing before equalsIgnoreCase changes nothing about the match, which stays
            // case-insensitive.
            if (color.getName().equalsIgnoreCase(label.toUpperCase())) {
                if (color.getId() <= ColorPallete.values().length - 11) {
                    return color.getColor();
                }
            }
        }

        //if there is no reserved color, generate the color label hash code
        String label_colour = Integer.toHexString(labelColorHashCode(label.replaceAll("\n", "").replaceAll(", ", ",").trim())).replaceAll("0", "");
        // The padding keeps substring from throwing when few digits are left. For "A", the hash 65
        // is 0x41, which becomes "41000000" and then "#410000".
        label_colour += "000000";
        label_colour = label_colour.substring(0, 6);
        label_colour = "#" + label_colour;

        return Color.parseColor(label_colour.substring(0, 7));
    }

    /**
     * Uses the same hashing as pickColor but reads the first six hex digits as red, green and blue
     * pairs. Without a label it picks a palette entry by id, with ORANGE as the fallback.
     */
    public static lt.selmera.chart.android.stubs.java.awt.Color pickChartColor(int colorId, String label, boolean lighterColor) {
        if (null != label) {
            //check if there is a reserved color for this label
            for (ColorPallete color : ColorPallete.values()) {
                if (color.getName().equalsIgnoreCase(label.toUpperCase())) {
                    if (color.getId() <= ColorPallete.values().length - 11) {
                        return color.getChartColor1();
                    }
                }
            }

            //if there is no reserved color, generate the color label hash code
            String label_colour = Integer.toHexString(labelColorHashCode(label.replaceAll("\n", "").replaceAll(", ", ",").trim())).replaceAll("0", "");
            label_colour += "000000";
            int colorBase = 16;
            // For label "A" the digits are "41000000", so red is 0x41 = 65 and green and blue are
            // 0.
            int blue = Integer.parseInt(label_colour.substring(4, 6), colorBase);
            int green = Integer.parseInt(label_colour.substring(2, 4), colorBase);
            int red = Integer.parseInt(label_colour.substring(0, 2), colorBase);

            return new lt.selmera.chart.android.stubs.java.awt.Color(red, green, blue);
        } else {
            // colorId is reduced only when it is greater than the palette size. An id equal to the
            // size, or a negative id, matches no entry unless one has that id, and then ORANGE is
            // used.
            if (colorId > ColorPallete.values().length) {
                colorId %= ColorPallete.values().length;
            }
            for (ColorPallete color : ColorPallete.values()) {
                if (color.getId() == colorId) {
                    return lighterColor ? color.getChartColor1() : color.getChartColor2();
                }
            }

            return lighterColor ? ColorPallete.ORANGE.getChartColor1() : ColorPallete.ORANGE.getChartColor2();
        }
    }

    /**
     * Walks the string from its last code point to its first, computing hash * 31 + code with int
     * overflow wrapping. For "AB": 66, then 66 * 31 + 65 = 2111.
     */
    private static int labelColorHashCode (String text) {
        int hash = 0;
        for (int i = text.length() - 1; i >= 0; i -= 1) {
            int code = text.codePointAt(i);
            hash = (hash << 5) - hash + code;
        }

        return hash;
    }

    public static List<ColorPallete> getSparklineColors () {
        // A new list is built on each call, in the order BLUE, CYAN, RED, WHITE.
        List<ColorPallete> colors = new ArrayList<>();
        colors.add(ColorPallete.BLUE);
        colors.add(ColorPallete.CYAN);
        colors.add(ColorPallete.RED);
        colors.add(ColorPallete.WHITE);
        return colors;
    }

    /**
     * A factor above 1 lightens and below 1 darkens, and alpha is kept. Channels are capped at
     * 255, so red 200 times 1.5 gives 255.
     */
    public static int manipulateColor(int color, float factor) {
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        return Color.argb(a,
                Math.min(r,255),
                Math.min(g,255),
                Math.min(b,255));
    }

    public static int getObjectiveColor(String objectives) {
        if (null != objectives) {
            // The comparison is exact and case-sensitive after trimming. Null, blank or unknown
            // text falls through to the hash color.
            objectives = objectives.trim();
            if (objectives.length() > 0) {
                if (objectives.equals(ObjectivesMet.ALL.getLabel())) {
                    return ColorPallete.MET_ALL.getColor();
                } else if (objectives.equals(ObjectivesMet.PARTIAL.getLabel())) {
                    return ColorPallete.MET_PARTIAL.getColor();
                } else if (objectives.equals(ObjectivesMet.NONE.getLabel())) {
                    return ColorPallete.MET_NONE.getColor();
                }
            }
        }
        return ColorUtils.pickColor("");
    }
}
