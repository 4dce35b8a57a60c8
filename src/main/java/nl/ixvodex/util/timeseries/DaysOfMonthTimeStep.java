/*
 * Maps instants to a fixed set of days of the month (1 to 28) at local midnight in a time zone
 * without daylight saving, and optionally gives each day an aggregation period. Instances come
 * from decode, getInstance or the public constructors; the first two share a static two-entry
 * cache of recent results. Navigation methods (previousTime, nextTime, nearestTime, indexOfTime,
 * fillTimesArray, isValidTime) first call updateThreadFields. It loads the start and end of the
 * month that holds the queried time into a per-thread record, and a calendar walks that record
 * forward or back a month at a time. The day of a month is found by dividing by a fixed day
 * length, which holds because the constructors reject zones that use daylight time.
 */
package nl.ixvodex.util.timeseries;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.FastGregorianCalendar;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.ThreadLocalCache;
import nl.ixvodex.util.TimeUnit;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.FastBufferedOutputStream;

import static nl.ixvodex.util.Arguments.require;

public final class DaysOfMonthTimeStep implements TimeStep {
	
	/**
	 * Calendar cache for this step's time zone; navigation moves it month by month.
	 */
	private final TimeStepCalendarThreadLocalCache    calendarThreadLocalCache;
	/**
	 * Sorted ascending and without duplicates; each value is between 1 and 28, so it exists in
	 * every month.
	 */
	private final int[]                               daysOfMonth;
	/**
	 * Null when the step has no aggregation periods. Otherwise it runs parallel to daysOfMonth
	 * after sorting, so index i belongs to daysOfMonth[i].
	 */
	private final int[]                               aggregationPeriodStartDays;
	private final int[]                               aggregationPeriodEndDays;
	/**
	 * Raw offset of timeZone, added to UTC millis by isMidnight to test for local midnight.
	 */
	private final long                                timeZoneOffsetMillis;
	private final TimeZone                            timeZone;
	/**
	 * Computed once by encode(). It is the key for decode's cache, equals and hashCode.
	 */
	private final String                              encoded;
	private final String                              label;

    private String cachedToString = null;

    /**
     * Most recent instance made by decode or getInstance. That instance is returned again when the
     * same arguments come back.
     */
    private static DaysOfMonthTimeStep lastRequestedTimeStep       = null;
    private static DaysOfMonthTimeStep secondLastRequestedTimeStep = null;

    /**
     * Per-thread record of the month that holds the last queried time. Every instance of this
     * class shares it on a given thread, so it stores the offset it was computed for.
     */
    private static class CurrentThreadFields {

        private static final Clasz<CurrentThreadFields> clasz = Clasz.get(CurrentThreadFields.class);

        long timeZoneOffsetMillis = 0L;
        /**
         * year * 12 + zero-based month, so consecutive months differ by one across year
         * boundaries.
         */
        int  currentMonthIndex    = Integer.MIN_VALUE;
        long currentMonthStartTime = Long.MIN_VALUE; // start of the cached month
        long currentMonthEndTime   = Long.MIN_VALUE; // last millisecond of the cached month
    }

    private static final ThreadLocalCache<CurrentThreadFields> THREAD_LOCAL_FIELDS =
            ThreadLocalCache.withInitial(() -> new CurrentThreadFields(), fields -> CurrentThreadFields.clasz.getShallowMemorySize());

    /**
     * Looks in the two-entry cache by encoded string before parsing. On a miss it shifts the last
     * entry to second-last and stores the new result as last.
     */
    public static DaysOfMonthTimeStep decode(String encoded) {
        require.notNull(encoded);
        DaysOfMonthTimeStep last = lastRequestedTimeStep;
        if (last != null && TextUtils.equals(last.encoded, encoded))
            return last;
        DaysOfMonthTimeStep secondLast = secondLastRequestedTimeStep;
        if (secondLast != null && TextUtils.equals(secondLast.encoded, encoded))
            return secondLast;
        DaysOfMonthTimeStep timeStep = create(encoded);
        secondLastRequestedTimeStep = lastRequestedTimeStep;
        lastRequestedTimeStep       = timeStep;
        return timeStep;
    }

