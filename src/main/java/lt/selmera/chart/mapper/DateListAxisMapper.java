package lt.selmera.chart.mapper;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.text.AbstractTextPainter;
import lt.selmera.chart.util.DoubleComparator;

/**
 * The DateListAxisMapper class is used for mapping an ordered array of dates to the coordinate axis in the chart
 * plot.
 */
public class DateListAxisMapper extends CountableAxisMapper {

    private static final long serialVersionUID = -2377926796506241874L;

    private double startMark;
    private double endMark;

    private int startingScaleUnits = Calendar.YEAR;
    private int finestScaleUnits = Calendar.SECOND;
    private Calendar calendar;
    private DateFormat dateFormat;
    private Date[] dates;
    private int startViewI;
    private int endViewI;
    private final AxisMapperRangeListener rangeListener = new RangeListener();
    private AxisMapperRange mapperRange;
    private AxisScale scale;
    private Hashtable<Integer, DateFormat> dateFormatHash = new Hashtable<Integer, DateFormat>();
    private Hashtable<Integer, SimpleDateFormat> defaultDateFormat = new Hashtable<Integer, SimpleDateFormat>();

    private boolean showAllTicks = false;

    /**
     * DateListAxisMapper constructor
     * 
     * @param dates
     *            ordered list of dates, which will be displayed on the axis
     * @param mapperRange
     *            view range of the axis
     */
    public DateListAxisMapper(Date[] dates, AxisMapperRange mapperRange) {
        // The array is checked for nulls before any state is stored. Ascending order is assumed
        // but not checked.
        for (Date date : dates) {
            if (date == null) {
                throw new IllegalArgumentException("There are null values in the date array.");
            }
        }
        initDefaultFormats();
        this.dates = dates;
        this.mapperRange = mapperRange;
        this.mapperRange.addListener(rangeListener);
        // The default-zone calendar is shared by every scale, and each scale moves its time while
        // placing marks and labels.
        this.calendar = Calendar.getInstance();
        this.dateFormat = DateFormat.getInstance();
        adjustViewRange();
    }

    /**
     * DateListAxisMapper constructor. Use method <code>getViewRange()</code> to adjust the axis view range.
     * 
     * @param dates
     *            ordered list of dates, which will be displayed on the axis
     */
    public DateListAxisMapper(Date[] dates) {
        this(dates, new SimpleAxisMapperRange());
    }

