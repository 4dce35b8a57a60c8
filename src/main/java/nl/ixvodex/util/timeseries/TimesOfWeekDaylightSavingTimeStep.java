/*
 * Implements a time step whose valid instants are a fixed set of whole local hours in each week,
 * evaluated in a time zone with daylight saving time. The times are kept as sorted millisecond
 * offsets from local Sunday 00:00. Each query converts an instant to its local time of week
 * through a per-thread calendar for the zone, binary-searches the array, and walks entries forward
 * or backward, adding or subtracting seven days when it wraps past either end. One entry can map
 * to two instants when a local hour repeats, which getOtherTime finds, and winterIndex matches an
 * instant whose local clock reads one hour past a listed hour. The constructor produces a text
 * encoding that decode reads back, and marshal writes a binary form that the unmarshaller reads
 * back.
 */
package nl.ixvodex.util.timeseries;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.FastGregorianCalendar;
import nl.ixvodex.util.IntArrayBuilder;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeUnit;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.FastBufferedOutputStream;

/**
 * Instances come from the package-private constructor, decode, forTimeZone or the unmarshaller;
 * the label is only for display and is left out of the encoding, the binary form and equality.
 */
@Immutable
public final class TimesOfWeekDaylightSavingTimeStep implements TimeStep {
	/**
	 * Supplies a calendar for this zone that the query methods reuse and overwrite; each public
	 * query first sets it to its input instant, and the helpers leave it at positions that the
	 * next step depends on.
	 */
	private final TimeStepCalendarThreadLocalCache calendarThreadLocalCache;
	/**
	 * Sorted, duplicate-free offsets in milliseconds from local Sunday 00:00, each a whole number
	 * of hours; for example Monday 01:00 is 86400000 + 3600000 = 90000000.
	 */
	private final int[] timesOfWeek;
	private final TimeZone timeZone;
	/**
	 * Both step bounds are computed once in the constructor from gaps on the local week clock.
	 */
	private final long minimumStepMillis;
	private final long maximumStepMillis;
	@Nullable
	private final String label;
	/**
	 * Built once by encode; hashCode is derived from it, so it also decides which instances can be
	 * equal.
	 */
	private final String encoded;
	@Nullable
	private String cachedToString = null;