	/**
	 * Parses "DOM_d1_d2..." or "DOMWAP_d1_s1_e1_d2_s2_e2...". Either form may end in "TZ" plus a
	 * raw offset. Any other prefix, an empty day list or any parse or validation exception gives
	 * null rather than a thrown error.
	 */
	private static DaysOfMonthTimeStep create(String encoded) {
		int domIndex;
		int aggregate;
        if (encoded.startsWith("DOM_")) {
        	aggregate = 0;
        	domIndex  = "DOM_".length();
        } else if (encoded.startsWith("DOMWAP_")) {
        	aggregate = 1;
        	domIndex  = "DOMWAP_".length();
        } else {
            return null;
        }
        if (encoded.length() == domIndex)
            return null;
        try {
            // The search starts after the prefix, so the day list runs up to "TZ" or to the end of
            // the string.
            int tzIndex = encoded.indexOf("TZ", domIndex);
            String[] parts = TextUtils.split(
            	tzIndex == -1 ? encoded.substring(domIndex) : encoded.substring(domIndex, tzIndex),
            	'_'
            );
            String tzString   = tzIndex == -1 ? null : encoded.substring(tzIndex + "TZ".length());
            // Without a TZ suffix the zone has offset zero, matching encode, which leaves out the
            // suffix for a zero offset.
            TimeZone timeZone = TimeZoneUtils.getTimeZone(tzString == null ? 0L : TimeZoneUtils.parseRawTimeZoneOffset(tzString));
            if (aggregate == 0) {
                int[] daysOfMonth = new int[parts.length];
                for (int i = 0; i < parts.length; i++)
                    daysOfMonth[i] = Integer.parseInt(parts[i]);
                return new DaysOfMonthTimeStep(daysOfMonth, timeZone);
            } else {
            	// Values come in day/start/end triples. Any leftover values beyond a multiple of
            	// three are ignored.
            	int n = parts.length / 3;
            	int i = 0;
            	int[] days  = new int[n];
            	int[] start = new int[n];
            	int[] end   = new int[n];
            	for (int j = 0; j < n; ++j) {
            		days[j]  = Integer.parseInt(parts[i++]);
            		start[j] = Integer.parseInt(parts[i++]);
            		end[j]   = Integer.parseInt(parts[i++]);
            	}
            	return new DaysOfMonthTimeStep(days, start, end, timeZone, null);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Shares the decode cache. A hit needs equal arrays, time zone and label. A miss builds the
     * step and pushes it into the last slot.
     */
    public static DaysOfMonthTimeStep getInstance(int[] daysOfMonth, int[] aggregationPeriodStartDays, int[] aggregationPeriodEndDays, TimeZone timeZone, String label) {
        DaysOfMonthTimeStep last = lastRequestedTimeStep;
        if (last != null && last.equals(daysOfMonth, aggregationPeriodStartDays, aggregationPeriodEndDays, timeZone, label))
            return last;
        DaysOfMonthTimeStep secondLast = secondLastRequestedTimeStep;
        if (secondLast != null && secondLast.equals(daysOfMonth, aggregationPeriodStartDays, aggregationPeriodEndDays, timeZone, label))
            return secondLast;
        DaysOfMonthTimeStep timeStep = new DaysOfMonthTimeStep(daysOfMonth, aggregationPeriodStartDays, aggregationPeriodEndDays, timeZone, label);
        secondLastRequestedTimeStep = lastRequestedTimeStep;
        lastRequestedTimeStep       = timeStep;
        return timeStep;
    }

	/**
	 * Arrays.equals treats two null arrays as equal, so steps without aggregation periods can
	 * match.
	 */
	private boolean equals(int[] daysOfMonth, int[] aggregationPeriodStartDays, int[] aggregationPeriodEndDays, TimeZone timeZone, String label) {
		if (!Arrays.equals(this.daysOfMonth, daysOfMonth))
			return false;
		if (!Arrays.equals(this.aggregationPeriodStartDays, aggregationPeriodStartDays))
			return false;
		if (!Arrays.equals(this.aggregationPeriodEndDays, aggregationPeriodEndDays))
			return false;
		if (!this.timeZone.equals(timeZone))
			return false;
		return TextUtils.equals(this.label, label);
	}

	/**
	 * Sorts the days and moves each start/end pair along with its day. For example, days {15, 1}
	 * with starts {20, 5} become days {1, 15} with starts {5, 20}. The pairs are looked up by each
	 * sorted day's first position in the caller's array.
	 */
	private DaysOfMonthTimeStep(int[] daysOfMonth, int[] aggregationPeriodStartDays, int[] aggregationPeriodEndDays, TimeZone timeZone, String label) {
		// Daylight time is rejected because day arithmetic assumes every day has the same length.
		require.notNull(aggregationPeriodStartDays).notNull(aggregationPeriodEndDays).notNullAndNotEmpty(daysOfMonth).notNull(timeZone).not(timeZone.useDaylightTime());
		this.label = label;
		this.daysOfMonth = Clasz.ints.copyOfArray(daysOfMonth);
		Arrays.sort(this.daysOfMonth);
		this.aggregationPeriodEndDays   = new int[this.daysOfMonth.length];
		this.aggregationPeriodStartDays = new int[this.daysOfMonth.length];
		for (int i = 0; i < this.daysOfMonth.length; i++) {
			int j = IntArrayUtils.indexOf(daysOfMonth, this.daysOfMonth[i]);
			this.aggregationPeriodEndDays  [i] = aggregationPeriodEndDays  [j];
			this.aggregationPeriodStartDays[i] = aggregationPeriodStartDays[j];
		}
        // Checked after sorting. A duplicate day would make indexOf map both copies to the same
        // pair, so the input is refused here.
        if (IntArrayUtils.containsDuplicates(this.daysOfMonth))
            throw new IllegalArgumentException("IntArrayUtils.containsDuplicates(daysOfMonth)");
        if (this.daysOfMonth[0] < 1)
            throw new IllegalArgumentException(this.daysOfMonth[0] + " is not a valid day of month");
        // The last element is the largest after sorting. Days above 28 are missing in some
        // Februaries.
        if (this.daysOfMonth[this.daysOfMonth.length - 1] > 28)
            throw new IllegalArgumentException(this.daysOfMonth[this.daysOfMonth.length - 1] + " is not a valid day for every month");
        this.timeZone            = timeZone;
		this.timeZoneOffsetMillis = timeZone.getRawOffset();
		this.encoded             = encode();
		this.calendarThreadLocalCache = TimeStepCalendarThreadLocalCache.getInstance(timeZone);
	}

    public DaysOfMonthTimeStep(int[] daysOfMonth, TimeZone timeZone) {
		this(daysOfMonth, timeZone, null);
	}

    public DaysOfMonthTimeStep(int[] daysOfMonth, TimeZone timeZone, String label) {
        // Same day rules as the aggregating constructor; both aggregation arrays stay null.
        require.notNullAndNotEmpty(daysOfMonth).notNull(timeZone).not(timeZone.useDaylightTime());
		this.daysOfMonth = Clasz.ints.copyOfArray(daysOfMonth);
		Arrays.sort(this.daysOfMonth);
        if (IntArrayUtils.containsDuplicates(daysOfMonth))
            throw new IllegalArgumentException("IntArrayUtils.containsDuplicates(daysOfMonth)");
        if (this.daysOfMonth[0] < 1)
            throw new IllegalArgumentException(this.daysOfMonth[0] + " is not a valid day of month");
        if (this.daysOfMonth[this.daysOfMonth.length - 1] > 28)
            throw new IllegalArgumentException(this.daysOfMonth[this.daysOfMonth.length - 1] + " is not a valid day for every month");
        this.timeZone             = timeZone;
        this.timeZoneOffsetMillis = timeZone.getRawOffset();
		this.label                = label;
		this.aggregationPeriodEndDays   = null;
		this.aggregationPeriodStartDays = null;
        this.encoded              = encode();
		this.calendarThreadLocalCache = TimeStepCalendarThreadLocalCache.getInstance(timeZone);
    }
	
	public int getDaysOfMonthCount() {
		return daysOfMonth.length;
	}
	
	public int getDayOfMonth(int index) {
		return daysOfMonth[index];
	}

	/**
	 * For example, days {1, 15} at offset zero give "DOM_1_15". With aggregation, day 1 starting
	 * on the 20th and ending on the 31st gives "DOMWAP_1_20_31".
	 */
	private String encode() {
		boolean aggregate = aggregationPeriodStartDays != null;
        StringBuilder builder = new StringBuilder(10);
        builder.append(aggregate ? "DOMWAP" : "DOM");
        for (int i = 0; i < daysOfMonth.length; i++) {
            builder.append('_');
            builder.append(daysOfMonth[i]);
            if (aggregate) {
	            builder.append('_');
	            builder.append(aggregationPeriodStartDays[i]);
	            builder.append('_');
	            builder.append(aggregationPeriodEndDays[i]);
            }
        }
        if(timeZoneOffsetMillis != 0L)
            builder.append("TZ" + TimeZoneUtils.toRawTimeZoneOffSetString(timeZoneOffsetMillis));
        return builder.toString();
	}

    /**
     * Returns the latest step time strictly before time. With days {1, 15}: the 15th at noon gives
     * the 15th, the 15th at midnight gives the 1st, the 10th gives the 1st, and the 1st at
     * midnight gives the 15th of the previous month.
     */
    @Override
    public long previousTime(long time) {
        require.notEqualsMinMax(time);
        CurrentThreadFields fields = THREAD_LOCAL_FIELDS.get();
        FastGregorianCalendar calendar = calendarThreadLocalCache.get();
        updateThreadFields(fields, calendar, time);
        int day = getDayOfMonth(fields.currentMonthStartTime, time);
        int index = Arrays.binarySearch(daysOfMonth, day);
        // A listed day that is not at midnight already has its own step time before it.
        if (index >= 0 && !isMidnight(time)) {
            return getStartOfDay(fields.currentMonthStartTime, daysOfMonth[index]);
        } else {
            // A miss gives the insertion point minus one, which is the last listed day before this
            // one. A hit gives the entry before it. For the 10th with days {1, 15}, binarySearch
            // gives -2, and the index becomes 0.
            index = index < 0 ? -(index + 1) - 1 : index - 1;
            if (index < 0) {
                updateThreadFieldsPreviousMonth(fields, calendar);
                return getStartOfDay(fields.currentMonthStartTime, daysOfMonth[daysOfMonth.length - 1]);
            } else {
                return getStartOfDay(fields.currentMonthStartTime, daysOfMonth[index]);
            }
        }
    }

    /**
     * Returns the first step time strictly after time. With days {1, 15}, the 10th gives the 15th
     * (insertion point 1), and the 15th gives the 1st of the next month.
     */
    @Override
    public long nextTime(long time) {
        require.notEqualsMinMax(time);
        CurrentThreadFields fields = THREAD_LOCAL_FIELDS.get();
        FastGregorianCalendar calendar = calendarThreadLocalCache.get();
        updateThreadFields(fields, calendar, time);
        int day = getDayOfMonth(fields.currentMonthStartTime, time);
        int index = Arrays.binarySearch(daysOfMonth, day);
        index = index < 0 ? -(index + 1) : index + 1;
        if (index == daysOfMonth.length) {
            updateThreadFieldsNextMonth(fields, calendar);
            return getStartOfDay(fields.currentMonthStartTime, daysOfMonth[0]);
        } else {
            return getStartOfDay(fields.currentMonthStartTime, daysOfMonth[index]);
        }
    }

    /**
     * Returns time itself when it is a step time. Otherwise it picks the closer of the two
     * candidates around time, and a tie goes to leftTime.
     */
    @Override
    public long nearestTime(long time) {
        if(time==Long.MIN_VALUE)
            throw new IllegalArgumentException("time == Long.MIN_VALUE");
        if(time==Long.MAX_VALUE)
            throw new IllegalArgumentException("time == Long.MAX_VALUE");
        CurrentThreadFields fields = THREAD_LOCAL_FIELDS.get();
        FastGregorianCalendar calendar = calendarThreadLocalCache.get();
        updateThreadFields(fields, calendar, time);
        int day = getDayOfMonth(fields.currentMonthStartTime, time);
        int startIndex = Arrays.binarySearch(daysOfMonth, day);
        if (startIndex >= 0 && isMidnight(time))
            return time;
        // Becomes the index of the first listed day after time's day. For example, with days {1,
        // 15}, the 15th at noon gives 2.
        startIndex = startIndex >= 0 ? startIndex + 1 : -(startIndex + 1);

        long leftTime, rightTime;
        // Past the last listed day: the candidates are this month's last day and next month's
        // first day.
        if (startIndex == daysOfMonth.length) {
            leftTime = getStartOfDay(fields.currentMonthStartTime, daysOfMonth[daysOfMonth.length - 1]);
            updateThreadFieldsNextMonth(fields, calendar);
            rightTime = getStartOfDay(fields.currentMonthStartTime, daysOfMonth[0]);
        } else if (startIndex == 0) {
            leftTime = getStartOfDay(fields.currentMonthStartTime, daysOfMonth[0]);
            updateThreadFieldsPreviousMonth(fields, calendar);
            rightTime = getStartOfDay(fields.currentMonthStartTime, daysOfMonth[daysOfMonth.length - 1]);
        } else {
            leftTime = getStartOfDay(fields.currentMonthStartTime, daysOfMonth[startIndex - 1]);
            rightTime = getStartOfDay(fields.currentMonthStartTime, daysOfMonth[startIndex]);
        }
        return Math.abs(time - leftTime) <= Math.abs(time - rightTime) ? leftTime : rightTime;
    }

    /**
     * Steps back n times; n = 0 returns time unchanged.
     */
    @Override
    public long previousTime(long time, int n) {
        require.notEqualsMinMax(time).notNegative(n);
        long t = time;
        for(int i = 0; i < n; i++)
            t = previousTime(t);
        return t;
    }

    @Override
    public long nextTime(long time, int n) {
        require.notEqualsMinMax(time).notNegative(n);
        long t = time;
        for(int i = 0; i < n; i++)
            t = nextTime(t);
        return t;
    }

    /**
     * Counts steps from startTime to time, both of which must be step times. The month indexes let
     * the count run across any number of months without looping.
     */
    @Override
    public int indexOfTime(long time, long startTime) {
    	require.validTime(this, time).validTime(this, startTime).min(startTime, time);
        CurrentThreadFields fields = THREAD_LOCAL_FIELDS.get();
        FastGregorianCalendar calendar = calendarThreadLocalCache.get();

        updateThreadFields(fields, calendar, startTime);
        int startTimeMonthIndex = fields.currentMonthIndex;
        int day = getDayOfMonth(fields.currentMonthStartTime, startTime);
        int startDayOfMonthIndex = Arrays.binarySearch(daysOfMonth, day);
        if (startDayOfMonthIndex < 0)
            throw new IllegalArgumentException("!isValidTime(startTime)");

        updateThreadFields(fields, calendar, time);
        int timeMonthIndex = fields.currentMonthIndex;
        day = getDayOfMonth(fields.currentMonthStartTime, time);
        int dayOfMonthIndex = Arrays.binarySearch(daysOfMonth, day);
        if (dayOfMonthIndex < 0)
            throw new IllegalArgumentException("!isValidTime(time)");

        if (timeMonthIndex == startTimeMonthIndex) {
            return dayOfMonthIndex - startDayOfMonthIndex;
        } else {
            // With days {1, 15}, January 15th (index 1) to March 1st (index 0) gives (2 - 1 - 1) *
            // 2 + (2 - 1 + 0) = 3. That matches Feb 1, Feb 15, Mar 1.
            return (timeMonthIndex - startTimeMonthIndex - 1) * daysOfMonth.length + // full months count
                    (daysOfMonth.length - startDayOfMonthIndex + dayOfMonthIndex); // start month partial + time month partial
        }
    }

	/**
	 * Without aggregation arrays, the period runs from the previous step time to time. Otherwise
	 * the flags pick the months of the configured start and end days. For example, start 1, end 14
	 * on the 15th gives the 1st to the 14th of the same month.
	 */
	@Override
	public Period getAggregationPeriod(long time) {
    	require.validTime(this, time);
    	if (aggregationPeriodEndDays == null)
    		return new Period(previousTime(time), time);
		Calendar            calendar = calendarThreadLocalCache.get();
    	calendar.setTimeInMillis(time);
		int i     = binarySearch(calendar);
		int day   = daysOfMonth[i];
    	int start = aggregationPeriodStartDays[i];
		int end   = aggregationPeriodEndDays[i];
		// ff marks a period from the 1st to the 1st. em marks an end day before the start day, so
		// the period crosses a month boundary. dd marks a step day after the end day.
		boolean ff = end == 1 && start == 1;
		boolean em = end < start;
		boolean dd = day > end;
		boolean endCurrentMonth = isUseCurrentMonthForEndTime(day, ff, em, dd);
		// The calendar is left at the end day. getStartTime reuses that month as its base.
		setDay(calendar, end);
    	long endTime = getEndTime(calendar, endCurrentMonth);
    	boolean startCurrentMonth = isUseCurrentMonthForStartTime(day, ff, em, dd);
		long startTime = getStartTime(calendar, start, startCurrentMonth);
		return new Period(startTime, endTime);
	}

	/**
	 * Moves one month forward to read the time, then moves back so the caller's calendar stays in
	 * the current month.
	 */
	private static long getEndTime(Calendar calendar, boolean endCurrentMonth) {
		if (endCurrentMonth)
			return calendar.getTimeInMillis();
		calendar.add(Calendar.MONTH, 1);
		long time = calendar.getTimeInMillis();
		calendar.add(Calendar.MONTH, -1);
		return time;
	}

	private static long getStartTime(Calendar calendar, int start, boolean startCurrentMonth) {
		if (startCurrentMonth) {
			setDay(calendar, start);
			return calendar.getTimeInMillis();
		}
		setDay(calendar, start);
		calendar.add(Calendar.MONTH, -1);
		return calendar.getTimeInMillis();
	}

	/**
	 * Under ff, a step on the 1st starts in the previous month, so the 1st-to-1st period ends on
	 * that same step day.
	 */
	private static boolean isUseCurrentMonthForStartTime(int day, boolean ff, boolean em, boolean dd) {
		if (ff)
			return day != 1;
		return !em || dd;
	}

	private static boolean isUseCurrentMonthForEndTime(int day, boolean ff, boolean em, boolean dd) {
		if (ff)
			return (day == 1);
		return !em || !dd;
	}

	/**
	 * Days above 28 are clamped to the month's length, so 31 in a 30-day month becomes the 30th.
	 * The time of day is then zeroed.
	 */
	private static void setDay(Calendar calendar, int day) {
		if (day > 28) {
			int last = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			day = day > last ? last : day;
		}
    	calendar.set(Calendar.DAY_OF_MONTH, day);
    	calendar.set(Calendar.HOUR_OF_DAY, 0);
    	calendar.set(Calendar.MINUTE, 0);
    	calendar.set(Calendar.SECOND, 0);
    	calendar.set(Calendar.MILLISECOND, 0);
	}
	
	/**
	 * Returns a negative value when the calendar's day is not listed. Callers validate time first.
	 */
	private int binarySearch(Calendar calendar) {
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		return Arrays.binarySearch(daysOfMonth, day);
	}
    
	/**
	 * Moves the start up and the end down to step times, then counts inclusively. With days {1,
	 * 15}, the 10th to the 20th narrows to the 15th alone and returns 1.
	 */
	@Override
	public int getNrOfTimesInPeriod(Period period) {
		require.notNullAndNotSame(Period.ANY_TIME, period);
		if (period == Period.NEVER)
			return 0;
		long start = period.getStartTime();
		if (!isValidTime(start))
			start = nextTime(start);
		long end = period.getEndTime();
		if (!isValidTime(end))
			end = previousTime(end);
		return start > end ? 0 : indexOfTime(end, start) + 1;
	}

    @Override
    public boolean isEquidistantMillis() {
        return false;
    }

    @Override
    public long getStepMillis() {
        throw new UnsupportedOperationException("Millis between two times are not constant");
    }

    @Override
    public long getMinimumStepMillis() {
        // Adjacent listed days such as 1 and 2 are one day apart.
        return 24L * 3600L * 1000L;
    }

    @Override
    public long getMaximumStepMillis() {
        // With a single listed day, steps are a whole month apart, and a month has at most 31
        // days.
        return 31L * 24L * 3600L * 1000L;
    }

    @Override
    public TimeZone getTimeZone() {
        return timeZone;
    }

	@Override
	public long[] createTimesArray(Period period) {
		require.notNullAndNotSame(Period.ANY_TIME, period).validPeriod(this, period);
		long[] times = new long[getNrOfTimesInPeriod(period)];
		fillTimesArray(times, 0, times.length, period.getStartTime());
		return times;
	}

	/**
	 * Writes startTime, then each following step. When the index passes the last listed day, it
	 * wraps to the first and moves the thread fields to the next month.
	 */
	@Override
	public void fillTimesArray(long[] buffer, int pos, int length, long startTime) {
		require.notNullArrayWithValidPosLength(buffer, pos, length).notEqualsMinMax(startTime).isTrue(isValidTime(startTime));
		CurrentThreadFields fields = THREAD_LOCAL_FIELDS.get();
        FastGregorianCalendar calendar = calendarThreadLocalCache.get();
        updateThreadFields(fields, calendar, startTime);
		int day  = getDayOfMonth(fields.currentMonthStartTime, startTime);
		int i = Arrays.binarySearch(daysOfMonth, day);
		if (i < 0)
			throw new IllegalArgumentException("!isValidTime(period.getStartTime())");
		buffer[pos] = startTime;
		int n = pos + length;
		for (int j = pos + 1; j < n; j++) {
			 i++;
			 if (i == daysOfMonth.length) {
	            i = 0;
	            updateThreadFieldsNextMonth(fields, calendar);
	        }
			buffer[j] = getStartOfDay(fields.currentMonthStartTime, daysOfMonth[i]);
		}
	}

	@Override
	public DaysOfMonthTimeStep forTimeZone(TimeZone timeZone) {
		require.notNull(timeZone);
		if (this.timeZone.equals(timeZone))
			return this;
		// Rebuilds from the days only, with no label.
		return new DaysOfMonthTimeStep(daysOfMonth, timeZone);
	}

    /**
     * The midnight check runs first and needs no calendar work. Then the day must be listed.
     */
    @Override
    public boolean isValidTime(long time) {
        if(!isMidnight(time))
            return false;
        CurrentThreadFields fields = THREAD_LOCAL_FIELDS.get();
        updateThreadFields(fields, calendarThreadLocalCache.get(), time);
        int day = getDayOfMonth(fields.currentMonthStartTime, time);
        return Arrays.binarySearch(daysOfMonth, day) >= 0;
    }

    private boolean isMidnight(long time) {
        // Shifts to local time before taking the remainder. For example, at offset +1 hour, 23:00
        // UTC gives exactly one day, so the remainder is 0.
        return (time + timeZoneOffsetMillis) % (24L * 3600L * 1000L) == 0L;
    }

    @Override
    public TimeStepType getType() {
        return TimeStepType.DAYS_OF_MONTH;
    }

    @Override
    public String getEncoded() {
        return encoded;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public boolean isRegular() {
        return true;
    }

    /**
     * Writes the day count, the days and the zone ID, in that order.
     */
    @Override
    public void marshal(FastBufferedOutputStream outputStream) throws IOException {
        outputStream.writeInt(daysOfMonth.length);
        for (int day : daysOfMonth)
            outputStream.writeInt(day);
        outputStream.writeUTF(timeZone.getID());
    }

    /**
     * Reads fields in marshal's order. A zone ID that cannot be parsed becomes an IOException.
     */
    public static TimeStepUnmarshaller getUnmarshaller() {
        return inputStream -> {
            int[] daysOfMonth = new int[inputStream.readInt()];
            for (int i = 0; i < daysOfMonth.length; i++)
                daysOfMonth[i] = inputStream.readInt();
            String tzId = inputStream.readUTF();
            try {
                return new DaysOfMonthTimeStep(daysOfMonth, TimeZoneUtils.parseTimeZone(tzId), null);
            } catch (ParseException e) {
                throw new IOException(e.getMessage(), e);
            }
        };
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        // Compares hash codes first; they come from the encoded string, so a mismatch rejects
        // quickly.
        if (hashCode() != o.hashCode())
            return false;
        if (DaysOfMonthTimeStep.class != o.getClass())
            return false;
        return fastEquals((DaysOfMonthTimeStep) o);
    }

    public boolean fastEquals(DaysOfMonthTimeStep other) {
        if (this == other)
            return true;
        if (other == null)
            return false;
        // The encoded string covers days, aggregation periods and offset, so only the label needs
        // a separate check.
        return TextUtils.equals(this.encoded, other.encoded) && TextUtils.equals(this.label, other.label);
    }

    @Override
    public int hashCode() {
        return encoded.hashCode();
    }

    /**
     * Returns at once when time falls in the cached month and the cached offset matches this
     * step's offset. Otherwise it truncates time to the 1st at midnight and stores that start, the
     * month index and the last millisecond before the next month.
     */
    private void updateThreadFields(CurrentThreadFields threadFields, Calendar calendar, long time) {
        //calc new month fields
        if (threadFields.currentMonthStartTime <= time && time <= threadFields.currentMonthEndTime &&
                threadFields.timeZoneOffsetMillis == timeZoneOffsetMillis) {
            return;
        } else {
            calendar.setTimeInMillis(time);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            threadFields.timeZoneOffsetMillis  = timeZoneOffsetMillis;
            threadFields.currentMonthIndex     = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
            threadFields.currentMonthStartTime = calendar.getTimeInMillis();
            calendar.add(Calendar.MONTH, 1);
            threadFields.currentMonthEndTime = calendar.getTimeInMillis() - 1L;
            assert (threadFields.currentMonthStartTime < threadFields.currentMonthEndTime);
            // 2678400000 ms is 31 days, the longest month.
            assert (threadFields.currentMonthEndTime - threadFields.currentMonthStartTime <= 2678400000L);
        }
    }

    /**
     * Sets the calendar to the cached month start, since other code may have moved it, then steps
     * one month back. The old start minus one becomes the new end.
     */
    private static void updateThreadFieldsPreviousMonth(CurrentThreadFields threadFields, Calendar calendar) {
        threadFields.currentMonthIndex--;
        threadFields.currentMonthEndTime = threadFields.currentMonthStartTime - 1L;
        if (calendar.getTimeInMillis() != threadFields.currentMonthStartTime)
            calendar.setTimeInMillis(threadFields.currentMonthStartTime);
        calendar.add(Calendar.MONTH, -1);
        threadFields.currentMonthStartTime = calendar.getTimeInMillis();
        assert (threadFields.currentMonthStartTime < threadFields.currentMonthEndTime);
        assert (threadFields.currentMonthEndTime - threadFields.currentMonthStartTime <= 2678400000L);
    }

    /**
     * The next month starts one millisecond after the cached end. The calendar is moved there
     * before adding a month to find the new end.
     */
    private static void updateThreadFieldsNextMonth(CurrentThreadFields threadFields, Calendar calendar) {
        threadFields.currentMonthIndex++;
        threadFields.currentMonthStartTime = threadFields.currentMonthEndTime + 1L;
        if (calendar.getTimeInMillis() != threadFields.currentMonthStartTime)
            calendar.setTimeInMillis(threadFields.currentMonthStartTime);
        calendar.add(Calendar.MONTH, 1);
        threadFields.currentMonthEndTime = calendar.getTimeInMillis() - 1L;
        assert (threadFields.currentMonthStartTime < threadFields.currentMonthEndTime);
        assert (threadFields.currentMonthEndTime - threadFields.currentMonthStartTime <= 2678400000L);
    }

    /**
     * Uses whole days since the month start, plus one. For example, 14 days and 3 hours after the
     * 1st gives 15.
     */
    private static int getDayOfMonth(long startOfMonth, long time) {
        return (int) ((time - startOfMonth) / TimeUnit.DAY_MILLIS) + 1;
    }

    /**
     * Inverse of getDayOfMonth for midnights: day 15 lies 14 fixed-length days after the month
     * start.
     */
    private static long getStartOfDay(long startOfMonth, int dayOfMonth1Based) {
        return startOfMonth + (dayOfMonth1Based - 1) * TimeUnit.DAY_MILLIS;
    }

    @Override
    public int compareTo(TimeStep other) {
        return TimeStepUtils.compare(this, other);
    }

    /**
     * A label takes precedence. Otherwise it builds a string like "days 1 15 of months" plus a
     * time zone suffix once, and reuses it.
     */
    @Override
    public String toString() {
        if(label != null)
            return label;
        if(cachedToString != null)
            return cachedToString;
        StringBuilder builder = new StringBuilder(daysOfMonth.length * 10);
        builder.append(daysOfMonth.length == 1 ? "day" : "days");
        for(int day : daysOfMonth) {
            if(builder.length() > 0)
                builder.append(' ');
            builder.append(day);
        }
        builder.append(" of months");
        cachedToString = TimeStepUtils.postFixTimeZoneString(builder.toString(), timeZoneOffsetMillis);
        return cachedToString;
    }
}
