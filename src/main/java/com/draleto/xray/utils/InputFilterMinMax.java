/*
 * Accepts an edit only when the resulting text parses as a double within the bounds, which may be
 * given in either order.
 */
package com.draleto.xray.utils;

import android.text.InputFilter;
import android.text.Spanned;

/***
 * InputFilterMinMax extends the InputFilter class to give a text field a range filter
 */
public class InputFilterMinMax implements InputFilter {
    private double min, max;

    public InputFilterMinMax(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public InputFilterMinMax(String min, String max) {
        this.min = Double.parseDouble(min);
        this.max = Double.parseDouble(max);
    }

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // Rebuilds the text as it would be after the edit: the replaced range is removed and
            // source is inserted at dstart. For "12" with "3" typed at the end, input is 123.
            String oldText = dest.toString().substring(0, dstart) + dest.toString().substring(dend);
            double input = Double.parseDouble(oldText.substring(0, dstart) + source.toString() + oldText.substring(dstart));

            // Any non-empty insertion after position 0 is rejected while the text starts with "0",
            // so "0" cannot become "05" or "0.5".
            if (dest.toString().startsWith("0") && dstart > 0 && !source.toString().isEmpty()) {
                return "";
            } else {
                if (isInRange(min, max, input)) {
                    // Returning null keeps source as typed, while returning "" discards it.
                    return null;
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return "";
    }

    private boolean isInRange(double min, double max, double number) {
        // With equal bounds only that exact value passes. For min 5 and max 1, the value 3 passes.
        return max > min ? number >= min && number <= max : number >= max && number <= min;
    }
}
