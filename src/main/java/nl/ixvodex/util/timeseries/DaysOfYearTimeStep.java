/*
 * Represents a time step whose valid times are local midnight on a set of month-day dates that
 * repeat every year, each optionally tied to an aggregation period with a start and end month-day.
 * Dates are stored as month*100+day integers in one ascending array, so a Calendar's month and day
 * can be found by binary search. previousTime, nextTime and indexOfTime walk that array and wrap
 * into the adjacent year at either end. Each method takes a Calendar from the per-thread cache for
 * the zone and overwrites it. encode() builds a compact string that decode() parses back, and a
 * deprecated binary form carries only the dates and the zone ID.
 */
package nl.ixvodex.util.timeseries;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.TreeMap;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Season;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeUnit;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.FastBufferedOutputStream;

/**
 * The three month-day arrays share one index, so entry i of each belongs to the same value date.
 * All fields are final except the lazily filled hash and string caches.
 */
public class DaysOfYearTimeStep implements TimeStep {
    /**
     * Days per month, indexed by Calendar month constant (0 = January). February holds 28, so Feb
     * 29 is refused as a value date and as a period start; only the period-end check adds a day
     * for it.
     */
    private static final int[] MAX_DAY = new int[12];

    static {
        MAX_DAY[Calendar.JANUARY] = 31;
        MAX_DAY[Calendar.FEBRUARY] = 28;
        MAX_DAY[Calendar.MARCH] = 31;
        MAX_DAY[Calendar.APRIL] = 30;
        MAX_DAY[Calendar.MAY] = 31;
        MAX_DAY[Calendar.JUNE] = 30;
        MAX_DAY[Calendar.JULY] = 31;
        MAX_DAY[Calendar.AUGUST] = 31;
        MAX_DAY[Calendar.SEPTEMBER] = 30;
        MAX_DAY[Calendar.OCTOBER] = 31;
        MAX_DAY[Calendar.NOVEMBER] = 30;
        MAX_DAY[Calendar.DECEMBER] = 31;
    }

