/*
 * Formats times held as microsecond counts into display labels and query literals. Label forms
 * split a duration into day-to-microsecond parts or use the locale date format. Query forms give a
 * "D HH:MM:SS.ffffff" duration, or a date with six fractional digits and the default zone's raw
 * offset. Label ranges show the end plus one; query ranges show it as given.
 */
package com.draleto.xray.utils;

import com.draleto.xray.data.TimeRange;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class TimeDataUtils {

    /**
     * Splits a microsecond duration into parts and prints only the non-zero ones, e.g. 90061000001
     * gives "1d 1h 1m 1s 1μs". Zero gives "0" and null gives "". Every part except μs is followed
     * by a space, so the text can end in one.
     */
    public static String timeToLabelString(Long time) {
        String result = "";
        if(time != null){
            long micros = time % 1000;
            long millis = time / 1000 % 1000;
            long seconds = time / 1000 / 1000 % 60;
            long minutes = time / 1000 / 1000 / 60 % 60;
            long hours = time / 1000 / 1000 / 60 / 60 % 24;
            long days = time / 1000 / 1000 / 60 / 60 / 24;
            // Java's remainder keeps the dividend's sign, so for a negative time every part is
            // negative. They are flipped and a single "-" is put in front, e.g. -1500 gives "-1ms
            // 500μs".
            if(time < 0){
                micros = - micros;
                millis = - millis;
                seconds = - seconds;
                minutes = - minutes;
                hours = - hours;
                days = - days;
                result = result + "-";
            }
            if(days > 0) {
                result = result + days + "d ";
            }
            if(hours > 0) {
                result = result + hours + "h ";
            }
            if(minutes > 0) {
                result = result + minutes + "m ";
            }
            if(seconds > 0) {
                result = result + seconds + "s ";
            }
            if(millis > 0) {
                result = result + millis + "ms ";
            }
            if(micros > 0) {
                result = result + micros + "μs";
            }
            // The result is only still empty here for a zero time, so this prints "0".
            if(result.isEmpty()) {
                result = result + micros;
            }
        }
        return result;
    }

    public static String timeRangeToString(Long start, Long end) {
        // end is unboxed for the +1, so it must not be null, and the range end appears one
        // microsecond later than passed.
        return "between " + timeToLabelString(start) + " and "+ timeToLabelString(end + 1);
    }

    public static String timeRangeToString(TimeRange timeRange){
        return "between " + timeToLabelString(timeRange.getBegin()) + " and "+ timeToLabelString(timeRange.getEnd() + 1);
    }

    public static String timeToQueryString(Long time){
        String string = "";
        if(time != null) {
            // Six fractional digits come from the remainder within a whole second, e.g. 3723000005
            // gives "0 01:02:03.000005".
            long micros  = time % 1000000;
            long seconds = time / 1000 / 1000 % 60;
            long minutes = time / 1000 / 1000 / 60 % 60;
            long hours   = time / 1000 / 1000 / 60 / 60 % 24;
            long days    = time / 1000 / 1000 / 60 / 60 / 24 % 60;
            string = String.format(Locale.getDefault(),"%d %02d:%02d:%02d.%06d", days, hours, minutes, seconds, micros);
        }
        return string;
    }

    public static String timeRangeToQueryString(Long start, Long end) {
        // Unlike the label form, the end is used as given.
        return "between '" + timeToQueryString(start) +"' and '"+timeToQueryString(end) + "'";
    }

    public static String dateToQueryString(Long time){
        String string = "";
        if(time != null) {
            // time is epoch microseconds. The millisecond part goes through SimpleDateFormat, and
            // the last three microsecond digits are appended, so the fraction has six digits.
            long micros = time % 1000;
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
            Date date = new Date(time / 1000);
            String mics = String.format(Locale.getDefault(), "%03d", micros);
            string = dateFormat.format(date) + mics + " ";
            // getRawOffset ignores daylight saving. Integer division truncates toward zero, so a
            // raw offset of -12600000 ms gives hours -3 and minutes 30, printed "-03:30".
            int tzOffsetInMillis = TimeZone.getDefault().getRawOffset();
            int minutesOffset = Math.abs(tzOffsetInMillis % (60 * 60 * 1000) / (60 * 1000));
            int hoursOffset = tzOffsetInMillis / (60 * 60 * 1000);
            if (hoursOffset >= 0) {
                string = string + "+";
            } else {
                string = string + "-";
            }
            string = string + String.format(Locale.getDefault(), "%02d:%02d", Math.abs(hoursOffset), minutesOffset);
        }
        return string;
    }

    public static String dateToLabelString(Long time){
        // Microseconds are cut to milliseconds for the locale's medium date and time style.
        return time == null ? "" : "" + SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.MEDIUM, Locale.getDefault()).format(new Date(time/1000));
    }

    public static String dateRangeToQueryString(Long start, Long end) {
        return "between '" + dateToQueryString(start) +"' and '"+ dateToQueryString(end) + "'";
    }

    public static String dateRangeToQueryString(TimeRange timeRange){
        return "between '" + dateToQueryString(timeRange.getBegin()) +"' and '"+ dateToQueryString(timeRange.getEnd()) + "'";
    }

    public static String dateRangeToLabelString(TimeRange timeRange){
        // A null range gives " - ". The end is shown one microsecond later, as in the other label
        // ranges.
        return (timeRange != null?dateToLabelString(timeRange.getBegin()):"") + " - " + (timeRange != null?dateToLabelString(timeRange.getEnd() + 1):"");
    }

    public static String timeRangeToLabelString(TimeRange timeRange){
        return (timeRange != null?timeToLabelString(timeRange.getBegin()):"") + " - " + (timeRange != null?timeToLabelString(timeRange.getEnd() + 1):"");
    }
}