	@Nullable
	public static TimesOfWeekDaylightSavingTimeStep decode(String encoded) {
		Arguments.require.notNull(encoded);
		if (!encoded.startsWith("DTOW_")) return null;
		if (encoded.length() == "DTOW_".length()) return null;

//		-- TRY ---------------------------------------------------------------------------------------------------
		try {
//		-- PARSE TIMES ------------------------------------------------------------------------------------------
			int tzIdx = encoded.indexOf("TZ_");
			if (tzIdx == -1) return null;
			// The text between the prefix and the first TZ_ holds underscore-separated entries,
			// each a single hour of the week or an inclusive range; DTOW_1-3_25TZ_ followed by a
			// zone ID gives hours 1, 2, 3 and 25, and hour 25 is Monday 01:00.
			String[] parts = TextUtils.split(encoded.substring("DTOW_".length(), tzIdx), '_');
			IntArrayBuilder builder = Clasz.ints.newArrayBuilder();
			for (String part : parts) {
				int hyphenIdx = part.indexOf('-');
				if (hyphenIdx == -1) {
					int time = parseTime(part);
					builder.add(time);
					continue;
				}
				int timeFrom = parseTime(part.substring(0, hyphenIdx));
				int timeTill = parseTime(part.substring(hyphenIdx + 1));
				// A range adds every whole hour from its start to its end inclusive; a start after
				// the end adds nothing.
				for (long t = timeFrom; t <= timeTill; t += TimeUnit.HOUR_MILLIS) builder.add((int) t);
			}
//		-- PARSE TIME ZONE -------------------------------------------------------------------------------------
			TimeZone timeZone = TimeZoneUtils.parseTimeZone(encoded.substring(tzIdx + "TZ_".length()));
//		-- CREATE TIME STEP -------------------------------------------------------------------------------------
			return new TimesOfWeekDaylightSavingTimeStep(builder.build(), timeZone, null);
		}
//		-- CATCH -------------------------------------------------------------------------------------------------
		catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Indexed by the day of the week counted from Sunday as 0, the same numbering getTimeOfWeek
	 * uses.
	 */
	private static final String[] DAY_TEXT = new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

	/**
	 * Sorting comes first because the duplicate check, the step detection and every binary search
	 * rely on ascending order. The step needs at least one time: with an empty array
	 * detectMinStepMillis reads index -1 and throws.
	 */
	TimesOfWeekDaylightSavingTimeStep(int[] timesOfWeek, TimeZone timeZone, @Nullable String label) {
		Arguments.require.notNull(timesOfWeek);
		this.timesOfWeek = Clasz.ints.copyOfArray(timesOfWeek);

		Arrays.sort(this.timesOfWeek);

		if (IntArrayUtils.containsDuplicates(this.timesOfWeek))
			throw new IllegalArgumentException("IntArrayUtils.containsDuplicates(this.timesOfWeek)");

		// Each time must be a whole number of hours, so encode only ever writes hour numbers.
		for (int time : timesOfWeek)
			if (time % TimeUnit.HOUR_MILLIS != 0L)
				throw new IllegalArgumentException("timesOfWeek[i] % TimeUnit.HOUR_MILLIS != 0L");

		this.timeZone = timeZone;
		long minimumStepMillis = TimesOfWeekDaylightSavingTimeStep.detectMinStepMillis(this.timesOfWeek);
		long maximumStepMillis = TimesOfWeekDaylightSavingTimeStep.detectMaxStepMillis(this.timesOfWeek);
		this.minimumStepMillis = minimumStepMillis;
		this.maximumStepMillis = maximumStepMillis;
		this.label = label;
		// encode reads timesOfWeek and timeZone, so both must be assigned before this call.
		this.encoded = encode();
		this.calendarThreadLocalCache = TimeStepCalendarThreadLocalCache.getInstance(timeZone);
	}


	/**
	 * The index refers to the sorted array, not to the order the times were passed in.
	 */
	public int getTimeOfWeek(int index) {
		return timesOfWeek[index];
	}

	/**
	 * Writes DTOW, then one underscore-prefixed entry per run of consecutive hours, then TZ_ and
	 * the zone ID; hours 1, 2, 3 and 25 give DTOW_1-3_25TZ_ plus the ID. The inner loop moves i to
	 * the last element of a run, so the outer loop resumes after it.
	 */
	private String encode() {
		StringBuilder builder = new StringBuilder(10);
		builder.append("DTOW");
		for (int i = 0; i < timesOfWeek.length; i++) {
			builder.append('_');
			int startTime = timesOfWeek[i];
			formatTime(startTime, builder);
			int startIndex = i;
			int endTime = startTime;
			// consecutive hours are written as a range
			for (; i < timesOfWeek.length-1; i++) {
				int nextEndTime = timesOfWeek[i + 1];
				if (nextEndTime - endTime != TimeUnit.HOUR_MILLIS) break;
				endTime = nextEndTime;
			}
			// A run of one element is written without a range.
			if (i==startIndex) continue;
			builder.append('-');
			formatTime(endTime, builder);
		}
		builder.append("TZ_" + timeZone.getID());
		return TextUtils.intern(builder.toString());
	}

	/**
	 * Writes the hour of the week, which can exceed 23, and adds minutes, seconds and milliseconds
	 * only while one of them is nonzero; for times the constructor accepts, only the hour is
	 * written, such as 25 for 90000000.
	 */
	private static void formatTime(int timeOfWeekInMillis, StringBuilder builder) {
		int hour = timeOfWeekInMillis / 3600000;
		int min = (int) ((timeOfWeekInMillis % TimeUnit.HOUR_MILLIS) / TimeUnit.MINUTE_MILLIS);
		int sec = (int) ((timeOfWeekInMillis % TimeUnit.MINUTE_MILLIS) / TimeUnit.SECOND_MILLIS);
		int milli = (int) ((timeOfWeekInMillis % TimeUnit.SECOND_MILLIS));
		builder.append(hour);
		if (min == 0 && sec == 0 && milli == 0) return;
		builder.append(':');
		if (min < 10) builder.append('0');
		builder.append(min);
		if (sec == 0 && milli == 0) return;
		builder.append(':');
		if (sec < 10) builder.append('0');
		builder.append(sec);
		if (milli == 0) return;
		builder.append('.');
		if (milli < 10) builder.append('0');
		if (milli < 100) builder.append('0');
		builder.append(milli);
	}

	/**
	 * Reads H, H:MM, H:MM:SS or H:MM:SS.mmm, with exactly two digits for minutes and seconds and
	 * three for milliseconds; 1:30 gives 3600000 + 1800000 = 5400000. Malformed text throws, and
	 * decode turns that into null.
	 */
	private static int parseTime(String time) {
		int i0 = time.indexOf(':');
		int i1 = i0 == -1 ? -1 : time.indexOf(':', i0 + 1);
		int i2 = i1 == -1 ? -1 : time.indexOf('.', i1 + 1);
		int hour = (int) (TimeUnit.HOUR_MILLIS * Integer.parseInt(i0 == -1 ? time : time.substring(0, i0)));
		if (i0 == -1) return hour;
		int min = (int) (hour + TimeUnit.MINUTE_MILLIS * Integer.parseInt(time.substring(i0 + 1, i0 + 3)));
		if (i1 == -1) return min;
		int sec = (int) (min + TimeUnit.SECOND_MILLIS * Integer.parseInt(time.substring(i1 + 1, i1 + 3)));
		if (i2 == -1) return sec;
		return sec + Integer.parseInt(time.substring(i2 + 1, i2 + 4));
	}

	@Override
	public long previousTime(long currentTime) {
		Arguments.require.notEqualsMinMax(currentTime);
		FastGregorianCalendar calendar = calendarThreadLocalCache.get();
		calendar.setTimeInMillis(currentTime);
		int timeOfWeek = getTimeOfWeek(calendar);
		return previousTime(calendar, timesOfWeek, currentTime, Arrays.binarySearch(timesOfWeek, timeOfWeek));
	}

	/**
	 * For an unlisted local time, the insertion point is the first later entry, and the loop
	 * starts there; an entry with no instant before time is skipped. With entries Sun 01:00 and
	 * Mon 01:00 and a time on Sun 05:00, the search gives -2, idx becomes 1, this week's Mon 01:00
	 * is skipped, and Sun 01:00 is returned.
	 */
	private static long previousTime(
			FastGregorianCalendar calendar, int[] timesOfWeek, long time, int timeOfWeekIdx) {
		int idx = timeOfWeekIdx;
		if (idx < 0) {
			idx = -(idx + 1);
			// An insertion point past the end means the first later entry is the first one of the
			// next week.
			if (idx == timesOfWeek.length) {
				idx = 0;
				calendar.add(Calendar.DATE, 7);
			}
		}
		while (true) {
			// Going below index 0 wraps to the last entry of the previous week.
			if (idx < 0) {
				idx = timesOfWeek.length - 1;
				calendar.add(Calendar.DATE, -7);
			}
//			-- TIME ------------------------------------------------------------------------------
			int t = timesOfWeek[idx--];
			setTimeOfWeek(calendar, t);
			long winter = calendar.getTimeInMillis();
			long summer = getOtherTime(calendar, winter, t);
			// The later of an entry's instants is tried first, so a repeated local hour yields its
			// second instant before its first.
			long max = Math.max(winter, summer);
			if (max < time) return max;
			long min = Math.min(winter, summer);
			if (min < time) return min;
		}
	}


	/**
	 * Computed from the calendar's local fields with Sunday as day 0; Tuesday 14:30 gives 2 *
	 * 86400000 + 14 * 3600000 + 30 * 60000 = 225000000.
	 */
	private static int getTimeOfWeek(FastGregorianCalendar calendar) {
		return (int) ((calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY) * TimeUnit.DAY_MILLIS +
				+calendar.get(Calendar.HOUR_OF_DAY) * TimeUnit.HOUR_MILLIS +
				calendar.get(Calendar.MINUTE) * TimeUnit.MINUTE_MILLIS +
				calendar.get(Calendar.SECOND) * TimeUnit.SECOND_MILLIS +
				calendar.get(Calendar.MILLISECOND));
	}

	/**
	 * Inverse of getTimeOfWeek; only day of week and clock fields are set, so the week comes from
	 * the calendar's current position, which callers move by adding 7 or -7 days.
	 */
	private static void setTimeOfWeek(FastGregorianCalendar calendar, int timeOfWeek) {
		calendar.set(Calendar.DAY_OF_WEEK, timeOfWeek / 86400000 + Calendar.SUNDAY);
		calendar.set(Calendar.HOUR_OF_DAY, (int) ((timeOfWeek % TimeUnit.DAY_MILLIS) / TimeUnit.HOUR_MILLIS));
		calendar.set(Calendar.MINUTE, (int) ((timeOfWeek % TimeUnit.HOUR_MILLIS) / TimeUnit.MINUTE_MILLIS));
		calendar.set(Calendar.SECOND, (int) ((timeOfWeek % TimeUnit.MINUTE_MILLIS) / TimeUnit.SECOND_MILLIS));
		calendar.set(Calendar.MILLISECOND, (int) (timeOfWeek % TimeUnit.SECOND_MILLIS));
	}

	@Override
	public long nextTime(long currentTime) {
		Arguments.require.notEqualsMinMax(currentTime);
		FastGregorianCalendar calendar = calendarThreadLocalCache.get();
		calendar.setTimeInMillis(currentTime);
		int timeOfWeek = getTimeOfWeek(calendar);
		return nextTime(calendar, timesOfWeek, currentTime, Arrays.binarySearch(timesOfWeek, timeOfWeek));
	}

	/**
	 * For an unlisted local time, the loop starts at the last entry before it, because the second
	 * instant of that entry's repeated hour may still come after currentTime; an insertion point
	 * of 0 wraps to the last entry of the previous week. For a listed time, the loop starts at
	 * that entry, and its other instant is returned if later.
	 */
	private static long nextTime(
			FastGregorianCalendar calendar, int[] timesOfWeek, long currentTime, int timeOfWeekIdx) {
		int idx = timeOfWeekIdx;
		if (idx < 0) {
			idx = -(idx + 1);
			if (--idx == -1) {
				idx = timesOfWeek.length - 1;
				calendar.add(Calendar.DATE, -7);
			}
		}
		while (true) {
			if (idx == timesOfWeek.length) {
				idx = 0;
				calendar.add(Calendar.DATE, 7);
			}
//			-- TIME -------------------------------------------------------------------------------
			int t = timesOfWeek[idx++];
			setTimeOfWeek(calendar, t);
			long winter = calendar.getTimeInMillis();
			long summer = getOtherTime(calendar, winter, t);
			// The earlier instant is tried first, so a repeated local hour yields both instants in
			// order.
			long min = Math.min(winter, summer);
			if (min > currentTime) return min;
			long max = Math.max(winter, summer);
			if (max > currentTime) return max;
		}
	}

	/**
	 * A valid time is returned unchanged; otherwise the closer of the previous and next step times
	 * wins, and a tie goes to the next time because the comparison is strict, so with steps at
	 * 01:00 and 03:00, 02:00 returns 03:00.
	 */
	@Override
	public long nearestTime(long currentTime) {
		if (currentTime == Long.MIN_VALUE) throw new IllegalArgumentException("time == Long.MIN_VALUE");
		if (currentTime == Long.MAX_VALUE) throw new IllegalArgumentException("time == Long.MAX_VALUE");
		FastGregorianCalendar calendar = calendarThreadLocalCache.get();
		calendar.setTimeInMillis(currentTime);
		int timeOfWeek = getTimeOfWeek(calendar);
		final int[] timesOfWeek = this.timesOfWeek;
		int i = Arrays.binarySearch(timesOfWeek, timeOfWeek);
		if (i >= 0 || winterIndex(calendar, currentTime, timeOfWeek) >= 0) return currentTime;
		// Reset because winterIndex may have moved the calendar, and again before nextTime because
		// previousTime moves it across entries and weeks.
		calendar.setTimeInMillis(currentTime);
		long previousTime = previousTime(calendar, timesOfWeek, currentTime, i);
		calendar.setTimeInMillis(currentTime);
		long nextTime = nextTime(calendar, timesOfWeek, currentTime, i);
		return currentTime - previousTime < nextTime - currentTime ? previousTime : nextTime;
	}

	/**
	 * Applies the single step nrIntervals times, so zero returns currentTime and the cost grows
	 * linearly with the count.
	 */
	@Override
	public long previousTime(long currentTime, int nrIntervals) {
		Arguments.require.notEqualsMinMax(currentTime).notNegative(nrIntervals);
		long time = currentTime;
		for (int i = 0; i < nrIntervals; i++)
			time = previousTime(time);
		return time;
	}

	@Override
	public long nextTime(long currentTime, int nrIntervals) {
		Arguments.require.notEqualsMinMax(currentTime).notNegative(nrIntervals);
		long time = currentTime;
		for (int i = 0; i < nrIntervals; i++)
			time = nextTime(time);
		return time;
	}

	/**
	 * Counts the step times from time to currentTime inclusive and returns that count minus one,
	 * so time itself has index 0; with steps Mon 01:00, 02:00 and 03:00, time 01:00 and
	 * currentTime 03:00 give 2. The walk starts at time's entry and stops once an entry's later
	 * instant reaches currentTime.
	 */
	@Override
	public int indexOfTime(long currentTime, long time) {
		Arguments.require.validTime(this, currentTime).validTime(this, time).min(time, currentTime);
		FastGregorianCalendar calendar = calendarThreadLocalCache.get();
		calendar.setTimeInMillis(time);
		int timeOfWeek = getTimeOfWeek(calendar);
		final int[] timesOfWeek = this.timesOfWeek;
		int idx = Arrays.binarySearch(timesOfWeek, timeOfWeek);
		// A time whose local reading is unlisted can still be a step time through the entry one
		// hour earlier.
		if (idx < 0) idx = winterIndex(calendar, time, timeOfWeek);
		if (idx < 0) throw new IllegalArgumentException("!isValidTime(period.getStartTime())");
		int index = -1;
		long previousTime = Long.MIN_VALUE;
		while (previousTime < currentTime) {
			if (idx == timesOfWeek.length) {
				idx = 0;
				calendar.add(Calendar.DATE, 7);
			}
			int t = timesOfWeek[idx++];
			setTimeOfWeek(calendar, t);
			long winter = calendar.getTimeInMillis();
			long summer = getOtherTime(calendar, winter, t);
			// An instant counts only when it lies within time and currentTime and is later than
			// every instant of the previous entry, so two entries resolving to the same instant
			// count once.
			if (time <= winter && winter <= currentTime && winter > previousTime) index++;
			if (winter != summer && time <= summer && summer <= currentTime && summer > previousTime) index++;
			previousTime = Math.max(winter, summer);
		}
		return index;
	}

	// returns the other instant with the same local time of week around a daylight saving switch, or the time itself
	private static long getOtherTime(FastGregorianCalendar calendar, long time, int timeOfWeek) {
		try {
			calendar.setTimeInMillis(time + TimeUnit.HOUR_MILLIS);
			if (getTimeOfWeek(calendar) == timeOfWeek) return time + TimeUnit.HOUR_MILLIS;
			calendar.setTimeInMillis(time - TimeUnit.HOUR_MILLIS);
			return getTimeOfWeek(calendar) == timeOfWeek ? time - TimeUnit.HOUR_MILLIS : time;
		} finally {
			calendar.setTimeInMillis(time);
		}
	}

	/**
	 * The period runs from the previous step time to time, and time must itself be a step time.
	 */
	@Override
	public Period getAggregationPeriod(long time) {
		Arguments.require.validTime(this, time);
		return new Period(previousTime(time), time);
	}

	/**
	 * Moves the start forward and the end back to step times, then counts with indexOfTime; a
	 * period holding no step time ends up with its start after its end and returns 0.
	 */
	@Override
	public int getNrOfTimesInPeriod(Period period) {
		Arguments.require.notNullAndNotSame(Period.ANY_TIME, period);
		if (period == Period.NEVER) return 0;
		long startTime = period.getStartTime();
		startTime = this.isValidTime(startTime) ? startTime : this.nextTime(startTime);
		long endTime = period.getEndTime();
		endTime = this.isValidTime(endTime) ? endTime : this.previousTime(endTime);
		return startTime > endTime ? 0 : this.indexOfTime(endTime, startTime) + 1;
	}

	@Override
	public boolean isEquidistantMillis() {
		return false;
	}

	/**
	 * Gaps differ between listed times and across daylight saving switches, so no single step
	 * length exists.
	 */
	@Override
	public long getStepMillis() {
		throw new UnsupportedOperationException("Millis between two times are not constant for time step " + this);
	}

	@Override
	public TimeZone getTimeZone() {
		return this.timeZone;
	}

	/**
	 * Sizes the array with getNrOfTimesInPeriod, then fills it from the period start, which
	 * fillTimesArray requires to be a step time.
	 */
	@Override
	public long[] createTimesArray(Period period) {
		Arguments.require.notNullAndNotSame(Period.ANY_TIME, period)
				.validPeriod(this, period);
		long[] times = new long[getNrOfTimesInPeriod(period)];
		fillTimesArray(times, 0, times.length, period.getStartTime());
		return times;
	}

	/**
	 * Walks entries as indexOfTime does and writes the earlier instant of each entry before the
	 * later one; the n < end test keeps a second instant from overrunning the range, and the
	 * previousTime test skips an instant the previous entry already wrote.
	 */
	@Override
	public void fillTimesArray(long[] times, int offset, int length, long startTime) {
		Arguments.require.notNullArrayWithValidPosLength(times, offset, length)
				.notEqualsMinMax(startTime)
				.isTrue(isValidTime(startTime));
		FastGregorianCalendar calendar = calendarThreadLocalCache.get();
		calendar.setTimeInMillis(startTime);
		int timeOfWeek = getTimeOfWeek(calendar);
		final int[] timesOfWeek = this.timesOfWeek;
		int idx = Arrays.binarySearch(timesOfWeek, timeOfWeek);
		if (idx < 0) idx = winterIndex(calendar, startTime, timeOfWeek);
		if (idx < 0) throw new IllegalArgumentException("!isValidTime(period.getStartTime())");
		long previousTime = Long.MIN_VALUE;
		int n = offset;
		int end = offset + length;
		while (n < end) {
			if (idx == timesOfWeek.length) {
				idx = 0;
				calendar.add(Calendar.DATE, 7);
			}
			int t = timesOfWeek[idx++];
			setTimeOfWeek(calendar, t);
			long winter = calendar.getTimeInMillis();
			long summer = getOtherTime(calendar, winter, t);
			long minT = Math.min(winter, summer);
			if (startTime <= minT && minT > previousTime) times[n++] = minT;
			long maxT = Math.max(winter, summer);
			if (minT != maxT && startTime <= maxT && n < end && maxT > previousTime) times[n++] = maxT;
			previousTime = maxT;
		}
	}

	/**
	 * Keeps the times of week and drops the label; the new zone must observe daylight saving time.
	 */
	@Override
	public TimesOfWeekDaylightSavingTimeStep forTimeZone(TimeZone timeZone) {
		Arguments.require.notNullAnd(TimeZone::useDaylightTime, timeZone);
		return new TimesOfWeekDaylightSavingTimeStep(this.timesOfWeek, timeZone, null);
	}

	@Override
	public long getMinimumStepMillis() {
		return minimumStepMillis;
	}

	@Override
	public long getMaximumStepMillis() {
		return maximumStepMillis;
	}

	/**
	 * Valid when the local time of week is listed or winterIndex ties it to the entry one hour
	 * earlier; the extreme long values are rejected before the calendar is touched.
	 */
	@Override
	public boolean isValidTime(long time) {
		if (time == Long.MIN_VALUE) return false;
		if (time == Long.MAX_VALUE) return false;
		FastGregorianCalendar calendar = calendarThreadLocalCache.get();
		calendar.setTimeInMillis(time);
		int timeOfWeek = getTimeOfWeek(calendar);
		final int[] timesOfWeek = this.timesOfWeek;
		int idx = Arrays.binarySearch(timesOfWeek, timeOfWeek);
		if (idx >= 0) return true;
		idx = winterIndex(calendar, time, timeOfWeek);
		return idx != -1;
	}

	/**
	 * Returns the index of the entry one hour before the given local time of week when setting the
	 * calendar to that entry lands exactly on time, else -1; the calendar is left at the entry's
	 * instant. Sunday 00:00 gives -3600000, which is never listed.
	 */
	private int winterIndex(FastGregorianCalendar calendar, long time, int timeOfWeek) {
		final int[] timesOfWeek = this.timesOfWeek;
		int winter = (int) (timeOfWeek - TimeUnit.HOUR_MILLIS);
		int idx = Arrays.binarySearch(timesOfWeek, winter);
		if (idx < 0) return -1;
		setTimeOfWeek(calendar, winter);
		if (time != calendar.getTimeInMillis()) return -1;
		return idx;
	}

	@Override
	public TimeStepType getType() {
		return TimeStepType.TIMES_OF_WEEK_DAYLIGHT_SAVING;
	}

	@Override
	public String getEncoded() {
		return this.encoded;
	}

	@Override
	@Nullable
	public String getLabel() {
		return this.label;
	}

	@Override
	public boolean isRegular() {
		return true;
	}

	/**
	 * Writes the count, each time of week and the zone ID, in the order the unmarshaller reads
	 * them; the label is not written.
	 */
	@Override
	public void marshal(FastBufferedOutputStream os) throws IOException {
		os.writeInt(timesOfWeek.length);
		for (int tow : timesOfWeek) os.writeInt(tow);
		os.writeUTF(timeZone.getID());
	}

	public static TimeStepUnmarshaller getUnmarshaller() {
		// Reads the same fields in marshal's order; an unknown zone ID becomes an IOException, and
		// invalid times fail in the constructor.
		return is -> {
			int nTimes = is.readInt();
			int[] times = new int[nTimes];
			for (int i = 0; i < times.length; times[i++] = is.readInt()) ;
			String timeZoneId = is.readUTF();
			TimeZone timeZone;
			try {
				timeZone = TimeZoneUtils.parseTimeZone(timeZoneId);
			} catch (ParseException e) {
				throw new IOException("Unknown time zone id " + timeZoneId);
			}
			return new TimesOfWeekDaylightSavingTimeStep(times, timeZone, null);
		};
	}


	/**
	 * Compares hashes of the encodings before the full comparison of zone and times; the label
	 * takes no part.
	 */
	@Override
	public boolean equals(final Object that) {
		if (this == that) return true;
		if (that == null) return false;
		if (this.getClass() != that.getClass()) return false;
		if (this.hashCode() != that.hashCode()) return false;
		TimesOfWeekDaylightSavingTimeStep oThat = (TimesOfWeekDaylightSavingTimeStep) that;
		if (!this.timeZone.equals(oThat.timeZone)) return false;
		if (!Arrays.equals(this.timesOfWeek, oThat.timesOfWeek)) return false;
		return true;
	}


	/**
	 * The encoding holds exactly the times and the zone ID that equals compares.
	 */
	@Override
	public int hashCode() {
		return encoded.hashCode();
	}


	/**
	 * Returns the label when present; otherwise builds and caches a text that names a day only
	 * when it changes, such as Sun 1:00 2:00 Mon 1:00 followed by the zone ID.
	 */
	@Override
	public String toString() {
		if (label != null) return label;
		String cachedToString = this.cachedToString;
		if (cachedToString != null) {
			return cachedToString;
		}
		StringBuilder builder = new StringBuilder(timesOfWeek.length * 10);
		int prevDay = -1;
		for (int time : timesOfWeek) {
			if (!builder.isEmpty()) builder.append(' ');
			int day = (int) (time / TimeUnit.DAY_MILLIS);
			int hour = (int) ((time % TimeUnit.DAY_MILLIS) / TimeUnit.HOUR_MILLIS);
			int min = (int) ((time % TimeUnit.HOUR_MILLIS) / TimeUnit.MINUTE_MILLIS);
			int sec = (int) ((time % TimeUnit.MINUTE_MILLIS) / TimeUnit.SECOND_MILLIS);
			int milli = (int) (time % TimeUnit.SECOND_MILLIS);
			if (prevDay != day) {
				builder.append(DAY_TEXT[day]);
				prevDay = day;
				builder.append(' ');
			}
			builder.append(hour);
			builder.append(':');
			if (min < 10) builder.append('0');
			builder.append(min);
			if (sec == 0 && milli == 0) continue;
			builder.append(':');
			if (sec < 10) builder.append('0');
			builder.append(sec);
			if (milli == 0) continue;
			builder.append('.');
			if (milli < 10) builder.append('0');
			if (milli < 100) builder.append('0');
			builder.append(milli);
		}
		builder.append(' ');
		builder.append(timeZone.getID());
		this.cachedToString = cachedToString = builder.toString();
		return cachedToString;
	}


	@Override
	public int compareTo(TimeStep that) {
		return TimeStepUtils.compare(this, that);
	}

	/**
	 * Takes the smallest gap between consecutive entries, including the gap that wraps from the
	 * last entry, moved back one week, to the first; with Sun 01:00 and Wed 01:00 the gaps are 3
	 * and 4 days, so the result is 259200000.
	 */
	private static long detectMinStepMillis(int[] timesOfWeek) {
//		-- special case as week starts and ends with a one sample interval
		if (timesOfWeek.length == 1) return TimeUnit.WEEK_MILLIS;
		// 604800000 is one week in milliseconds; subtracting it places the last entry before the
		// first.
		int prev = timesOfWeek[timesOfWeek.length - 1] - 604800000;
		int first = timesOfWeek[0];
		int min = first - prev;
		prev = first;
		for (int i = 1; i < timesOfWeek.length; i++) {
			int tow = timesOfWeek[i];
			min = Math.min(min, tow - prev);
			prev = tow;
		}
		return min;
	}

	/**
	 * Same walk as detectMinStepMillis but keeps the largest gap, which is 345600000, four days,
	 * in the same example.
	 */
	private static long detectMaxStepMillis(int[] timesOfWeek) {
//		-- special case as week starts and ends with a one sample interval
		if (timesOfWeek.length == 1) return TimeUnit.WEEK_MILLIS;
		int prev = timesOfWeek[timesOfWeek.length - 1] - 604800000;
		int first = timesOfWeek[0];
		int max = first - prev;
		prev = first;
		for (int i = 1; i < timesOfWeek.length; i++) {
			int tow = timesOfWeek[i];
			max = Math.max(max, tow - prev);
			prev = tow;
		}
		return max;
	}
}
