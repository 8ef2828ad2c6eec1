/*
 * Gathers enums used to describe calendar positions: calendar fields, start or end snaps for a
 * field, adjustment types, weekdays and months. CalendarField.getCalFieldAdjustment and
 * CalFieldAdjust.getCalendarField convert in both directions, as do
 * DayOfWeek.getDateTimeAdjustment and DayOfWeekAdjust.getDayOfWeek. A round trip returns the
 * original constant for every field that has adjustments and for every weekday.
 */
package com.draleto.xray.data.viewlet;

/**
 * Only acts as a namespace for the nested enums; it has no state of its own.
 */
public class UsecCalendar {

    /**
     * Each constant pairs a field with either its start or its end, and the seven fields here are
     * the only ones that can be adjusted.
     */
    public enum CalFieldAdjust {
        YEAR_START, YEAR_END,
        MONTH_START, MONTH_END,
        WEEK_START, WEEK_END,
        DAY_START, DAY_END,
        HOUR_START, HOUR_END,
        MINUTE_START, MINUTE_END,
        SECOND_START, SECOND_END;

        /**
         * Maps both the _START and the _END constant to the same field; for example HOUR_END gives
         * HOUR.
         */
        public CalendarField getCalendarField() {
            switch (this) {
                case YEAR_START: case YEAR_END:
                    return CalendarField.YEAR;
                case MONTH_START: case MONTH_END:
                    return CalendarField.MONTH;
                case WEEK_START: case WEEK_END:
                    return CalendarField.WEEK;
                case DAY_START: case DAY_END:
                    return CalendarField.DAY;
                case HOUR_START: case HOUR_END:
                    return CalendarField.HOUR;
                case MINUTE_START: case MINUTE_END:
                    return CalendarField.MINUTE;
                case SECOND_START: case SECOND_END:
                    return CalendarField.SECOND;
                default:
                    return null;
            }
        }
    }

    /**
     * The label is the field name without separators, for example WEEK_OF_YEAR has "WeekOfYear".
     */
    public enum CalendarField {
        YEAR("Year"), MONTH("Month"), DAY("Day"), DAY_OF_WEEK("DayOfWeek"), DAY_OF_YEAR("DayOfYear"),
        HOUR("Hour"), MINUTE("Minute"), SECOND("Second"), MILLISECOND("Millisecond"), MICROSECOND("Microsecond"),
        WEEK("Week"), WEEK_OF_YEAR("WeekOfYear");

        String label;

        CalendarField(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Only END selects the _END constant; START, NONE and null all select _START, so HOUR with
         * END gives HOUR_END and HOUR with NONE gives HOUR_START.
         */
        public CalFieldAdjust getCalFieldAdjustment(AdjustTypes adjustType) {
            switch (this) {
                case YEAR:
                    return adjustType == AdjustTypes.END ? CalFieldAdjust.YEAR_END : CalFieldAdjust.YEAR_START;
                case MONTH:
                    return adjustType == AdjustTypes.END ? CalFieldAdjust.MONTH_END : CalFieldAdjust.MONTH_START;
                case WEEK:
                    return adjustType == AdjustTypes.END ? CalFieldAdjust.WEEK_END : CalFieldAdjust.WEEK_START;
                case DAY:
                    return adjustType == AdjustTypes.END ? CalFieldAdjust.DAY_END : CalFieldAdjust.DAY_START;
                case HOUR:
                    return adjustType == AdjustTypes.END ? CalFieldAdjust.HOUR_END : CalFieldAdjust.HOUR_START;
                case MINUTE:
                    return adjustType == AdjustTypes.END ? CalFieldAdjust.MINUTE_END : CalFieldAdjust.MINUTE_START;
                case SECOND:
                    return adjustType == AdjustTypes.END ? CalFieldAdjust.SECOND_END : CalFieldAdjust.SECOND_START;
                // DAY_OF_WEEK, DAY_OF_YEAR, MILLISECOND, MICROSECOND and WEEK_OF_YEAR have no
                // adjustment and return null.
                default:
                    return null;
            }
        }
    }

    /**
     * NONE has no separate mapping in the converters, which treat it like START.
     */
    public enum AdjustTypes {
        NONE, START, END
    }

    /**
     * Declared from SUNDAY to SATURDAY, so SUNDAY has ordinal 0.
     */
    public enum DayOfWeek {
        SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY;

        /**
         * As with calendar fields, anything other than END selects the day's _START constant.
         */
        public DayOfWeekAdjust getDateTimeAdjustment(AdjustTypes adjustType) {
            switch (this) {
                case SUNDAY:
                    return adjustType == AdjustTypes.END ? DayOfWeekAdjust.SUNDAY_END : DayOfWeekAdjust.SUNDAY_START;
                case MONDAY:
                    return adjustType == AdjustTypes.END ? DayOfWeekAdjust.MONDAY_END : DayOfWeekAdjust.MONDAY_START;
                case TUESDAY:
                    return adjustType == AdjustTypes.END ? DayOfWeekAdjust.TUESDAY_END : DayOfWeekAdjust.TUESDAY_START;
                case WEDNESDAY:
                    return adjustType == AdjustTypes.END ? DayOfWeekAdjust.WEDNESDAY_END : DayOfWeekAdjust.WEDNESDAY_START;
                case THURSDAY:
                    return adjustType == AdjustTypes.END ? DayOfWeekAdjust.THURSDAY_END : DayOfWeekAdjust.THURSDAY_START;
                case FRIDAY:
                    return adjustType == AdjustTypes.END ? DayOfWeekAdjust.FRIDAY_END : DayOfWeekAdjust.FRIDAY_START;
                case SATURDAY:
                    return adjustType == AdjustTypes.END ? DayOfWeekAdjust.SATURDAY_END : DayOfWeekAdjust.SATURDAY_START;
                default:
                    return null;
            }
        }
    }

    public enum DayOfWeekAdjust {
        SUNDAY_START, SUNDAY_END, MONDAY_START, MONDAY_END, TUESDAY_START, TUESDAY_END, WEDNESDAY_START, WEDNESDAY_END,
        THURSDAY_START, THURSDAY_END, FRIDAY_START, FRIDAY_END, SATURDAY_START, SATURDAY_END;

        /**
         * Both the start and end constants of a day map back to that day.
         */
        public DayOfWeek getDayOfWeek() {
            switch (this) {
                case SUNDAY_START: case SUNDAY_END:
                    return DayOfWeek.SUNDAY;
                case MONDAY_START: case MONDAY_END:
                    return DayOfWeek.MONDAY;
                case TUESDAY_START: case TUESDAY_END:
                    return DayOfWeek.TUESDAY;
                case WEDNESDAY_START: case WEDNESDAY_END:
                    return DayOfWeek.WEDNESDAY;
                case THURSDAY_START: case THURSDAY_END:
                    return DayOfWeek.THURSDAY;
                case FRIDAY_START: case FRIDAY_END:
                    return DayOfWeek.FRIDAY;
                case SATURDAY_START: case SATURDAY_END:
                    return DayOfWeek.SATURDAY;
                default:
                    return null;
            }
        }
    }

    /**
     * Declared in calendar order, so JANUARY has ordinal 0.
     */
    public enum MonthOfYear {
        JANUARY, FEBRUARY, MARCH, APRIL, MAY, JUNE, JULY, AUGUST, SEPTEMBER, OCTOBER, NOVEMBER, DECEMBER
    }

}
