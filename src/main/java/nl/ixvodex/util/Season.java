/*
 * Models a date range that repeats every year, from a start month and day to an end month and day
 * in a given time zone. It answers whether instants or Periods fall inside the range, which season
 * year they belong to, and which occurrences a Period spans. Every query first loads a per-thread
 * cache with the millisecond bounds of one calendar year and of the season's start and end days in
 * that year, then compares against those bounds. A season whose start day comes after its end day
 * wraps past December 31, and its season year is the year in which it ends: occurrence Y runs from
 * the start day of Y-1 to the end day of Y.
 */
package nl.ixvodex.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A season consisting of a start and end date.
 */
public final class Season {
    /**
     * Covers January 1 to December 31 in DateUtils.GMT, with a null id and label. contains and
     * isAnyTimeCommon return true for it by identity, without touching the cache.
     */
    public static final Season ALL_YEAR = new Season();

    /**
     * Longest length of each month, with February at 29, so the constructors accept February 29;
     * in other years updateThreadFields moves that day to the 28th.
     */
    private static final int[] LEAP_MONTH_LENGTH = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    /**
     * Holds one calendar year per thread: the year, its span from January 1 00:00 to the last
     * millisecond of December 31, and the season's start and end instants in it. Each year change
     * overwrites every field, so callers read them right after an update and before the next one.
     */
    private static class CurrentThreadFields {
        GregorianCalendar calendar = null;
        int currentYear = Integer.MIN_VALUE; // only one year cached -> arbitrarily jumping in time makes cache useless
        Period currentYearPeriod = Period.NEVER;
        long currentYearSeasonStartTime = Long.MIN_VALUE;
        long currentYearSeasonEndTime = Long.MIN_VALUE;
    }
    /**
     * Kept per instance and per thread, so each thread changes its own calendar and cached year;
     * getCurrentThreadFields fills it on first use.
     */
    private final ThreadLocal<CurrentThreadFields> threadLocalFields = new ThreadLocal<CurrentThreadFields>();
    private final TimeZone timeZone;
    private final int startMonth; // 1 - 12
    private final int startDayOfMonth; // 1 - 31
    private final int endMonth; // 1 - 12
    private final int endDayOfMonth; // 1 - 31
    /**
     * True when the start day comes after the end day in calendar order, e.g. November 1 to March
     * 31; within one calendar year such a season is the part up to its end plus the part from its
     * start.
     */
    private final boolean crossingNewYear;
    private final String seasonId;
    private final String label;

    // All year season
    private Season() {
        timeZone = DateUtils.GMT;
        startMonth = 1;
        startDayOfMonth = 1;
        endMonth = 12;
        endDayOfMonth = 31;
        crossingNewYear = false;
        seasonId = null;
        label = null;
    }

    /**
     * Months must lie in 1..12 and days in 1..that month's leap-year length, so February 29 passes
     * but April 31 throws IllegalArgumentException. A null label falls back to seasonId. Equal
     * start and end days give a one-day season that does not cross the year.
     */
    public Season(String seasonId, TimeZone timeZone, int startMonth, int startDayOfMonth, int endMonth, int endDayOfMonth, String label) {
        if (seasonId == null) throw new IllegalArgumentException("seasonId == null");
        if (timeZone == null) throw new IllegalArgumentException("timeZone == null");
        if (startMonth < 1) throw new IllegalArgumentException("startMonth < 1");
        if (startMonth > 12) throw new IllegalArgumentException("startMonth > 12");
        if (endMonth < 1) throw new IllegalArgumentException("endMonth < 1");
        if (endMonth > 12) throw new IllegalArgumentException("endMonth > 12");
        if (startDayOfMonth < 1) throw new IllegalArgumentException("startDayOfMonth < 1");
        if (startDayOfMonth > LEAP_MONTH_LENGTH[startMonth - 1])
            throw new IllegalArgumentException("startDayOfMonth > " + LEAP_MONTH_LENGTH[startMonth - 1]);
        if (endDayOfMonth < 1) throw new IllegalArgumentException("endDayOfMonth < 1");
        if (endDayOfMonth > LEAP_MONTH_LENGTH[endMonth - 1])
            throw new IllegalArgumentException("endDayOfMonth > " + LEAP_MONTH_LENGTH[endMonth - 1]);
        this.seasonId = seasonId;
        this.timeZone = timeZone;
        this.startMonth = startMonth;
        this.startDayOfMonth = startDayOfMonth;
        this.endMonth = endMonth;
        this.endDayOfMonth = endDayOfMonth;
        this.crossingNewYear = startMonth > endMonth || (startMonth == endMonth && startDayOfMonth > endDayOfMonth);
        this.label = label != null ? label : seasonId;
    }

