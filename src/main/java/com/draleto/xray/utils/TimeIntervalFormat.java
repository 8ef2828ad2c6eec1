package com.draleto.xray.utils;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * A NumberFormat that prints each number as a microsecond duration using timeToLabelString.
 */
public class TimeIntervalFormat extends NumberFormat {

    @Override
    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
        // toAppendTo and pos are ignored, and the returned buffer holds only this value.
        // Fractional microseconds are truncated.
        return new StringBuffer(TimeDataUtils.timeToLabelString((long)number));
    }

    @Override
    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
        return new StringBuffer(TimeDataUtils.timeToLabelString(number));
    }

    @Override
    public Number parse(String source, ParsePosition parsePosition) {
        // Parses a plain decimal. parsePosition is not read; its index is set to the end of source.
        double value = Double.parseDouble(source);
        parsePosition.setIndex(source.length());
        return value;
    }
}
