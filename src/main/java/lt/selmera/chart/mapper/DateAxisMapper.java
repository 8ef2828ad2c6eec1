package lt.selmera.chart.mapper;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This Mapper is used to map Date -> [0...1] range and the other way round. 
 * To set the full date range, {@link #setDateRange(Date, Date)} method is used.
 * To display only a part of range {@link #setVisibleRange(Date, Date)} method is used.
 * NOTE: DateRange should not be changed directly 
 * OR the {@link #setVisibleRange(Date, Date)} method should be invoked to reflect any changes
 * in {@link AxisMapperRange} immediately.
 * 
 *
 */
public class DateAxisMapper extends AnalogAxisMapper<DateAxisRange> {

	private static final long serialVersionUID = 1921478998828095710L;
	
	/**
	 * One listener instance is registered on the mapper range, so changes in that range recompute
	 * the visible date range.
	 */
	private final AxisMapperRangeListener rangeListener = new RangeListener();
	private boolean stepScale = false;
	private int stepScaleStep;
	private int stepScaleUnits;
	private int startingScaleUnits = Calendar.YEAR;
	private int finestScaleUnits = Calendar.DAY_OF_MONTH;
	/**
	 * User formats are keyed by unit. Default formats are keyed by unit * 100 * increment, so one
	 * unit can have a pattern per increment.
	 */
	private Hashtable<Integer, DateFormat> dateFormatHash = new Hashtable<Integer, DateFormat>();
	private Hashtable<Integer, DateFormat> defaultDateFormat = new Hashtable<Integer, DateFormat>();

	private AxisMapperRange mapperRange;
	private Calendar calendar;
	private DateFormat dateFormat;
	
	private DateAxisRange range;
	private DateAxisRange visibleRange;
	
	//last used scale
	private AxisScale scale;
	
	/**
	 * Creates a new mapper with the default Date range set the
	 * from new date (now) to next day and default mapper range.
	 */
	public DateAxisMapper() {
		// The default span is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day after now.
		this(new Date(), new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000), new SimpleAxisMapperRange());
	}	
	
	/**
	 * Creates a new mapper with the default mapper range and date
	 * range between the given <code>start</code> and the <code>end</code> dates.
	 * @param start The date to start mapping from
	 * @param end The date to end mapping to
	 */
	public DateAxisMapper(final Date start, final Date end) {
		this(start, end, new SimpleAxisMapperRange());
	}

	/**
	 * Creates a new mapper with the required mapper range between the given <code>start</code> 
	 * and the <code>end</code> dates.
	 * 
	 * @param start The date to start mapping from
	 * @param end The date to end mapping to
	 * @param range The mapper range
	 */
	public DateAxisMapper(final Date start, final Date end, final AxisMapperRange range) {
		super();
		initDefaultFormats();
		this.mapperRange = range;
		this.mapperRange.addListener(rangeListener);

		this.calendar = Calendar.getInstance();
		this.dateFormat = DateFormat.getInstance();
		// The full range and the visible range are separate objects, so scrolling the visible one
		// leaves the full range unchanged.
		this.range = new DateAxisRange(start, end);
		this.visibleRange = new DateAxisRange(start, end);
		// Runs last because it reads mapperRange, range and visibleRange, which must all be set by
		// now.
		this.adjustViewRange();
	}
	
	private void initDefaultFormats() {
		// Example keys: MINUTE (12) with increment 10 gives 12000 "HH:mm"; MILLISECOND (14) with
		// increment 100 gives 140000 "S".
		defaultDateFormat.put(Calendar.YEAR * 100, new SimpleDateFormat("yyyy"));
		defaultDateFormat.put(Calendar.MONTH * 100, new SimpleDateFormat("MMM"));
		defaultDateFormat.put(Calendar.DAY_OF_MONTH * 100, new SimpleDateFormat("dd"));
		defaultDateFormat.put(Calendar.WEEK_OF_MONTH * 100, new SimpleDateFormat("W"));
		defaultDateFormat.put(Calendar.HOUR * 100, new SimpleDateFormat("H':00'"));
		// Key 1100 serves HOUR_OF_DAY scales with the same hour pattern as HOUR (1000).
		defaultDateFormat.put(Calendar.HOUR_OF_DAY * 100, new SimpleDateFormat("H':00'"));
		defaultDateFormat.put(Calendar.MINUTE * 100 * 10, new SimpleDateFormat("HH:mm"));
		defaultDateFormat.put(Calendar.SECOND * 100 * 10, new SimpleDateFormat("ss"));
		defaultDateFormat.put(Calendar.MINUTE * 100, new SimpleDateFormat("HH:mm"));
		defaultDateFormat.put(Calendar.SECOND * 100, new SimpleDateFormat("ss"));
		defaultDateFormat.put(Calendar.MILLISECOND * 100, new SimpleDateFormat("SSS"));
		defaultDateFormat.put(Calendar.MILLISECOND * 100 * 10, new SimpleDateFormat("SS"));
		defaultDateFormat.put(Calendar.MILLISECOND * 100 * 100, new SimpleDateFormat("S"));
	}
	
	/**
	 * Set the <code>timeZone</code> object for calendar, date format and date scale.
	 * @param timeZone TimeZone
	 */
	public void setTimeZone(final TimeZone timeZone) {
		// Default formats get the calendar's zone when a scale assigns them, so only the calendar,
		// the key format and user formats are updated here.
		this.calendar.setTimeZone(timeZone);
		
		if (dateFormat != null) {
			this.dateFormat.setTimeZone(timeZone);
		}
		
		// The loop body is empty; the update step sets the zone on each stored user format.
		for (Enumeration<DateFormat> en = dateFormatHash.elements();
				en.hasMoreElements(); en.nextElement().setTimeZone(timeZone)) {
			
		}
	}
	
	/**
	 * Sets the calendar used inside the mapper.
	 * @param calendar A new calendar to use.
	 */
	public void setCalendar(final Calendar calendar) {
		// Formats already stored keep their previous time zone until setTimeZone is called or a
		// new scale assigns them.
		this.calendar = calendar;
	}
	
	/**
	 * Use this method to set a date format for dates on the scale. The label format can be changed 
	 * for a specific axis measurement (Calendar.YEAR, Calendar.MONTH, Calendar.WEEK_OF_MONTH, 
	 * Calendar.DAY_OF_MONTH, Calendar.HOUR, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, 
	 * Calendar.MILLISECOND) separately. 
	 * If a user don't set his format, then a default format is used. Note that format time zone 
	 * will be changed as well according to the calendar time zone.<br>
	 * E.g. setDateFormat(new SimpleDateFormat("yyyy"), Calendar.YEAR) - will set the year 
	 * format (yyyy) label format for a scale with Calendar.YEAR measurement units. In this case 
	 * the user will see a year scale and labels in a form "2000".
	 * @param df - DateFormat 
	 * @param uom - unit of measurement
	 */
	public void setDateFormat(final DateFormat df, final int uom) {
		validateScale(uom);
		if (df != null) {
			dateFormatHash.put(uom, df);
			df.setTimeZone(calendar.getTimeZone());
			// The last non-null format set here also becomes the one formatKey uses.
			this.dateFormat = df;
		} else {
			// A null format drops the override, so the default for that unit applies again.
			dateFormatHash.remove(uom);
		}
	}
	
	/**
	 * Returns the calendar used inside mapper.
	 * @return <code>calendar</code>
	 * @see DateAxisMapper#setCalendar(Calendar)
	 */
	public Calendar getCalendar() {
		return this.calendar;
	}
	
	/**
	 * Returns dateFormat set to uom.
	 * If dateFormat for uom is null it will return a default format.
	 * @param uom - unit of measurement
	 * @return dateFormat
	 */
	public DateFormat getDateFormat(int uom) {
		validateScale(uom);
		// The default looked up here is the increment-1 entry (unit * 100).
		return dateFormatHash.get(uom) != null ? dateFormatHash.get(uom) : defaultDateFormat.get(uom * 100);
	}
	
	/**
	 * Returns the mapper range defining the visible part of the date range.
	 * @return AxisMapperRange range
	 */
	@Override
	public AxisMapperRange getViewRange() {
		return mapperRange;
	}
	
	/**
	 * Returns internal date's range visible range.
	 * @return DateAxisRange range
	 */
	@Override
	public DateAxisRange getVisibleRange() {
		return visibleRange;
	}
	
	/**
	 * Returns internal date's range.
	 * @return DateAxisRange range
	 */
	@Override
	public DateAxisRange getRange() {
		return range;
	}
	
	/**
	 * Sets date range to be mapped. Unlike the {@link #setVisibleRange(Date, Date)} this method 
	 * indicates that a user wants to set a new full date range.
	 */
	public void setDateRange(final Date start, final Date end) {
		if (end.getTime() <= start.getTime()) {
			throw new IllegalArgumentException("The start date must be earlier than end date.");
		}
		// The full range must be updated first because setVisibleRange divides by its length.
		range.setRange(start, end);
		this.setVisibleRange(start, end);
		
		this.fireMappingChanged();
	}
	
	private void adjustViewRange() {
		
		final double minPos = mapperRange.getMinimum().doubleValue();
		final double dist = mapperRange.getMaximum().doubleValue() - mapperRange.getMinimum().doubleValue();
		// Example: full range 0..1000 ms with mapper range 0.2..0.5 gives newMin 200 and newMax
		// 200 + 300 = 500.
		final long newMin = (long) (range.getLongMinimum() + minPos * range.getRange());
		final long newMax = newMin + (long) (dist * range.getRange());
		// A collapsed or inverted result leaves the previous visible range in place.
		if (newMin < newMax) {
			visibleRange.setRange(new Date(newMin), new Date(newMax));
		}
		// Clearing the cached scale makes getScale rebuild marks for the new visible range.
		this.scale = null;
	}
	
	/**
	 * Sets dates range to be visible in the axis instead of the whole range. This method should be
	 * used to scroll a date axis.
	 */
	public void setVisibleRange(final Date start, final Date end) {
		this.visibleRange.setRange(start, end);
		// Inverse of adjustViewRange: visible 200..500 in full range 0..1000 gives 0.2..0.5.
		final double minimum = (double) (start.getTime() - range.getLongMinimum())
				/ range.getRange();
		final double maximum = (double) (end.getTime() - range.getLongMinimum())
				/ range.getRange();		
		this.mapperRange.setRange(minimum, maximum);
		this.scale = null;
	}
	
	/**
	 * Use this method to set the finest scale units the scale can be refined to. 
	 * By default the finest scale units are days (Calendar.DAY_OF_MONTH).
	 */
	public void setFinestScaleUnits(final int uom){
		validateScale(uom);
		this.finestScaleUnits = uom;
		this.scale = null;
	}
	
	/**
	 * Use this method to set the starting scale units. For example 
	 * setStartingScaleUnits(Calendar.MONTH) - will set a starting scale units to months.
	 * By default the starting scale units are years (Calendar.YEAR).
	 */
	public void setStartingScaleUnits(final int uom){
		validateScale(uom);
		this.startingScaleUnits = uom;
		this.scale = null;
	}
	
	/**
	 * Use this method to define a fixed distance between neighbour labels. The step is 
	 * set in the units of measurement (day 5 - 5 days, then scale step = (5, Calendar.DAY_OF_MONTH)
	 * @param uom - unit of measurement
	 * @param step
	 */
	public void setStepScale(final int uom, int step) {
		// DateScale accepts only 1 or a nonzero multiple of 10, so a clamped 0 or a step such as 5
		// throws when getScale builds the scale.
		if (step < 0) {
			step = 0;
		}
		validateScale(uom);
		// This class has no way to switch step mode off once it is on.
		this.stepScale = true;
		this.stepScaleStep = step;
		this.stepScaleUnits = uom;
	}
	
	/**
	 * As the uom param we may use Calendar.YEAR, Calendar.MONTH, Calendar.WEEK_OF_MONTH, 
	 * Calendar.DAY_OF_MONTH, Calendar.HOUR, Calendar.HOUR_OF_DAY, Calendar.MINUTE, 
	 * Calendar.SECOND, Calendar.MILLISECOND.
	 * If some of the other uom is given it will throw IllegalArgumentException.
	 * @param uom 
	 */
	private void validateScale(int uom) {
		switch (uom) {
			case Calendar.MILLISECOND:
			case Calendar.SECOND:				
			case Calendar.MINUTE:
			case Calendar.HOUR_OF_DAY:
			case Calendar.HOUR:
			case Calendar.DAY_OF_MONTH:
			case Calendar.WEEK_OF_MONTH:
			case Calendar.MONTH:
			case Calendar.YEAR:
				break;
			default: throw new IllegalArgumentException("Illegal date scale units");
		}
	}
	
	/**
	 * Returns the finest scale units.
	 * @return the finestScaleUnits
	 */
	public int getFinestScaleUnits() {
		return finestScaleUnits;
	}
	
	/**
	 * Returns the starting scale units.
	 * @return the startingScaleUnits
	 */
	public int getStartingScaleUnits() {
		return startingScaleUnits;
	}
	
	/**
	 * Map a <code>date</code> to a value between 0 and 1. The span value defines the date span 
	 * the mapper ranges. E.g. 0.5 means that a date will be mapped in the middle of a span range.
	 * @param date the Date object to be mapped.
	 * @return  the date's position represented as a value between 0 and 1.
	 */
	@Override
	public double map(final Object date) {
		// The result is not clamped. With visible range 1000..2000 ms, a date at 2500 maps to 1.5.
		if (!(date instanceof Date)) {
			throw new IllegalArgumentException("The key must be Date object");
		}
		return ((double) (((Date) date).getTime() - visibleRange.getLongMinimum()))
			/ visibleRange.getRange();
	}
	
	/**
	 * Get a date by position. The position argument should be
	 * from the <code>(0..1)</code> range. E.g. if the position is (0.5) means
	 * that the we want to get a date in the middle of the range
	 * @return the date which matches the given position
	 */
	@Override
	public Object mapBack(final double position) {
		// Only NaN and infinity are rejected; positions outside 0..1 extrapolate past the visible
		// range.
		if (Double.isNaN(position) || Double.isInfinite(position)) {
			throw new IllegalArgumentException("Position on the coordinate axis should be"
					+ " from range [0..1].");
		}

		final long date = (long) (position * visibleRange.getRange())
				+ visibleRange.getLongMinimum();

		return new Date(date);
	}

	@Override
	public AxisScale getScale() {
		// Calendar field numbers grow as units get finer (YEAR 1 … MILLISECOND 14), so the finest
		// unit must not be numerically smaller than the starting one.
		if (this.finestScaleUnits < this.startingScaleUnits) {
			throw new IllegalArgumentException("Fine and start scales are chosen incorrectly.");
		}
		// A step scale is built on every call. The default scale is cached until a setter or a
		// range change clears it.
		if (stepScale) {
			return new StepScale();
		}
		else if (scale == null) {
			scale = new DefaultDateScale(this.startingScaleUnits);
		}
		return scale;
	}
	
	@Override
	public String formatKey(final Object key) {
		// The key must be a Date or the cast throws. The format used is the last one passed to
		// setDateFormat, or DateFormat.getInstance().
		return dateFormat.format((Date) key);
	}
	
	/**
	 * Returns the index of the first date in the array that has a time greater or equal 
	 * to <code>t</code>. If there is no such a date in the array, will return the last index.
	 * @param array Dates array
	 * @param t Date time
	 * @return The date index
	 */
	private static int findDate(final Date array[], final long t) {
		// Binary search that expects dates in ascending order, as DateScale builds them. An empty
		// array yields 0.
		int i = 0;
		int j = array.length - 1;
		while (i < j) {
			int k = (i + j) / 2;
			if (t > array[k].getTime()) {
				i = k + 1;
			}
			else {
				j = k;
			}
		}
		return i;
	}

	@Override
	protected Format[] getFormats() {
		// Formats are listed from coarse to fine units, with each increment-10 entry ahead of its
		// increment-1 entry.
		ArrayList<DateFormat> list = new ArrayList<DateFormat>();
		DateFormat df = null;
		
		if ((df = dateFormatHash.get(Calendar.YEAR)) != null) {
			list.add(df);
		} else {
			list.add(defaultDateFormat.get(Calendar.YEAR * 100));
		}
		if ((df = dateFormatHash.get(Calendar.MONTH)) != null) {
			list.add(df);
		} else {
			list.add(defaultDateFormat.get(Calendar.MONTH * 100));
		}	
		if ((df = dateFormatHash.get(Calendar.DAY_OF_MONTH)) != null) {
			list.add(df);
		} else {
			list.add(defaultDateFormat.get(Calendar.DAY_OF_MONTH * 100));
		}
		if ((df = dateFormatHash.get(Calendar.WEEK_OF_MONTH)) != null) {
			list.add(df);
		} else {
			list.add(defaultDateFormat.get(Calendar.WEEK_OF_MONTH * 100));
		}		
		if ((df = dateFormatHash.get(Calendar.HOUR)) != null) {
			list.add(df);
		} else {
			list.add(defaultDateFormat.get(Calendar.HOUR * 100));
		}		
		if ((df = dateFormatHash.get(Calendar.HOUR_OF_DAY)) != null) {
			list.add(df);
		} else {
			list.add(defaultDateFormat.get(Calendar.HOUR_OF_DAY * 100));
		}		
		if ((df = dateFormatHash.get(Calendar.MINUTE)) != null) {
			list.add(df);
		} else {
			list.add(defaultDateFormat.get(Calendar.MINUTE * 100 * 10));
		}		
		if ((df = dateFormatHash.get(Calendar.SECOND)) != null) {
			list.add(df);
		} else {
			list.add(defaultDateFormat.get(Calendar.SECOND * 100 * 10));
		}	
		if ((df = dateFormatHash.get(Calendar.MINUTE)) != null) {
			list.add(df);
		} else {
			list.add(defaultDateFormat.get(Calendar.MINUTE * 100));
		}		
		if ((df = dateFormatHash.get(Calendar.SECOND)) != null) {
			list.add(df);
		} else {
			list.add(defaultDateFormat.get(Calendar.SECOND * 100));
		}	
		if ((df = dateFormatHash.get(Calendar.MILLISECOND)) != null) {
			list.add(df);
		} else {
			list.add(defaultDateFormat.get(Calendar.MILLISECOND * 100));
			list.add(defaultDateFormat.get(Calendar.MILLISECOND * 100 * 10));
			list.add(defaultDateFormat.get(Calendar.MILLISECOND * 100 * 100));
		}		
		return list.toArray(new Format[list.size()]);
	}
	
	/**
	 * @param uom unit
	 * @return Specified by uom subscale.
	 */
	private DateScale getSubscale(final int uom) {
		// Refinement chain: YEAR, MONTH, WEEK or DAY, HOUR_OF_DAY, MINUTE by 10, SECOND by 10,
		// MILLISECOND by 100, then by 10.
		switch (uom) {
			case Calendar.YEAR: return new DefaultDateScale(Calendar.MONTH);
			case Calendar.MONTH:	
				// Weeks are used only when they are the finest unit; otherwise months refine
				// straight to days.
				if (this.finestScaleUnits == Calendar.WEEK_OF_MONTH) {
					return new DefaultDateScale(Calendar.WEEK_OF_MONTH);
				} else {
					return new DefaultDateScale(Calendar.DAY_OF_MONTH);
				}
			case Calendar.WEEK_OF_MONTH: return new DefaultDateScale(Calendar.DAY_OF_MONTH);
			case Calendar.DAY_OF_MONTH: return new DefaultDateScale(Calendar.HOUR_OF_DAY);
			case Calendar.HOUR:
			case Calendar.HOUR_OF_DAY:	return new DefaultDateScale(Calendar.MINUTE, 10);
			case Calendar.MINUTE: return new DefaultDateScale(Calendar.SECOND, 10);
			case Calendar.SECOND: return new DefaultDateScale(Calendar.MILLISECOND, 100);
			case Calendar.MILLISECOND: return new DefaultDateScale(Calendar.MILLISECOND, 10);
			default: throw new IllegalArgumentException("Illegal date scale units");
		}
	}

	private class RangeListener implements AxisMapperRangeListener, Serializable {
		
		private static final long serialVersionUID = -1597770529414945137L;

		@Override
		public void rangeAdjusting(AxisMapperRange range) {
			// While the range is adjusting, listeners are told the mapping changed, but the
			// visible range is recomputed only in rangeChanged.
			DateAxisMapper.this.fireMappingChanged();
		}

		@Override
		public void rangeShifted(AxisMapperRange range) {
			rangeChanged(range);
		}

		@Override
		public void rangeChanged(AxisMapperRange range) {
			DateAxisMapper.this.adjustViewRange();
			
			// The visible range follows every change, but the final event waits until adjusting
			// ends.
			if (!range.isAdjusting()) {
				DateAxisMapper.this.fireMappingChanged();
			}
		}
		
	}
	
	protected class DefaultDateScale extends DateScale {

		private static final long serialVersionUID = -7167888126633544357L;
		
		private int uom;
		private int increment;

		protected DefaultDateScale(int uom) {
			this(uom, 1);
		}
		
		protected DefaultDateScale(int uom, int increment) {
			super(uom, increment);
			this.uom = uom;
			this.increment = increment;
			
			// A user format for the unit wins over the default. For example SECOND (13) with
			// increment 10 looks up key 13000, "ss".
			if (dateFormatHash.get(uom) != null) {
				super.setLabelFormat(dateFormatHash.get(uom));
			} else {
				super.setDefaultLabelFormat(defaultDateFormat.get(uom * 100 * increment));
			}
		}

		@Override
		public AxisScale getSubScale() {
			// The subscale is built lazily, cached, and stays null once the finest unit is
			// reached.
			if (this.subScale == null) {
				if (finestScaleUnits != uom
						&& !(finestScaleUnits == Calendar.HOUR && uom == Calendar.HOUR_OF_DAY)) {
					// Increments of 10 or more first refine within the same unit, e.g. MINUTE by
					// 10, then MINUTE by 1, then SECOND by 10.
					if (increment / 10 > 0) {
						this.subScale = (DefaultDateScale) this.clone();
					} else {
						this.subScale = getSubscale(uom);
					}
				}
			}
			return this.subScale;
		}

		/**
		 * Clones the scale with the increment decreased by 10 times. Used to get finer scales.
		 */
		@Override
		protected Object clone() {
			if (this.increment >= 10) {
				return new DefaultDateScale(uom, increment / 10);
			}
			throw new IllegalArgumentException("Can't clone with increment <10. Used for to get finer scales.");
		}
		
		/**
		 * Formats week of month units as the plain week number; other units use 
		 * the scale date format.
		 */
		@Override
		protected String getLabelFor(final Date date) {
			if (uom == Calendar.WEEK_OF_MONTH) {
				// Reuses the mapper's shared calendar, replacing its current time.
				calendar.setTime(date);
				return Integer.toString(calendar.get(Calendar.WEEK_OF_MONTH));
			}
			return super.getLabelFor(date);
		}

	}
	
	protected class StepScale extends DateScale {

		private static final long serialVersionUID = -6702126745356001761L;

		protected StepScale() {
			super(stepScaleUnits, stepScaleStep);
			if (dateFormatHash.get(stepScaleUnits) != null) {
				super.setLabelFormat(dateFormatHash.get(stepScaleUnits));
			} else {
				// The default is keyed by unit alone, and it goes through setLabelFormat, so it is
				// marked as set by the user.
				super.setLabelFormat(defaultDateFormat.get(stepScaleUnits * 100));
			}
		}

		@Override
		public AxisScale getSubScale() {
			return null;
		}
		
	}
	
	public abstract class DateScale extends AnalogAxisScale implements Cloneable {

		private static final long serialVersionUID = -2476519921826263564L;

		protected DateFormat scaleDateFormat;

		protected AxisScale subScale;
		
		protected Locale locale = Locale.getDefault();
		
		protected boolean dateFormatSetByUser = false;
		
		private double[]  tempMarkTickArray;
		protected final Date dates[];
		private final Date firstDateAboveMax;
		private final Date firstDateBelowMin;
		
		protected DateScale(int uom, int increment) {
			super();
			// Accepts 1 or any nonzero multiple of 10.
			if (!(increment != 0 && (increment % 10 == 0 || increment == 1))) {
				throw new IllegalArgumentException("Wrong increment number. 1, 10, 100 is allowed");
			}
			// Marks are fixed from the visible range at construction; a later range change needs a
			// new scale.
			Date t2 = DateAxisMapper.this.visibleRange.getMinimum();
			
			calendar.setTime(t2);
			
			// The base is midnight on 1 January 2000. Fields finer than the unit keep these
			// values, so marks start on a unit boundary.
			final Calendar temp = Calendar.getInstance();
			temp.clear();
			temp.set(Calendar.MILLISECOND, 0);
			temp.set(Calendar.SECOND, 0);
			temp.set(Calendar.MINUTE, 0);
			temp.set(Calendar.HOUR_OF_DAY, 0);
			temp.set(Calendar.DAY_OF_MONTH, 1);
			temp.set(Calendar.MONTH, 0);
			temp.set(Calendar.YEAR, 2000); // Some leap year
			temp.setTimeZone(calendar.getTimeZone());
			// Cases fall through on purpose: the unit and every coarser field are copied.
			// DAY_OF_MONTH copies day, month and year and keeps 00:00. WEEK_OF_MONTH has no case
			// and starts from the base date.
			switch (uom) {
			case Calendar.MILLISECOND:
				temp.set(Calendar.MILLISECOND, calendar.get(Calendar.MILLISECOND));
			case Calendar.SECOND:
				temp.set(Calendar.SECOND, calendar.get(Calendar.SECOND));
			case Calendar.MINUTE:
				temp.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
			case Calendar.HOUR_OF_DAY:
			case Calendar.HOUR:
				temp.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
			case Calendar.DAY_OF_MONTH:
				temp.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
			case Calendar.MONTH:
				temp.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
			case Calendar.YEAR:
				temp.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
			}
			
			// Finds and corrects the date time when an inappropriate date time was generated for 
			// the scale start time due to Daylight time saving transition (e.g. the scale start date 
			// time start should be "00:00" and we get "01:00" 
			// (in case if Daylight time saving started at midnight)).
			if (uom >= Calendar.HOUR) {
				// Only units from HOUR down to milliseconds are corrected.
				if (temp.getTimeZone().inDaylightTime(calendar.getTime()) != 
					temp.getTimeZone().inDaylightTime(temp.getTime())) {
					temp.setTimeInMillis(temp.getTimeInMillis()
							- temp.getTimeZone().getDSTSavings());
				}
			}
			
			if (uom == Calendar.WEEK_OF_MONTH) {
				//Moves back to the first day of the previous week
				int len = - temp.get(Calendar.DAY_OF_WEEK) + temp.getFirstDayOfWeek() - 7;
				addTime(temp, Calendar.DAY_OF_MONTH, len);
			
			}
			
			// Aligns to a multiple of the increment: minute 37 with increment 10 adds -37 % 10 =
			// -7, giving 30.
			addTime(temp, uom, (-temp.get(uom) % increment));
			
			ArrayList<Date> list = new ArrayList<Date>();
			
			// Keeps dates inside the visible range, ends included. temp is advanced before the
			// checks, so after the break it is one step past the first date above the maximum.
			while (true) {
				final Date date = temp.getTime();
				addTime(temp, uom, increment);
				
				if (date.before(DateAxisMapper.this.visibleRange.getMinimum())) {
					continue;
				}
				if (date.after(DateAxisMapper.this.visibleRange.getMaximum())) {
					break;
				}
				list.add(date);
			}
			dates = list.toArray(new Date[list.size()]);
			
			// Stepping back once gives the first date above the maximum, used for index
			// dates.length.
			addTime(temp, uom, -increment);
			firstDateAboveMax = temp.getTime();
			// With no dates in range, the date below the minimum is taken one step before the date
			// above the maximum.
			if (dates.length != 0) {
				temp.setTime(dates[0]);
			}
			temp.add(uom, -increment);
			firstDateBelowMin = temp.getTime();
		}
		
		/**
		 * Sets the locale to use in format label. By default the locale is set by the 
		 * system.
		 * @param locale a locale to set. Value <code>null</code>s prohibited.
		 */
		public void setLocale(Locale locale) {
			if (locale == null) {
				throw new IllegalArgumentException("The locale can't be null");
			}
			this.locale = locale;
		}
		
		/**
		 * Returns locale that is used to format labels. The default locale is set by the system.
		 * @return locale
		 */
		public Locale getLocale() {
			return this.locale;
		}
		
		protected void setLabelFormat(DateFormat df) {
			if (df != null) {
				this.scaleDateFormat = df;
				this.scaleDateFormat.setTimeZone(calendar.getTimeZone());
				this.dateFormatSetByUser = true;
			} else {
				this.scaleDateFormat = null;
				this.dateFormatSetByUser = false;
			}
		}
		
		protected void setDefaultLabelFormat(DateFormat df) {
			this.scaleDateFormat = df;
			this.scaleDateFormat.setTimeZone(calendar.getTimeZone());
		}
		
		/**
		 * Helper method for adding a value to a calendar field. Positive amounts are 
		 * added one unit at a time.
		 */
		private void addTime(final Calendar calendar, final int field, final int amount) {
			if (amount > 0) {
				for (int i = 0; i < amount; i++) {
					calendar.add(field, 1);
				}
			}
			else {
				calendar.add(field, amount);
			}
		}
		
		/**
		 * Formats the specified Value using the <code>scaleDateFormat</code>.
		 * Before formatting a <code>scaleDateFormat</code> is updated to match the 
		 * current locale.
		 */
		protected String getLabelFor(final Date date) {
			// The pattern is rebuilt in the current locale on each call, keeping its time zone.
			// Other DateFormat types format in their own locale.
			if (scaleDateFormat instanceof SimpleDateFormat) {
				TimeZone tz = scaleDateFormat.getTimeZone();
				scaleDateFormat = new SimpleDateFormat(
						((SimpleDateFormat) scaleDateFormat).toPattern(), locale);
				scaleDateFormat.setTimeZone(tz);
			}
			return scaleDateFormat.format(date);
		}

		@Override
		public String getLabelAt(final int i) {
			// Index -1 and dates.length give the neighbour marks just outside the visible range.
			if (i == -1) {
				return getLabelFor(firstDateBelowMin);
			}
			else if (i == dates.length) {
				return getLabelFor(firstDateAboveMax);
			}
			else {
				return getLabelFor(dates[i]);
			}
		}

		@Override
		public double mapMark(final int i) {
			final long date;
			if (i == -1) {
				date = firstDateBelowMin.getTime();
			}
			else if (i == dates.length) {
				date = firstDateAboveMax.getTime();
			}
			else {
				date = dates[i].getTime();
			}
			return ((double) (date - DateAxisMapper.this.visibleRange.getLongMinimum()))
					/ DateAxisMapper.this.visibleRange.getRange();
		}

		@Override
		public int findNearestMark(final double where) {
			if (Double.isNaN(where) || Double.isInfinite(where) || where < 0 || where > 1) {
				throw new IllegalArgumentException("Argument should be from range [0..1]");
			}
			final long date = DateAxisMapper.this.visibleRange.getLongMinimum()
					+ (long) (where * DateAxisMapper.this.visibleRange.getRange());
			final int i = findDate(dates, date);
			// Picks the closer neighbour; a tie goes to the later index.
			if ((i > 0)
					&& date - dates[i - 1].getTime() < dates[i].getTime() - date) {
				return i - 1;
			}
			else {
				return i;
			}
		}

		@Override
		public int getMarkCount() {
			return dates.length;
		}

		@Override
		public String getLabelAt(final int i, final Locale locale) {
			// The locale passed here stays in effect for later calls.
			this.locale = locale;
			return getLabelAt(i);
		}

		@Override
		public double[] mapMarkTicks(final int i) {
			// The same array is returned each time, so callers must copy it before the next call.
			if (tempMarkTickArray == null) {
				tempMarkTickArray  = new double[1];
			}
			tempMarkTickArray[0] = mapMark(i);
			return tempMarkTickArray;
		}

		@Override
		public AxisScale getSubScale() {
			return null;
		}
	}
}