    /**
     * Delegates to the unlabelled constructor, so each call makes a new instance whose label
     * equals seasonId.
     */
    public static Season getInstance(String seasonId, TimeZone timeZone, int startMonth, int startDayOfMonth, int endMonth, int endDayOfMonth) {
        return new Season(seasonId, timeZone, startMonth, startDayOfMonth, endMonth, endDayOfMonth);
    }

    /**
     * Runs the same checks as the labelled constructor; the label is always seasonId.
     */
    public Season(String seasonId, TimeZone timeZone, int startMonth, int startDayOfMonth, int endMonth, int endDayOfMonth) {
        if (seasonId == null) throw new IllegalArgumentException("seasonId == null");
        if (timeZone == null) throw new IllegalArgumentException("timeZone == null");
        if (startMonth < 1) throw new IllegalArgumentException("startMonth < 1");
        if (startMonth > 12) throw new IllegalArgumentException("startMonth > 12");
        if (endMonth < 1) throw new IllegalArgumentException("endMonth < 1");
        if (endMonth > 12) throw new IllegalArgumentException("endMonth > 12");
        if (startDayOfMonth < 1) throw new IllegalArgumentException("startDayOfMonth < 1");
        if (startDayOfMonth > LEAP_MONTH_LENGTH[startMonth - 1])
            throw new IllegalArgumentException("startDayOfMonth > " + LEAP_MONTH_LENGTH[startMonth - 1]);
        if (endDayOfMonth < 1) throw new IllegalArgumentException("endDayOfMonth < 1");
        if (endDayOfMonth > LEAP_MONTH_LENGTH[endMonth - 1])
            throw new IllegalArgumentException("endDayOfMonth > " + LEAP_MONTH_LENGTH[endMonth - 1]);
        this.seasonId = seasonId;
        this.timeZone = timeZone;
        this.startMonth = startMonth;
        this.startDayOfMonth = startDayOfMonth;
        this.endMonth = endMonth;
        this.endDayOfMonth = endDayOfMonth;
        this.crossingNewYear = startMonth > endMonth || (startMonth == endMonth && startDayOfMonth > endDayOfMonth);
        this.label = seasonId;
    }

    public String getId() {
        return seasonId;
    }

    public int getStartMonth() {
        return startMonth;
    }

    public int getStartDayOfMonth() {
        return startDayOfMonth;
    }

    public int getEndMonth() {
        return endMonth;
    }

    public int getEndDayOfMonth() {
        return endDayOfMonth;
    }

    /**
     * Loads the calendar year of time, then tests time against that year's bounds. For a crossing
     * season, both parts of one calendar year are tested, so this tells whether time lies in any
     * occurrence.
     */
    public boolean contains(long time) {
        if (this == ALL_YEAR) return true;
        final CurrentThreadFields threadFields = getCurrentThreadFields();
        updateThreadFieldsWithYearOfTime(threadFields, time);
        return contains(time, threadFields.currentYearSeasonStartTime, threadFields.currentYearSeasonEndTime);
    }

    /**
     * Both bounds are inclusive. For November 1 to March 31 in 2021, December 15 passes through
     * time >= start, January 10 through time <= end, and June fails both.
     */
    private boolean contains(long time, long currentYearSeasonStartTime, long currentYearSeasonEndTime) {
        if (crossingNewYear)
            return time >= currentYearSeasonStartTime || time <= currentYearSeasonEndTime;
        else
            return time >= currentYearSeasonStartTime && time <= currentYearSeasonEndTime;
    }