    /**
     * Parses the string built by encode(): a "DOY_" or "DOYWAP_" prefix, month-day integers
     * separated by '_', and an optional "TZ" suffix holding a raw offset. An unknown prefix, an
     * empty body, or any parse or validation failure returns null instead of throwing.
     */
    public static DaysOfYearTimeStep decode(String encoded) {
        Arguments.require.notNull(encoded);

        int encodedVersion;
        int i;
        if (encoded.startsWith("DOY_")) {
            encodedVersion = 0;
            i = "DOY_".length();
        } else if (encoded.startsWith("DOYWAP_")) {
            encodedVersion = 1;
            i = "DOYWAP_".length();
        } else return null;

        // A bare prefix with nothing after it carries no dates.
        if (encoded.length() == i) return null;

        try {
            // The TZ marker is searched only after the prefix. Text before it is the date list and
            // text after it is the offset.
            int postFixPos = encoded.indexOf("TZ", i);
            String[] parts = TextUtils.split(postFixPos == -1 ? encoded.substring(i) : encoded.substring(i, postFixPos), '_');
            String tzString = postFixPos == -1 ? null : encoded.substring(postFixPos + "TZ".length());
            // Without a TZ suffix the zone is built from a raw offset of 0, which matches encode()
            // leaving the suffix out for a zero offset.
            TimeZone timeZone = TimeZoneUtils.getTimeZone(tzString == null ? 0L : TimeZoneUtils.parseRawTimeZoneOffset(tzString));

            if (encodedVersion == 0) {
                int[] months = new int[parts.length];
                int[] days = new int[parts.length];
                for (int j = 0; j < parts.length; j++) {
                    // Each part is month*100+day, e.g. "1231" gives month 12 and day 31; range
                    // checks happen in the constructor.
                    int monthDay = Integer.parseInt(parts[j]);
                    months[j] = monthDay / 100;
                    days[j] = monthDay % 100;
                }

                return new DaysOfYearTimeStep(months, days, timeZone);
            } else {
                // Parts come in triples of value date, period start and period end, e.g.
                // "DOYWAP_115_1101_301" gives value Jan 15 with period Nov 1 to Mar 1. Integer
                // division drops a trailing incomplete triple.
                int[] months = new int[parts.length / 3];
                int[] days = new int[parts.length / 3];
                int[] aggregationPeriodStartMonths = new int[parts.length / 3];
                int[] aggregationPeriodStartDays = new int[parts.length / 3];
                int[] aggregationPeriodEndMonths = new int[parts.length / 3];
                int[] aggregationPeriodEndDays = new int[parts.length / 3];
                int ii = 0;
                for (int j = 0; j < parts.length / 3; j++) {
                    int monthDay = Integer.parseInt(parts[ii]);
                    months[j] = monthDay / 100;
                    days[j] = monthDay % 100;
                    ii += 1;

                    monthDay = Integer.parseInt(parts[ii]);
                    aggregationPeriodStartMonths[j] = monthDay / 100;
                    aggregationPeriodStartDays[j] = monthDay % 100;
                    ii += 1;

                    monthDay = Integer.parseInt(parts[ii]);
                    aggregationPeriodEndMonths[j] = monthDay / 100;
                    aggregationPeriodEndDays[j] = monthDay % 100;
                    ii += 1;
                }

                return new DaysOfYearTimeStep(months, days, aggregationPeriodStartMonths, aggregationPeriodStartDays, aggregationPeriodEndMonths, aggregationPeriodEndDays, timeZone);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Source of the per-thread Calendar for this zone. The Calendar is reused, so each method sets
     * it before reading from it.
     */
    private final TimeStepCalendarThreadLocalCache calendarThreadLocalCache;
    private final TimeZone timeZone;
    /**
     * Value dates as month*100+day, sorted ascending. Because day < 100, this is also calendar
     * order within a year.
     */
    private final int[] monthDays;
    /**
     * Parallel to monthDays, or null for a step without aggregation periods. The constructors set
     * both period arrays together, either both null or both filled.
     */
    private final int[] aggregationPeriodStartMonthDays;
    private final int[] aggregationPeriodEndMonthDays;
    /**
     * Computed at the end of each constructor, after the fields encode() reads have been set.
     */
    private final String encoded;
    private final String label;
    /**
     * Zero means not yet computed, so a real hash of 0 is recomputed on every call.
     */
    private int cachedHashCode = 0;
    private String cachedToString = null;

    /**
     * Used by forTimeZone. Takes already validated, sorted arrays as they are, without copying,
     * and rejects zones that use daylight time.
     */
    private DaysOfYearTimeStep(TimeZone timeZone, int[] monthDays, int[] aggregationPeriodStartMonthDays, int[] aggregationPeriodEndMonthDays) {
        Arguments.require.not(timeZone.useDaylightTime());
        this.timeZone = timeZone;
        this.monthDays = monthDays;
        this.aggregationPeriodStartMonthDays = aggregationPeriodStartMonthDays;
        this.aggregationPeriodEndMonthDays = aggregationPeriodEndMonthDays;
        this.label = null;
        this.calendarThreadLocalCache = TimeStepCalendarThreadLocalCache.getInstance(timeZone);
        this.encoded = encode();
    }


    public DaysOfYearTimeStep(int[] months, int[] days, TimeZone timeZone) {
        this(months, days, timeZone, null);
    }

    /**
     * Checks each month is in 1..12 and each day in 1..MAX_DAY, so Feb 29 is refused. Then packs
     * them as month*100+day into a new array, sorts it and rejects duplicates.
     */
    public DaysOfYearTimeStep(int[] months, int[] days, TimeZone timeZone, String label) {
        Arguments.require.notNull(months)
                .notNull(timeZone)
                .notNullAndLengthOf(months.length, days);
        this.label = label;
        for (int i = 0; i < months.length; i++) {
            if (months[i] < Calendar.JANUARY + 1)
                throw new IllegalArgumentException("months[" + i + "] < 1 " +
                        months[i] + " < 1");
            if (months[i] > Calendar.DECEMBER + 1)
                throw new IllegalArgumentException("months[" + i + "] > 12 " +
                        months[i] + " > 12");
            if (days[i] < 1)
                throw new IllegalArgumentException("days[" + i + "] < 1 " +
                        days[i] + " < 1");
            if (days[i] > MAX_DAY[months[i] - 1])
                throw new IllegalArgumentException("days[" + i + "] > " + MAX_DAY[months[i] - 1] + " " +
                        days[i] + " > " + MAX_DAY[months[i] - 1]);
        }
        this.monthDays = new int[months.length];

        for (int i = 0; i < monthDays.length; i++) {
            monthDays[i] = months[i] * 100 + days[i];
        }
        // Sorting is what makes binarySearch and the wrap-around walks work, so the caller's input
        // order does not matter.
        Arrays.sort(this.monthDays);

        // Check for duplicates
        if (IntArrayUtils.containsDuplicates(monthDays))
            throw new IllegalArgumentException("IntArrayUtils.containsDuplicates(monthDays)");

        // Null period arrays mark a step without aggregation periods; the getters, encode,
        // getSeason and getAggregationPeriod all test for this.
        aggregationPeriodStartMonthDays = null;
        aggregationPeriodEndMonthDays = null;

        this.timeZone = timeZone;
        this.calendarThreadLocalCache = TimeStepCalendarThreadLocalCache.getInstance(timeZone);
        this.encoded = encode();
    }

    public DaysOfYearTimeStep(int[] months, int[] days, int[] aggregationPeriodStartMonths, int[] aggregationPeriodStartDays, int[] aggregationPeriodEndMonths, int[] aggregationPeriodEndDays, TimeZone timeZone) {
        this(months, days, aggregationPeriodStartMonths, aggregationPeriodStartDays, aggregationPeriodEndMonths, aggregationPeriodEndDays, timeZone, null);
    }

    /**
     * Runs the same date checks as the plain constructor, plus range checks on every period start
     * and end. Then it checks each value lies inside its own period and sorts all three arrays
     * together, keeping them aligned.
     */
    public DaysOfYearTimeStep(int[] months, int[] days, int[] aggregationPeriodStartMonths, int[] aggregationPeriodStartDays, int[] aggregationPeriodEndMonths, int[] aggregationPeriodEndDays, TimeZone timeZone, String label) {
        Arguments.require.notNull(months)
                .notNull(timeZone)
                .notNullAndLengthOf(months.length, days)
                .notNullAndLengthOf(months.length, aggregationPeriodStartMonths)
                .notNullAndLengthOf(months.length, aggregationPeriodEndMonths)
                .notNullAndLengthOf(months.length, aggregationPeriodStartMonths)
                .notNullAndLengthOf(months.length, aggregationPeriodEndMonths)
                .notNullAndLengthOf(months.length, aggregationPeriodStartDays)
                .notNullAndLengthOf(months.length, aggregationPeriodEndDays)
        ;
        this.label = label;
        for (int i = 0; i < months.length; i++) {
            if (months[i] < Calendar.JANUARY + 1)
                throw new IllegalArgumentException("months[" + i + "] < 1 " +
                        months[i] + " < 1");
            if (months[i] > Calendar.DECEMBER + 1)
                throw new IllegalArgumentException("months[" + i + "] > 12 " +
                        months[i] + " > 12");
            if (days[i] < 1)
                throw new IllegalArgumentException("days[" + i + "] < 1 " +
                        days[i] + " < 1");
            if (days[i] > MAX_DAY[months[i] - 1])
                throw new IllegalArgumentException("days[" + i + "] > " + MAX_DAY[months[i] - 1] + " " +
                        days[i] + " > " + MAX_DAY[months[i] - 1]);

            if (aggregationPeriodStartMonths[i] < Calendar.JANUARY + 1)
                throw new IllegalArgumentException("aggregationPeriodStartMonths[" + i + "] < 1 " +
                        aggregationPeriodStartMonths[i] + " < 1");
            if (aggregationPeriodStartMonths[i] > Calendar.DECEMBER + 1)
                throw new IllegalArgumentException("aggregationPeriodStartMonths[" + i + "] > 12 " +
                        aggregationPeriodStartMonths[i] + " > 12");
            if (aggregationPeriodStartDays[i] < 1)
                throw new IllegalArgumentException("aggregationPeriodStartDays[" + i + "] < 1 " +
                        aggregationPeriodStartDays[i] + " < 1");
            if (aggregationPeriodStartDays[i] > MAX_DAY[aggregationPeriodStartMonths[i] - 1])
                throw new IllegalArgumentException("aggregationPeriodStartDays[" + i + "] > " + MAX_DAY[aggregationPeriodStartMonths[i] - 1] + " " +
                        aggregationPeriodStartDays[i] + " > " + MAX_DAY[aggregationPeriodStartMonths[i] - 1]);

            if (aggregationPeriodEndMonths[i] < Calendar.JANUARY + 1)
                throw new IllegalArgumentException("aggregationPeriodEndMonths[" + i + "] < 1 " +
                        aggregationPeriodEndMonths[i] + " < 1");
            if (aggregationPeriodEndMonths[i] > Calendar.DECEMBER + 1)
                throw new IllegalArgumentException("aggregationPeriodEndMonths[" + i + "] > 12 " +
                        aggregationPeriodEndMonths[i] + " > 12");
            if (aggregationPeriodEndDays[i] < 1)
                throw new IllegalArgumentException("aggregationPeriodEndDays[" + i + "] < 1 " +
                        aggregationPeriodEndDays[i] + " < 1");
            // A period end may be Feb 29, so a period can close on the last day of February in
            // leap years. setMonthDay maps it to Feb 28 in other years.
            int maxDay = MAX_DAY[aggregationPeriodEndMonths[i] - 1];
            if (aggregationPeriodEndMonths[i] - 1 == Calendar.FEBRUARY) maxDay += 1;  //allow leap day as end day
            if (aggregationPeriodEndDays[i] > maxDay)
                throw new IllegalArgumentException("aggregationPeriodEndDays[" + i + "] > " + maxDay + " " +
                        aggregationPeriodEndDays[i] + " > " + maxDay);
        }
        this.monthDays = new int[months.length];

        this.aggregationPeriodStartMonthDays = new int[months.length];
        this.aggregationPeriodEndMonthDays = new int[months.length];

        // Fill arrays
        for (int i = 0; i < monthDays.length; i++) {
            monthDays[i] = months[i] * 100 + days[i];
            aggregationPeriodStartMonthDays[i] = aggregationPeriodStartMonths[i] * 100 + aggregationPeriodStartDays[i];
            aggregationPeriodEndMonthDays[i] = aggregationPeriodEndMonths[i] * 100 + aggregationPeriodEndDays[i];

            // Check for valid aggregationPeriod.
            boolean periodSpansOverEndOfYear = aggregationPeriodEndMonthDays[i] <= aggregationPeriodStartMonthDays[i];
            // A period whose end is not after its start wraps past Dec 31, e.g. start 1101 and end
            // 301. The value is then outside only if it lies strictly between end and start: 601
            // fails because 301 < 601 < 1101.
            if (periodSpansOverEndOfYear) {
                if (monthDays[i] < aggregationPeriodStartMonthDays[i] && monthDays[i] > aggregationPeriodEndMonthDays[i])
                    throw new IllegalArgumentException("Value month " + months[i] + " day " + days[i] +
                            " is outside its aggregationPeriod. A value should be contained within the corresponding aggregationPeriod.");
            } else {
                // A period within one year needs start <= value <= end, e.g. start 301, end 531
                // and value 415 passes.
                if (monthDays[i] < aggregationPeriodStartMonthDays[i] || monthDays[i] > aggregationPeriodEndMonthDays[i])
                    throw new IllegalArgumentException("Value month " + months[i] + " day " + days[i] +
                            " is outside its aggregationPeriod. A value should be contained within the corresponding aggregationPeriod.");
            }
        }

        // Sort on monthDays
        TreeMap<Integer, Integer> indexMapMonthDays = new TreeMap<>();
        // The TreeMap orders month-days ascending and keeps each one's original index. Its values
        // list is therefore the permutation that sorts all three arrays together.
        for (int i = 0; i < monthDays.length; i++) indexMapMonthDays.put(monthDays[i], i);
        ArrayList<Integer> originalIndicesMonthDays = new ArrayList<>(indexMapMonthDays.values());
        // Duplicate monthDays collapse into one map entry
        if (originalIndicesMonthDays.size() != monthDays.length)
            throw new IllegalArgumentException("IntArrayUtils.containsDuplicates(monthDays)");
        // Copies are needed because the permutation is written back into the same arrays it reads
        // from.
        int[] monthDaysCopy = Arrays.copyOfRange(monthDays, 0, monthDays.length);
        int[] aggregationPeriodStartMonthDaysCopy = Arrays.copyOfRange(aggregationPeriodStartMonthDays, 0, aggregationPeriodStartMonthDays.length);
        int[] aggregationPeriodEndMonthDaysCopy = Arrays.copyOfRange(aggregationPeriodEndMonthDays, 0, aggregationPeriodEndMonthDays.length);
        for (int i = 0; i < monthDays.length; i++) {
            // Example: monthDays {601, 115} gives indices [1, 0], so entry 0 becomes 115 and
            // carries its own period bounds.
            monthDays[i] = monthDaysCopy[originalIndicesMonthDays.get(i)];
            aggregationPeriodStartMonthDays[i] = aggregationPeriodStartMonthDaysCopy[originalIndicesMonthDays.get(i)];
            aggregationPeriodEndMonthDays[i] = aggregationPeriodEndMonthDaysCopy[originalIndicesMonthDays.get(i)];
        }
        // Check for duplicates
        if (IntArrayUtils.containsDuplicates(monthDays))
            throw new IllegalArgumentException("IntArrayUtils.containsDuplicates(monthDays)");

        this.timeZone = timeZone;

        this.calendarThreadLocalCache = TimeStepCalendarThreadLocalCache.getInstance(timeZone);
        this.encoded = encode();
    }

    public int getDaysOfYearSize() {
        return monthDays.length;
    }

    /**
     * Indexes follow the sorted order, not the order passed to the constructor.
     */
    public int getMonth(int index) {
        return monthDays[index] / 100;
    }

    public int getDay(int index) {
        return monthDays[index] % 100;
    }

    /**
     * Throws IllegalStateException on a step built without aggregation periods. The index must be
     * in 0..getDaysOfYearSize()-1.
     */
    public int getAggregationPeriodStartMonth(int index) {
        if (aggregationPeriodStartMonthDays == null)
            throw new IllegalStateException("No aggregation periods set in timeStep.");
        return aggregationPeriodStartMonthDays[index] / 100;
    }

    public int getAggregationPeriodStartDay(int index) {
        if (aggregationPeriodStartMonthDays == null)
            throw new IllegalStateException("No aggregation periods set in timeStep.");
        return aggregationPeriodStartMonthDays[index] % 100;
    }

    public int getAggregationPeriodEndMonth(int index) {
        if (aggregationPeriodEndMonthDays == null)
            throw new IllegalStateException("No aggregation periods set in timeStep.");
        return aggregationPeriodEndMonthDays[index] / 100;
    }

    public int getAggregationPeriodEndDay(int index) {
        if (aggregationPeriodEndMonthDays == null)
            throw new IllegalStateException("No aggregation periods set in timeStep.");
        return aggregationPeriodEndMonthDays[index] % 100;
    }

    /**
     * Writes "DOY" or "DOYWAP", then '_' and the month-day for each entry, plus its start and end
     * when periods exist, e.g. "DOYWAP_115_1101_301". A zone with a non-zero raw offset appends
     * "TZ" and its offset text, which decode reads back.
     */
    private String encode() {
        boolean hasAggregationPeriods = aggregationPeriodStartMonthDays != null;
        StringBuilder sb = new StringBuilder(10);
        sb.append(hasAggregationPeriods ? "DOYWAP" : "DOY");

        for (int i = 0; i < monthDays.length; i++) {
            sb.append('_');
            sb.append(monthDays[i]);
            if (hasAggregationPeriods) {
                sb.append('_');
                sb.append(aggregationPeriodStartMonthDays[i]);
                sb.append('_');
                sb.append(aggregationPeriodEndMonthDays[i]);
            }
        }
        if (timeZone.getRawOffset() != 0) {
            sb.append("TZ" + TimeZoneUtils.toRawTimeZoneOffSetString(timeZone.getRawOffset()));
        }
        return sb.toString();
    }

    /**
     * Returns the latest valid time strictly before time. A time on a listed date but after
     * midnight returns that date's midnight. Otherwise the search result moves back one entry,
     * wrapping to the last entry of the previous year.
     */
    public long previousTime(long time) {
        Arguments.require.notEqualsMinMax(time);
        Calendar calendar = calendarThreadLocalCache.get();
        calendar.setTimeInMillis(time);
        int index = binarySearch(calendar);
        if (index >= 0 && !isMidnight(time)) { // time is this time
            setMonthDay(calendar, monthDays[index]);
            return calendar.getTimeInMillis();
        }

        // On a miss, -(index+1) is the insertion point and one less is the entry before it; e.g.
        // entries {115, 601} and Mar 3 give insertion point 1, hence entry 0, Jan 15 of the same
        // year. A hit reaching here is exactly midnight, so it steps back one entry.
        index = index < 0 ? -(index + 1) - 1 : index - 1;// get previous
        if (index < 0) {
            // Before the first entry: move the year back first, then setMonthDay sets month, day
            // and midnight on the last entry.
            calendar.add(Calendar.YEAR, -1);
            index = monthDays.length - 1;
        }
        setMonthDay(calendar, monthDays[index]);
        return calendar.getTimeInMillis();
    }

    /**
     * Shifts time into local wall-clock millis and tests for a whole day. A zone with daylight
     * time uses its offset at that instant; other zones use the raw offset. Example: offset +1h
     * and 23:00 UTC add up to a day multiple, so the result is true.
     */
    private boolean isMidnight(long time) {
        long offset = timeZone.useDaylightTime() ? (long) timeZone.getOffset(time) : timeZone.getRawOffset();
        return (time + offset) % TimeUnit.DAY_MILLIS == 0L;
    }

    /**
     * Applies previousTime n times; n = 0 returns time unchanged, even when it is not a valid
     * time.
     */
    public long previousTime(long time, int n) {
        Arguments.require.notEqualsMinMax(time).notNegative(n);
        for (int i = 0; i < n; i++) time = previousTime(time);
        return time;
    }

    /**
     * If a time lies exactly between its neighbours, the later one wins, because the comparison is
     * strict.
     */
    public long nearestTime(long time) {
        if (time == Long.MIN_VALUE) throw new IllegalArgumentException("time == Long.MIN_VALUE");
        if (time == Long.MAX_VALUE) throw new IllegalArgumentException("time == Long.MAX_VALUE");
        if (isValidTime(time)) return time;

        long lower = previousTime(time);
        long upper = nextTime(time);
        return time - lower < upper - time ? lower : upper;
    }

    /**
     * Returns the earliest valid time strictly after time. A hit moves to the next entry, a miss
     * uses the insertion point, and going past the last entry wraps to the first entry of the next
     * year. Example: entries {115, 601} and Jun 1 00:00 give index 1, then 2, hence Jan 15 of the
     * next year.
     */
    public long nextTime(long time) {
        Arguments.require.notEqualsMinMax(time);
        Calendar calendar = calendarThreadLocalCache.get();
        calendar.setTimeInMillis(time);
        int index = binarySearch(calendar);
        index = index < 0 ? -(index + 1) : index + 1;// get next
        if (index == monthDays.length) {
            calendar.add(Calendar.YEAR, 1);
            index = 0;
        }
        setMonthDay(calendar, monthDays[index]);
        return calendar.getTimeInMillis();
    }

    public long nextTime(long time, int n) {
        Arguments.require.notEqualsMinMax(time)
                .notNegative(n);
        for (int i = 0; i < n; i++) time = nextTime(time);
        return time;
    }

    /**
     * Counts steps from fromTime forward to toTime by walking entries and wrapping years, e.g.
     * with entries {115, 601}, Jan 15 of one year to Jan 15 of the next gives 2. The loop stops
     * only on an exact millisecond match, so both times must be valid and reachable.
     */
    public int indexOfTime(long toTime, long fromTime) {
        Arguments.require
                .validTime(this, toTime)
                .validTime(this, fromTime)
                .min(fromTime, toTime);
        if (toTime == fromTime) return 0;

        Calendar calendar = calendarThreadLocalCache.get();
        calendar.setTimeInMillis(fromTime);
        // fromTime is valid, so this search is a hit and index is its position.
        int index = binarySearch(calendar);
        int result = 1;

        while (true) {
            index++;
            if (index == monthDays.length) {
                index = 0;
                calendar.add(Calendar.YEAR, 1);
            }
            // setMonthDay resets the time fields on each pass, so the comparison is against
            // midnight of the candidate date.
            setMonthDay(calendar, monthDays[index]);
            if (calendar.getTimeInMillis() == toTime) break;
            result++;
        }

        return result;
    }

    /**
     * Without periods, the result runs from the previous valid time to time. With periods, the
     * entry for time supplies the start and end month-days, and the years are chosen so the period
     * contains the value date.
     */
    public Period getAggregationPeriod(long time) {
        Arguments.require.validTime(this, time);

        if (aggregationPeriodStartMonthDays == null)
            return new Period(previousTime(time), time);
        Calendar calendar = calendarThreadLocalCache.get();
        calendar.setTimeInMillis(time);
        // time is valid, so index is a hit.
        int index = binarySearch(calendar);

        int monthDay = monthDays[index];
        int aggregationPeriodStartMonthDay = aggregationPeriodStartMonthDays[index];
        int aggregationPeriodEndMonthDay = aggregationPeriodEndMonthDays[index];

        long startTimeMillis;
        long endTimeMillis;
        // end <= start means the period crosses New Year; equal bounds also count as crossing,
        // giving a full year.
        boolean aggregationPeriodSpansOverEndOfYear = aggregationPeriodEndMonthDay <= aggregationPeriodStartMonthDay;
        if (!aggregationPeriodSpansOverEndOfYear) {  //normal period, keep startYear=endYear
            setMonthDay(calendar, aggregationPeriodStartMonthDay);
            startTimeMillis = calendar.getTimeInMillis();
            setMonthDay(calendar, aggregationPeriodEndMonthDay);
            endTimeMillis = calendar.getTimeInMillis();
        } else { //aggregationPeriod spans over end of the year, set startYear=endYear-1
            // Example: start 1101, end 301 and value 115 in 2021 give Nov 1 2020 to Mar 1 2021.
            // Value 1215 in 2020 takes the else branch and also gives Nov 1 2020 to Mar 1 2021.
            if (monthDay <= aggregationPeriodEndMonthDay) { // value was in second part of year
                setMonthDay(calendar, aggregationPeriodEndMonthDay);
                endTimeMillis = calendar.getTimeInMillis();
                calendar.add(Calendar.YEAR, -1);
                setMonthDay(calendar, aggregationPeriodStartMonthDay);
                startTimeMillis = calendar.getTimeInMillis();
            } else { // value was in first part of year
                setMonthDay(calendar, aggregationPeriodStartMonthDay);
                startTimeMillis = calendar.getTimeInMillis();
                calendar.add(Calendar.YEAR, 1);
                setMonthDay(calendar, aggregationPeriodEndMonthDay);
                endTimeMillis = calendar.getTimeInMillis();
            }
        }

        return new Period(startTimeMillis, endTimeMillis);
    }

    /**
     * Without periods, the season runs from the month and day of the previous valid time to those
     * of time, named "season". With periods, it uses the entry's period bounds, named with the
     * entry index.
     */
    public Season getSeason(long time) {
        Arguments.require.validTime(this, time);
        Calendar calendar = calendarThreadLocalCache.get();
        if (aggregationPeriodStartMonthDays == null) {  //all days in 1 season
            calendar.setTimeInMillis(time);
            // Calendar months are 0-based, hence the +1 to match the 1..12 convention Season
            // receives.
            int to_month = calendar.get(Calendar.MONTH) + 1;
            int to_day = calendar.get(Calendar.DATE);
            calendar.setTimeInMillis(previousTime(time));
            int from_month = calendar.get(Calendar.MONTH) + 1;
            int from_day = calendar.get(Calendar.DATE);

            return Season.getInstance("season", timeZone, from_month, from_day, to_month, to_day);
        } else {
            calendar.setTimeInMillis(time);
            int index = binarySearch(calendar);
            return Season.getInstance("season " + index, timeZone, getAggregationPeriodStartMonth(index), getAggregationPeriodStartDay(index), getAggregationPeriodEndMonth(index), getAggregationPeriodEndDay(index));
        }
    }

    /**
     * Snaps the period start forward and the end backward to valid times, then counts inclusively.
     * E.g. entries {115, 601} and Feb 1 to Jul 1 of one year both snap to Jun 1, giving 1. NEVER
     * gives 0 and ANY_TIME is rejected.
     */
    public int getNrOfTimesInPeriod(Period period) {
        Arguments.require
                .notNullAndNotSame(Period.ANY_TIME, period);
        if (period == Period.NEVER)
            return 0;
        long t1 = period.getStartTime();
        if (!isValidTime(t1))
            t1 = nextTime(t1);
        long t2 = period.getEndTime();
        if (!isValidTime(t2))
            t2 = previousTime(t2);
        // If the two snapped times crossed, no valid time lies inside the period.
        if (t1 > t2)
            return 0;
        return indexOfTime(t2, t1) + 1;
    }

    public boolean isEquidistantMillis() {
        return false;
    }

    public long getStepMillis() {
        throw new UnsupportedOperationException("Millis between two times are not constant");
    }

    public long getMinimumStepMillis() {
        // The smallest gap is one day, between two consecutive calendar dates.
        return TimeUnit.DAY_MILLIS;
    }

    public long getMaximumStepMillis() {
        // The largest gap is a leap year, reached when a single date repeats yearly across Feb 29.
        return 366 * TimeUnit.DAY_MILLIS;
    }

    /**
     * The period start becomes the first element and each later element is nextTime of the one
     * before. The length comes from getNrOfTimesInPeriod.
     */
    public long[] createTimesArray(Period period) {
        Arguments.require
                .notNullAndNotSame(Period.ANY_TIME, period)
                .validPeriod(this, period);
        long[] times = new long[getNrOfTimesInPeriod(period)];
        long time = period.getStartTime();
        for (int i = 0; i < times.length; i++) {
            times[i] = time;
            time = nextTime(time);
        }
        return times;
    }

    /**
     * Writes firstTime at offset and fills each later slot with nextTime of the previous one,
     * length slots in total.
     */
    public void fillTimesArray(long[] times, int offset, int length, long firstTime) {
        Arguments.require
                .notNullArrayWithValidPosLength(times, offset, length)
                .notEqualsMinMax(firstTime)
                .isTrue(isValidTime(firstTime));
        long time = firstTime;
        times[offset] = time;
        for (int i = offset + 1, n = offset + length; i < n; i++) {
            times[i] = time = nextTime(time);
        }
    }

    /**
     * Returns this when the zone is equal. Otherwise it builds a new step that shares the same
     * arrays, has no label, and needs a zone without daylight time.
     */
    public DaysOfYearTimeStep forTimeZone(TimeZone timeZone) {
        if (timeZone == null) throw new IllegalArgumentException("timeZone == null");
        if (this.timeZone.equals(timeZone)) return this;
        return new DaysOfYearTimeStep(timeZone, monthDays, aggregationPeriodStartMonthDays, aggregationPeriodEndMonthDays);
    }

    /**
     * Valid means the local wall-clock time is exactly midnight and its month-day is listed.
     */
    public boolean isValidTime(long time) {
        Calendar c = calendarThreadLocalCache.get();
        c.setTimeInMillis(time);
        return isMidnight(c) && binarySearch(c) >= 0;
    }

    /**
     * Writes the entry count, each month-day and the zone ID, in the order getUnmarshaller reads
     * them. Aggregation periods and label are not written.
     */
    @Deprecated
    public void marshal(FastBufferedOutputStream out) throws IOException {
        out.writeInt(monthDays.length);
        for (int monthDay : monthDays) out.writeInt(monthDay);
        out.writeUTF(timeZone.getID());
    }

    @Override
    public TimeStepType getType() {
        return TimeStepType.DAYS_OF_YEAR;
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
     * Reads the count, month-days and zone ID written by marshal and rebuilds a step without
     * aggregation periods. A zone ID that fails to parse is rethrown as IOException.
     */
    @Deprecated
    public static TimeStepUnmarshaller getUnmarshaller() {
        return data -> {
            int length = data.readInt();
            int[] months = new int[length];
            int[] days = new int[length];
            for (int i = 0; i < length; i++) {
                int monthDay = data.readInt();
                months[i] = monthDay / 100;
                days[i] = monthDay % 100;
            }
            String timeZoneID = data.readUTF();
            try {
                return new DaysOfYearTimeStep(months, days, TimeZoneUtils.parseTimeZone(timeZoneID));
            } catch (ParseException e) {
                throw new IOException(e.getMessage(), e);
            }
        };
    }

    /**
     * Cached hash codes are compared first as a cheap rejection. The label is part of neither
     * equality nor the hash code.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass() || hashCode() != o.hashCode()) return false;
        DaysOfYearTimeStep that = (DaysOfYearTimeStep) o;
        if (!Arrays.equals(monthDays, that.monthDays)) return false;
        // When both sides are null the arrays match. Otherwise Arrays.equals also treats a single
        // null side as unequal.
        if (!(aggregationPeriodStartMonthDays == null && that.aggregationPeriodStartMonthDays == null) && !Arrays.equals(aggregationPeriodStartMonthDays, that.aggregationPeriodStartMonthDays)) return false;
        if (!(aggregationPeriodEndMonthDays == null && that.aggregationPeriodEndMonthDays == null) && !Arrays.equals(aggregationPeriodEndMonthDays, that.aggregationPeriodEndMonthDays)) return false;

        return timeZone.equals(that.timeZone);
    }

    /**
     * Arrays.hashCode of a null array is 0, so steps without periods still hash consistently.
     */
    public int hashCode() {
        int result = cachedHashCode;
        if (result != 0) return result;
        result = timeZone.hashCode();
        result = 31 * result + Arrays.hashCode(monthDays);

        result = 31 * result + Arrays.hashCode(aggregationPeriodStartMonthDays);
        result = 31 * result + Arrays.hashCode(aggregationPeriodEndMonthDays);

        this.cachedHashCode = result;
        return result;
    }

    @Override
    public TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * Packs the Calendar's local month and day as month*100+day and searches the sorted array. The
     * result is an index on a hit and -(insertion point)-1 on a miss.
     */
    private int binarySearch(Calendar calendar) {
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        return Arrays.binarySearch(monthDays, month * 100 + day);
    }

    /**
     * Moves the Calendar to midnight of the given month-day, keeping its current year.
     */
    private static void setMonthDay(Calendar calendar, int monthDay) {
        int month = monthDay / 100;
        int day = monthDay % 100;
        // Calendar.set defers recomputation until the next get, so setting the month before the
        // day does not roll over when the old day is past the new month's end.
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        //account for invalid days due to leap year
        if (month - 1 == Calendar.FEBRUARY) {
            if (day == 29 && calendar.get(Calendar.MONTH) != Calendar.FEBRUARY) {  //this year has 28 days in Feb, but saved at 29
                calendar.add(Calendar.DAY_OF_MONTH, -1); //correct by setting back one day
            }
        }
    }

    /**
     * Reads the Calendar's local fields instead of using offset arithmetic, so it follows the
     * Calendar's own zone.
     */
    private static boolean isMidnight(Calendar calendar) {
        if (calendar.get(Calendar.MILLISECOND) != 0)
            return false;
        if (calendar.get(Calendar.SECOND) != 0)
            return false;
        if (calendar.get(Calendar.MINUTE) != 0)
            return false;
        if (calendar.get(Calendar.HOUR_OF_DAY) != 0)
            return false;
        return true;
    }

    public int compareTo(TimeStep timeStep) {
        return TimeStepUtils.compare(this, timeStep);
    }

    /**
     * A label, if set, replaces the generated text. Otherwise entries are written as month/day
     * separated by spaces, each followed by " start-end" when periods exist, e.g. "1/15 11/1-3/1".
     * TimeStepUtils adds the zone suffix, and the result is cached.
     */
    public String toString() {
        if (label != null) return label;
        if (cachedToString != null) return cachedToString;
        StringBuilder sb = new StringBuilder(monthDays.length * 10);
        for (int i = 0; i < monthDays.length; i++) {
            if (sb.length() > 0) sb.append(' ');
            int month = monthDays[i] / 100;
            int day = monthDays[i] % 100;
            sb.append(month);
            sb.append('/');
            sb.append(day);
            if (aggregationPeriodStartMonthDays != null) {
                sb.append(' ');

                month = aggregationPeriodStartMonthDays[i] / 100;
                day = aggregationPeriodStartMonthDays[i] % 100;
                sb.append(month);
                sb.append('/');
                sb.append(day);
                sb.append('-');
                month = aggregationPeriodEndMonthDays[i] / 100;
                day = aggregationPeriodEndMonthDays[i] % 100;
                sb.append(month);
                sb.append('/');
                sb.append(day);
            }
        }
        cachedToString = TimeStepUtils.postFixTimeZoneString(sb.toString(), timeZone);

        return cachedToString;
    }
}