    private void initDefaultFormats() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy");
        defaultDateFormat.put(Calendar.YEAR, format);
        format = new SimpleDateFormat("MMM");
        defaultDateFormat.put(Calendar.MONTH, format);
        format = new SimpleDateFormat("dd");
        defaultDateFormat.put(Calendar.DAY_OF_MONTH, format);
        format = new SimpleDateFormat("W");
        defaultDateFormat.put(Calendar.WEEK_OF_MONTH, format);
        format = new SimpleDateFormat("hh");
        defaultDateFormat.put(Calendar.HOUR, format);
        format = new SimpleDateFormat("HH");
        defaultDateFormat.put(Calendar.HOUR_OF_DAY, format);
        format = new SimpleDateFormat("mm");
        defaultDateFormat.put(Calendar.MINUTE, format);
        format = new SimpleDateFormat("ss");
        defaultDateFormat.put(Calendar.SECOND, format);
        format = new SimpleDateFormat("SSS");
        defaultDateFormat.put(Calendar.MILLISECOND, format);
    }

    /**
     * Each unit steps to the next finer one. HOUR and HOUR_OF_DAY both step to MINUTE, and
     * MILLISECOND has no finer scale.
     */
    private DateScale getSubscale(int unit) {
        switch (unit) {
        case Calendar.YEAR:
            return new DefaultDateScale(Calendar.MONTH);
        case Calendar.MONTH:
            return new DefaultDateScale(Calendar.DAY_OF_MONTH);
        case Calendar.DAY_OF_MONTH:
            return new DefaultDateScale(Calendar.HOUR_OF_DAY);
        case Calendar.HOUR:
        case Calendar.HOUR_OF_DAY:
            return new DefaultDateScale(Calendar.MINUTE);
        case Calendar.MINUTE:
            return new DefaultDateScale(Calendar.SECOND);
        case Calendar.SECOND:
            return new DefaultDateScale(Calendar.MILLISECOND);
        case Calendar.MILLISECOND:
            return null;
        }
        throw new IllegalArgumentException("Illegal date scale units");
    }

    /**
     * Accepts exactly the units getSubscale handles. WEEK_OF_MONTH is rejected, so it can only
     * ever use its default format.
     */
    private void validateScale(int units) {
        switch (units) {
        case Calendar.YEAR:
            break;
        case Calendar.MONTH:
            break;
        case Calendar.DAY_OF_MONTH:
            break;
        case Calendar.HOUR:
            break;
        case Calendar.HOUR_OF_DAY:
            break;
        case Calendar.MINUTE:
            break;
        case Calendar.SECOND:
            break;
        case Calendar.MILLISECOND:
            break;
        default:
            throw new IllegalArgumentException("Illegal date scale units");
        }

    }

    /**
     * Sets the calendar that will be used in that class' methods
     * 
     * @param calendar
     *            calendar to be used
     */
    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    /**
     * Sets the field unit, which is used for defining the default axis scale.
     * 
     * @param units
     *            that has been currently set. Default - <code>Calendar.YEAR</code>.
     */
    public void setStartingScaleUnits(int units) {
        validateScale(units);
        this.startingScaleUnits = units;
        // Clearing the scale makes getScale rebuild it with the new units on the next call.
        this.scale = null;
    }

    /**
     * Sets the smallest axes field unit used for the default axis scale.
     * 
     * @param units
     *            that has been currently set. Default - <code>Calendar.SECOND</code>.
     */
    public void setFinestScaleUnits(int units) {
        validateScale(units);
        this.finestScaleUnits = units;
        this.scale = null;
    }

    /**
     * Sets the date format, which is used by axes scale to decode dates to strings.
     * 
     * @param format
     *            the new date format.
     * @param scaleUnits
     *            scale units by which the format can be associated
     * @see java.util.Calendar
     */
    public void setDateFormat(DateFormat format, int scaleUnits) {
        validateScale(scaleUnits);
        // A null removes only the per-unit format. The format used by formatKey stays the last
        // non-null one given.
        if (format != null) {
            this.dateFormatHash.put(scaleUnits, format);
            this.dateFormat = format;
        } else
            dateFormatHash.remove(scaleUnits);
        this.scale = null;
    }

    /**
     * Returns the current calendar that is used in that class' methods
     * 
     * @return the current calendar
     */
    public Calendar getCalendar() {
        return this.calendar;
    }

    /**
     * Returns the date format, which is used.
     * 
     * @param scaleUnits
     *            scale units by which the format can be associated
     * @return Current date format
     */
    public DateFormat getDateFormat(int scaleUnits) {
        validateScale(scaleUnits);
        return dateFormatHash.get(scaleUnits);
    }

    /**
     * @return view range of the axis
     */
    @Override
    public AxisMapperRange getViewRange() {
        return mapperRange;
    }

    /**
     * Sets the mapper's date list
     * 
     * @param dates
     *            the new date array.
     */
    public void setDates(Date[] dates) {
        for (Date date : dates) {
            if (date == null) {
                throw new IllegalArgumentException("There are null values in the date array.");
            }
        }
        this.dates = dates;
        double min = mapperRange.getMinimum().doubleValue();
        double max = mapperRange.getMaximum().doubleValue();
        // When the range is already the full [0,1] span, the view is recomputed and listeners are
        // told here. Otherwise the range is reset to [0,1].
        if (DoubleComparator.equals(min, 0) && DoubleComparator.equals(max, 1)) {
            adjustViewRange();
            fireMappingChanged();
        } else
            mapperRange.setRange(0, 1);
        scale = null;
    }

    /**
     * Adds new date to the list of dates that are used by the mapper
     * 
     * @param date
     *            date that has to be added to the dates list
     */
    public void addDate(Date date) {
        if (date == null) {
            throw new IllegalArgumentException("Null is not allowed for the dates.");
        }
        // Duplicates are compared by millisecond value. The new date is appended at the end, so it
        // must be later than every existing date for findDate to keep working.
        for (Date mapDate : dates) {
            if (mapDate.getTime() == date.getTime()) {
                throw new IllegalArgumentException("This date already was added to the date list.");
            }
        }
        Date[] newDates = new Date[dates.length + 1];
        System.arraycopy(dates, 0, newDates, 0, dates.length);
        newDates[newDates.length - 1] = date;
        dates = newDates;
        scale = null;
        adjustViewRange();
        fireMappingChanged();
    }

    /**
     * Sets the new date range that has to be visible on the axis
     * 
     * @param date1
     *            start of the date range
     * @param date2
     *            end of the date range
     */
    public void setVisibleRange(Date date1, Date date2) {
        // Both ends are clamped to the first and last dates. A clamped time must still equal a
        // registered date, or findDate throws. Needs at least one date.
        long startDate = dates[0].getTime();
        long endDate = dates[dates.length - 1].getTime();

        long time1 = Math.max(Math.min(date1.getTime(), endDate), startDate);
        long time2 = Math.min(Math.max(date2.getTime(), startDate), endDate);
        if (time1 == time2) {
            throw new IllegalArgumentException("Visible range must be greater than 0 miliseconds");
        }
        startViewI = findDate(dates, time1);
        endViewI = Math.max(0, findDate(dates, time2));
        startMark = 0;
        endMark = 0;
        // Each index gets an equal slot of n here. Example: 5 dates with indices 1 to 3 give the
        // range [0.2, 0.8].
        mapperRange.setRange(startViewI / (double) dates.length, (endViewI + 1) / (double) dates.length);
        scale = null;
    }

    private void adjustViewRange() {
        // Picks the first and last dates whose slot centre (i+0.5)/n lies inside the range.
        // Example: n=10, range [0.23,0.77]: start=ceil(1.8)=2, end=floor(7.2)=7, len=5.4,
        // startMark=(2-2.3)/5.4≈-0.056, endMark=(7.7-7)/5.4≈0.13.
        double hiddenPoints = dates.length * mapperRange.getMinimum().doubleValue();
        double maximum = dates.length * mapperRange.getMaximum().doubleValue();
        int start = (int) Math.ceil(hiddenPoints - 0.5);
        int end = (int) Math.floor(maximum - 0.5);
        // The cached scale holds absolute date indices, so it is dropped only when the visible
        // index window moves.
        if (startViewI != start || endViewI != end) {
            scale = null;
        }
        startViewI = start;
        endViewI = end;

        double len = maximum - hiddenPoints;
        startMark = (startViewI - hiddenPoints) / len;
        endMark = (maximum - endViewI) / len;
    }

    /**
     * Performs the mapping of date to the coordinate axis in the chart plot.
     * 
     * @param value
     *            actual date that has to be mapped on the coordinate axis in the chart plot panel. Date has to be one of
     *            those that are given to the mapper.
     * @return The position of the date on the axis of the family <i>f</i>: [0;1] -&gt; [0;1]. If this position is not
     *         inside of the axis range, then the method returns the position from the interval (-&#8734;, 0) or (1,
     *         +&#8734;).
     * @throws IllegalArgumentException
     *             if the given date is not in the dates list given to the mapper
     */
    @Override
    public double map(Object value) {
        Date date = (Date) value;

        long time = date.getTime();
        int i = findDate(dates, time);
        if (dates[i].getTime() != time) {
            throw new IllegalArgumentException("Can't map this time: " + value);
        }
        return map(i);
    }

    /**
     * Performs the mapping of date to the coordinate axis in the chart plot.
     * 
     * @param index
     *            index of the date from the dates list that has to be mapped on the coordinate axis in the chart plot
     *            panel
     * @return The position of the date on the axis of the family <i>f</i>: [0;1] -&gt; [0;1]. If this position is not
     *         inside of the axis range, then the method returns the position from the interval (-&#8734;, 0) or (1,
     *         +&#8734;).
     * @throws IllegalArgumentException
     *             if the given index is out of range of the dates array
     */
    protected double map(int index) {
        if (dates.length == 0) {
            throw new IllegalArgumentException(
                    "0 dates are register in the mapper. Can't perform mapping.");
        }
        if (index < 0 || index >= dates.length) {
            throw new IllegalArgumentException("Index of the dates list element should be between "
                    + "0 and max index of the list.");
        }
        // Each date gets an equal slot of the full [0,1] span and maps to the slot centre, scaled
        // to the view range. Example: 4 dates, range [0,1]: a=1, b=0.25, c=0.125, so index 0 maps
        // to 0.125 and index 3 to 0.875. Range [0.5,1]: a=2, b=0.5, c=0.25, so index 2 maps to
        // 0.25.
        double a = 1 / (mapperRange.getMaximum().doubleValue() - mapperRange.getMinimum()
                .doubleValue());
        double b = a / dates.length;
        double c = b / 2.0;

        return b * index + c - a * mapperRange.getMinimum().doubleValue();
    }

    /**
     * Removes the mapping of position on the axis and returns a date that corresponds to this position.
     * 
     * @param position_input
     *            is the position on the coordinate axis. To get the Date object from the mapping result, the result
     *            should be casted to the Date datatype.
     * @return Date object that is equivalent to the axis position, given to the method.
     * @throws IllegalArgumentException
     *             if given position is not from [0..1] interval.
     */
    @Override
    public Object mapBack(double position_input) {
        if (Double.isNaN(position_input) || Double.isInfinite(position_input) || position_input < 0
                || position_input > 1) {
            throw new IllegalArgumentException(
                    "Position on the coordinate axis should be from " + "range [0..1].");
        }

        double a = 1 / (mapperRange.getMaximum().doubleValue() - mapperRange.getMinimum()
                .doubleValue());
        // This divides by dates.length, as map does. Example: 4 dates, range [0,1]: b=1/4,
        // d=1/8, so position 0 gives round(-0.5)=0 and position 1 gives round(3.5)=4, kept at 3.
        double b = a / dates.length;
        double d = b / 2.0;
        double min = a * mapperRange.getMinimum().doubleValue();

        int indexOfDate = Math.min(dates.length - 1, (int) Math.round((position_input + min - d) / b));

        return dates[indexOfDate];
    }

    /**
     * @return scale for the coordinate axis in the chart plot.
     */
    @Override
    public AxisScale getScale() {
        if (scale == null)
            scale = new DefaultDateScale(startingScaleUnits);
        return scale;
    }

    /**
     * @return number of elements in the list of dates used by the mapper.
     */
    public int getElementCount() {
        return dates.length;
    }

    /**
     * Turns a date into String using the current date format.
     * 
     * @param date
     *            object to be turned into the String object.
     * @return String that is equivalent to the specified date.
     */
    @Override
    public String formatKey(Object date) {
        // The format used is the last one passed to setDateFormat, or DateFormat.getInstance().
        return dateFormat.format((Date) date);
    }

    /**
     * Lower-bound binary search, so the array must be in ascending time order. It returns the
     * first index whose time is not earlier than the one searched for.
     */
    private static int findDate(Date[] list, long time) {
        int high = list.length - 1;
        int low = 0;

        while (low < high) {
            int midpoint = (low + high) / 2;
            Date midpointDate = list[midpoint];

            long midpointTime = midpointDate.getTime();
            if (time > midpointTime) {
                low = midpoint + 1;
            } else {
                high = midpoint;
            }
        }

        // Only an exact millisecond match is accepted. On an empty array list[0] throws
        // ArrayIndexOutOfBoundsException instead.
        if (list[low].getTime() != time) {
            throw new IllegalArgumentException(
                    "Can't find specified date. It is not in the mapper list.");
        }

        return low;
    }

    /**
     * If set to <code>true</code>, then each scale tick will be shown on the axis. This property will be applied to
     * the smallest scale unit, that was specified by <code>setFinestScaleUnits(int units)</code>.
     * 
     * @param show
     *            whether to show scale marks in intervals between two (and more) subsequent dates
     */
    public void showAllTicks(boolean show) {
        this.showAllTicks = show;
        scale = null;
    }

    /**
     * @return dates registered in the mapper
     */
    public Date[] getDates() {
        // Returns the live array, not a copy. Changing its elements skips the null, duplicate and
        // order rules.
        return dates;
    }

    @Override
    public Object[] getRegisteredKeys() {
        return dates;
    }

    /**
     * @return number of labels that have to be laid out on the axis.
     */
    @Override
    public int getLabelCount() {
        return dates.length;
    }

    /**
     * A user format for a unit wins over the default. The order runs from YEAR down to
     * MILLISECOND.
     */
    protected Format[] getFormats() {
        ArrayList<DateFormat> formats = new ArrayList<DateFormat>();
        DateFormat cal = dateFormatHash.get(Calendar.YEAR);
        formats.add(cal == null ? defaultDateFormat.get(Calendar.YEAR) : cal);

        cal = dateFormatHash.get(Calendar.MONTH);
        formats.add(cal == null ? defaultDateFormat.get(Calendar.MONTH) : cal);

        cal = dateFormatHash.get(Calendar.DAY_OF_MONTH);
        formats.add(cal == null ? defaultDateFormat.get(Calendar.DAY_OF_MONTH) : cal);

        cal = dateFormatHash.get(Calendar.WEEK_OF_MONTH);
        formats.add(cal == null ? defaultDateFormat.get(Calendar.WEEK_OF_MONTH) : cal);

        cal = dateFormatHash.get(Calendar.HOUR);
        formats.add(cal == null ? defaultDateFormat.get(Calendar.HOUR) : cal);

        cal = dateFormatHash.get(Calendar.HOUR_OF_DAY);
        formats.add(cal == null ? defaultDateFormat.get(Calendar.HOUR_OF_DAY) : cal);

        cal = dateFormatHash.get(Calendar.MINUTE);
        formats.add(cal == null ? defaultDateFormat.get(Calendar.MINUTE) : cal);

        cal = dateFormatHash.get(Calendar.SECOND);
        formats.add(cal == null ? defaultDateFormat.get(Calendar.SECOND) : cal);

        cal = dateFormatHash.get(Calendar.MILLISECOND);
        formats.add(cal == null ? defaultDateFormat.get(Calendar.MILLISECOND) : cal);

        return formats.toArray(new Format[formats.size()]);
    }

    @Override
    public double getPreferredHeight(AbstractGraphics graphics, AbstractTextPainter textPainter) {
        Object[] keys = getRegisteredKeys();
        double height = 0;
        // Only the first date is measured, in every format, and the largest size is kept.
        if (keys != null && keys.length > 0) {
            Object obj = keys[0];
            Format[] formats = getFormats();
            for (Format format : formats) {
                height = Math.max(getTextHeigh(graphics, textPainter, obj, format), height);
            }
        }
        return height;
    }

    @Override
    public double getPreferredWidth(AbstractGraphics graphics, AbstractTextPainter textPainter) {
        Object[] keys = getRegisteredKeys();
        double width = 0;
        if (keys != null && keys.length > 0) {
            Object obj = keys[0];
            Format[] formats = getFormats();
            for (Format format : formats) {
                width = Math.max(getTextWidth(graphics, textPainter, obj, format), width);
            }
        }
        return width;
    }

    class DefaultDateScale extends DateScale {

        private static final long serialVersionUID = 7614893251968217491L;
        private int unit;

        public DefaultDateScale(int unit) {
            this.unit = unit;

            if (dateFormatHash.get(unit) != null) {
                dateFormatSetByUser = true;
                dateFormat = dateFormatHash.get(unit);
            } else {
                dateFormat = defaultDateFormat.get(unit);
            }

            // Marks are placed only where the calendar field value changes between subsequent dates
            if (!showAllTicks || finestScaleUnits != unit) {
                List<Integer> valuesList = new ArrayList<>();
                // The value -1 matches no calendar field value, so the first visible date always
                // gets a mark when nothing lies before the window.
                int prevVal = -1;
                // Seeding from the hidden predecessor means no mark is placed on a first visible
                // date whose field value is unchanged. Example: Jan 31 hidden and Feb 1, Feb 2
                // visible with MONTH as the unit gives marks at Feb 1 only.
                if (startViewI > 0) {
                    calendar.setTime(dates[startViewI - 1]);
                    prevVal = calendar.get(unit);
                }
                for (int pos = startViewI; pos <= endViewI; pos++) {
                    calendar.setTime(dates[pos]);
                    int currVal = calendar.get(unit);
                    if (currVal != prevVal) {
                        valuesList.add(pos);
                        prevVal = currVal;
                    }
                }
                super.setValues(valuesList.toArray(new Integer[valuesList.size()]));
            }
        }

        @Override
        public String getLabelAt(int i, Locale locale) {
            this.locale = locale;
            // A default format is replaced once by a copy in the given locale, and the flag stops
            // that from happening again.
            if (!dateFormatSetByUser || dateFormat == null) {
                dateFormat = new SimpleDateFormat(defaultDateFormat.get(unit).toPattern(),
                        locale);
                dateFormatSetByUser = true;
            }
            return getLabelAt(i);
        }

        @Override
        public AxisScale getSubScale() {
            // Built lazily and only above the finest unit, so sub-scales stop at finestScaleUnits.
            if (subScale == null && finestScaleUnits != unit)
                subScale = getSubscale(unit);
            return subScale;
        }
    }

    abstract class DateScale implements AxisScale, Serializable {

        private static final long serialVersionUID = 9173967829715156092L;

        protected boolean dateFormatSetByUser = false;

        protected Locale locale = Locale.getDefault();

        protected DateFormat dateFormat;

        protected AxisScale subScale;
        private Integer[] values = null;

        protected void setValues(Integer[] values) {
            this.values = values;
        }

        @Override
        public double mapMark(int mark) {
            // values holds absolute indices into dates. Without values a mark is relative to
            // startViewI, so with showAllTicks on the finest unit every visible date is a mark.
            return values == null || values.length <= mark ? map(dates[mark + startViewI])
                    : map(values[mark].intValue());
        }

        @Override
        public double[] mapMarkTicks(int mark) {
            return new double[] { mapMark(mark) };
        }

        @Override
        public int findNearestMark(double position) {
            if (values == null || values.length <= 0) {
                int intervalCount = endViewI - startViewI;
                // The position is rescaled past the edge margins and rounded to the nearest
                // interval. Example: 4 intervals and a rescaled position of 0.6 give
                // (0.6+0.125)*4=2.9, which is mark 2.
                position = (position - startMark) / (1 - startMark - endMark);
                return Math.min(intervalCount,
                        Math.max(0, (int) ((position + 0.5 / (double) intervalCount) * intervalCount)));
            } else {
                double maxMark = mapMark(values.length - 1);
                double minMark = mapMark(0);
                // Linear interpolation between the first and last mark positions, rounded and
                // clamped to a valid mark index.
                int mark = (int) ((((position - minMark) / (maxMark - minMark)
                        + 0.5 / (values.length - 1))) * (values.length - 1));
                return Math.min(values.length - 1, Math.max(0, mark));
            }
        }

        @Override
        public int getMarkCount() {
            // Without values, every visible date from startViewI to endViewI inclusive counts as a
            // mark.
            return values != null ? values.length : endViewI - startViewI + 1;
        }

        @Override
        public String getLabelAt(int i) {
            // A SimpleDateFormat is rebuilt on every call in the current locale, keeping its time
            // zone. Other formats are used as given.
            if (dateFormat instanceof SimpleDateFormat) {
                TimeZone zone = dateFormat.getTimeZone();
                dateFormat = new SimpleDateFormat(((SimpleDateFormat) dateFormat).toPattern(),
                        locale);
                dateFormat.setTimeZone(zone);
            }
            if (values != null && values[i] != null) {
                return dateFormat.format(dates[values[i]]);
            } else {
                calendar.setTime(dates[i + startViewI]);
                return dateFormat.format(dates[i + startViewI]);
            }
        }

        public void setLocale(Locale locale) {
            this.locale = locale;
        }

        public Locale getLocale() {
            return locale;
        }

        public boolean isDateFormatSetByUser() {
            return dateFormatSetByUser;
        }
    }

    class RangeListener implements AxisMapperRangeListener, Serializable {

        private static final long serialVersionUID = -5052370480838247519L;

        @Override
        public void rangeAdjusting(AxisMapperRange field) {
            // While the range is adjusting, only listeners are told. The view indices stay as they
            // were until rangeChanged.
            fireMappingChanged();
        }

        @Override
        public void rangeShifted(AxisMapperRange field) {
            rangeChanged(field);
        }

        @Override
        public void rangeChanged(AxisMapperRange field) {
            // Indices are always recomputed, but listeners are told only once adjusting ends.
            adjustViewRange();
            if (!field.isAdjusting()) {
                fireMappingChanged();
            }
        }

    }

}