    /**
     * Tells whether period shares any instant with any occurrence. First comes the calendar year
     * of the period start: the start lies in the season, or one of that year's season bounds lies
     * in the period. Next comes the year of the period end. A gap of two or more years means a
     * whole calendar year, and so some season days, lies inside the period. Otherwise the same
     * three tests run for the end year.
     */
    public boolean isAnyTimeCommon(Period period) {
        if (this == ALL_YEAR) return true;

        final CurrentThreadFields threadFields = getCurrentThreadFields();
        updateThreadFieldsWithYearOfTime(threadFields, period.getStartTime());
        if (contains(period.getStartTime(), threadFields.currentYearSeasonStartTime, threadFields.currentYearSeasonEndTime))
            return true;
        if (period.contains(threadFields.currentYearSeasonStartTime))
            return true;
        if (period.contains(threadFields.currentYearSeasonEndTime))
            return true;

        // Saved because the next update overwrites currentYear.
        final int startYear = threadFields.currentYear;
        updateThreadFieldsWithYearOfTime(threadFields, period.getEndTime());
        final int endYear = threadFields.currentYear;
        if (endYear - startYear > 1)
            return true;
        if (contains(period.getEndTime(), threadFields.currentYearSeasonStartTime, threadFields.currentYearSeasonEndTime))
            return true;
        if (period.contains(threadFields.currentYearSeasonStartTime))
            return true;
        if (period.contains(threadFields.currentYearSeasonEndTime))
            return true;

        return false;
    }

    /**
     * Tells whether period lies wholly within one occurrence. The season start comes from the
     * calendar year of the period start, and the season end from the calendar year of the period
     * end.
     */
    public boolean contains(Period period) {
        if (this == ALL_YEAR) return true;

        final CurrentThreadFields threadFields = getCurrentThreadFields();
        updateThreadFieldsWithYearOfTime(threadFields, period.getStartTime());
        final int startYear = threadFields.currentYear;
        // Read before the second update replaces the cached year.
        final long seasonStartTime = threadFields.currentYearSeasonStartTime;
        updateThreadFieldsWithYearOfTime(threadFields, period.getEndTime());
        final int endYear = threadFields.currentYear;
        final long seasonEndTime = threadFields.currentYearSeasonEndTime;

        // A crossing occurrence spans at most one year boundary. Across one boundary, the period
        // must start after the season start of its start year and end before the season end of its
        // end year. Within one year, it must lie wholly before the season end or wholly after the
        // season start. A non-crossing season needs both ends in one calendar year.
        if (crossingNewYear) {
            if (endYear > startYear + 1)
                return false;
            else if (endYear != startYear)
                return seasonStartTime <= period.getStartTime() && period.getEndTime() <= seasonEndTime;
            else
                return period.getEndTime() <= seasonEndTime || period.getStartTime() >= seasonStartTime;
        } else {
            if (startYear != endYear)
                return false;
            else
                return seasonStartTime <= period.getStartTime() && period.getEndTime() <= seasonEndTime;
        }
    }

    /**
     * For a crossing season the start day lies in the calendar year before; season year 2022 of
     * November 1 to March 31 starts at November 1 2021 00:00 in the season's zone.
     */
    public long getStartTime(int seasonYear) {
        final CurrentThreadFields threadFields = getCurrentThreadFields();
        updateThreadFields(threadFields, crossingNewYear ? seasonYear - 1 : seasonYear);
        return threadFields.currentYearSeasonStartTime;
    }

    /**
     * The end day always lies in seasonYear itself, and the result is the last millisecond of that
     * day.
     */
    public long getEndTime(int seasonYear) {
        CurrentThreadFields threadFields = getCurrentThreadFields();
        updateThreadFields(threadFields, seasonYear);
        return threadFields.currentYearSeasonEndTime;
    }

    public Date getStartDate(int seasonYear) {
        return new Date(getStartTime(seasonYear));
    }

    public Date getEndDate(int seasonYear) {
        return new Date(getEndTime(seasonYear));
    }

    /**
     * Builds both bounds for one season year. The end is read first because, for a crossing
     * season, the second update reloads the cache with the previous year to take the start from
     * it.
     */
    public Period getPeriod(int seasonYear) {
        final CurrentThreadFields threadFields = getCurrentThreadFields();
        updateThreadFields(threadFields, seasonYear);
        final long endTime = threadFields.currentYearSeasonEndTime;
        if (crossingNewYear)
            updateThreadFields(threadFields, seasonYear - 1);
        final long startTime = threadFields.currentYearSeasonStartTime;
        return new Period(startTime, endTime);
    }

    /**
     * Returns one Period per season year from startSeasonYear to endSeasonYear inclusive, or
     * Period.EMPTY_ARRAY when the range is reversed.
     */
    public Period[] getPeriods(int startSeasonYear, int endSeasonYear) {
        if (startSeasonYear <= endSeasonYear) {
            final CurrentThreadFields threadFields = getCurrentThreadFields();
            final Period[] res = new Period[endSeasonYear - startSeasonYear + 1];
            // Each crossing occurrence starts in the year before it ends, so the start read for
            // one year becomes the start of the next year's period. For November 1 to March 31 and
            // years 2021 to 2022, this gives November 1 2020 to March 31 2021, then November 1
            // 2021 to March 31 2022.
            if (crossingNewYear) {
                updateThreadFields(threadFields, startSeasonYear - 1);
                long startTime = threadFields.currentYearSeasonStartTime;
                for (int year = startSeasonYear, i = 0; year <= endSeasonYear; year++, i++) {
                    updateThreadFields(threadFields, year);
                    res[i] = new Period(startTime, threadFields.currentYearSeasonEndTime);
                    startTime = threadFields.currentYearSeasonStartTime;
                }
            } else {
                for (int year = startSeasonYear, i = 0; year <= endSeasonYear; year++, i++) {
                    updateThreadFields(threadFields, year);
                    res[i] = new Period(threadFields.currentYearSeasonStartTime, threadFields.currentYearSeasonEndTime);
                }
            }
            return res;
        } else
            return Period.EMPTY_ARRAY;
    }

    /**
     * Lists the occurrences from the season year of the period start to that of its end, as found
     * by getStartYear and getEndYear. A null argument or Period.ANY_TIME throws
     * IllegalArgumentException; Period.NEVER gives an empty array.
     */
    public Period[] getCrossingPeriods(Period period) {
        if (period == null) throw new IllegalArgumentException("period == null");
        if (period == Period.ANY_TIME) throw new IllegalArgumentException("period == Period.ANY_TIME");
        if (period == Period.NEVER) return Period.EMPTY_ARRAY;
        int startYear = getStartYear(period);
        int endYear = getEndYear(period);
        return getPeriods(startYear, endYear);
    }

    /**
     * Only the first and last entries are replaced by getCommon with period. With a single
     * occurrence, both steps apply to the same element.
     */
    public Period[] getCommonPeriods(Period period) {
        Period[] res = getCrossingPeriods(period);
        if (res.length == 0)
            return Period.EMPTY_ARRAY;
        res[0] = res[0].getCommon(period);
        res[res.length - 1] = res[res.length - 1].getCommon(period);
        return res;
    }

    /**
     * Keeps the occurrences that period wholly contains, checking only the first and last entries.
     * pos skips the first if it is not contained, and length counts the entries left, one fewer
     * for each end dropped. The res.length > 1 test stops a single entry from being dropped twice.
     * Example: three occurrences with only the first partial give pos 1 and length 2.
     */
    public Period[] getContainingPeriods(Period period) {
        Period[] res = getCrossingPeriods(period);
        if (res.length == 0)
            return res;
        int pos = 0;
        int length = res.length;
        if (!period.contains(res[0])) {
            pos++;
            length--;
        }
        if (res.length > 1 && !period.contains(res[res.length - 1])) {
            length--;
        }
        return ObjectArrayUtils.copyOfRange(res, pos, length);
    }

    /**
     * Returns the calendar year of time, or the next year if time comes after that year's season
     * end. For April 1 to September 30, October 2021 maps to 2022, the next occurrence. For
     * November 1 to March 31, December 2021 also maps to 2022, the occurrence it lies in.
     * Long.MIN_VALUE and Long.MAX_VALUE throw IllegalArgumentException.
     */
    public int getYear(long time) {
        if (time == Long.MIN_VALUE) throw new IllegalArgumentException("time == Long.MIN_VALUE");
        if (time == Long.MAX_VALUE) throw new IllegalArgumentException("time == Long.MAX_VALUE");
        final CurrentThreadFields threadFields = getCurrentThreadFields();
        updateThreadFieldsWithYearOfTime(threadFields, time);
        return time > threadFields.currentYearSeasonEndTime ? threadFields.currentYear + 1 : threadFields.currentYear;
    }

    public int getStartYear(Period period) {
        return getYear(period.getStartTime());
    }

    /**
     * If period exactly equals one season, it must return its year.
     * If crossing new year, period end must END inside a season (last day excluded).
     * If not crossing new year, period end must END after season start (first day included).
     *
     * @param period to find year for
     * @return season year for period end time
     */
    public int getEndYear(Period period) {
        if (period == Period.NEVER) throw new IllegalArgumentException("period == Period.NEVER");
        if (period == Period.ANY_TIME) throw new IllegalArgumentException("period == Period.ANY_TIME");
        final CurrentThreadFields threadFields = getCurrentThreadFields();
        updateThreadFieldsWithYearOfTime(threadFields, period.getEndTime());
        // Example for November 1 to March 31: an end on December 5 2021 comes after that year's
        // season start and maps to 2022, and an end on March 31 2022 maps to 2022. For April 1 to
        // September 30, an end on February 10 2022 comes before the season start and maps to 2021.
        if (crossingNewYear)
            return period.getEndTime() > threadFields.currentYearSeasonStartTime ?
                    threadFields.currentYear + 1 : threadFields.currentYear;
        else
            return period.getEndTime() < threadFields.currentYearSeasonStartTime ?
                    threadFields.currentYear - 1 : threadFields.currentYear;
    }

    /**
     * Creates this thread's cache on first use, with a calendar in the season's time zone and
     * Locale.US.
     */
    private CurrentThreadFields getCurrentThreadFields() {
        CurrentThreadFields res = threadLocalFields.get();
        if (res != null) return res;
        res = new CurrentThreadFields();
        res.calendar = new FastGregorianCalendar(timeZone, Locale.US);
        threadLocalFields.set(res);
        return res;
    }

    /**
     * Skips the year computation when startTime lies in the cached calendar year's span; otherwise
     * the calendar extracts startTime's year in the season's zone.
     */
    private void updateThreadFieldsWithYearOfTime(CurrentThreadFields threadFields, long startTime) {
        if (threadFields.currentYearPeriod.contains(startTime)) return; // still in cache
        threadFields.calendar.setTimeInMillis(startTime); // extract new year
        updateThreadFields(threadFields, threadFields.calendar.get(Calendar.YEAR));
    }

    /**
     * Recomputes every cached bound unless year is already loaded. Example: an end on September 30
     * becomes October 1 00:00 minus one millisecond, i.e. September 30 23:59:59.999.
     */
    private void updateThreadFields(CurrentThreadFields threadFields, final int year) {
        if (threadFields.currentYear == year) return; // already have threadFields of desired period
        threadFields.currentYear = year;
        // Cleared first because set(year, month, day) keeps the time of day left over from
        // setTimeInMillis, which would shift every bound.
        threadFields.calendar.set(Calendar.HOUR_OF_DAY, 0);
        threadFields.calendar.set(Calendar.MINUTE, 0);
        threadFields.calendar.set(Calendar.SECOND, 0);
        threadFields.calendar.set(Calendar.MILLISECOND, 0);
        threadFields.calendar.set(year, 0, 1);
        final long startYearTime = threadFields.calendar.getTimeInMillis();
        threadFields.calendar.set(year + 1, 0, 1);
        // The last millisecond of December 31, so the year span is inclusive at both ends.
        final long endYearTime = threadFields.calendar.getTimeInMillis() - 1;
        threadFields.currentYearPeriod = new Period(startYearTime, endYearTime);
        // A February 29 start or end falls back to the 28th in years without that day, e.g. 2021.
        if (startMonth == 2 && startDayOfMonth == 29 && !threadFields.calendar.isLeapYear(year))
            threadFields.calendar.set(year, startMonth - 1, 28);
        else
            threadFields.calendar.set(year, startMonth - 1, startDayOfMonth);
        threadFields.currentYearSeasonStartTime = threadFields.calendar.getTimeInMillis();
        if (endMonth == 2 && endDayOfMonth == 29 && !threadFields.calendar.isLeapYear(year))
            threadFields.calendar.set(year, endMonth - 1, 28);
        else
            threadFields.calendar.set(year, endMonth - 1, endDayOfMonth);
        threadFields.calendar.add(Calendar.DAY_OF_MONTH, 1); // season end includes the specified day
        threadFields.currentYearSeasonEndTime = threadFields.calendar.getTimeInMillis() - 1; // period end time inclusive
    }

    /**
     * Produces text such as Season start --4-1 end --9-30, with neither id nor label.
     */
    @Override public String toString() {
        return "Season start --" + startMonth + '-' + startDayOfMonth + " end --" + endMonth + '-' + endDayOfMonth;
    }

    /**
     * Returns seasonId unless a non-null label was given, and null for ALL_YEAR.
     */
    public String getLabel() {
        return label;
    }
}
