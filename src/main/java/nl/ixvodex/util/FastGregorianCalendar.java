/*
 * Speeds up common GregorianCalendar updates by stepping a shadow copy of the time and fields
 * arithmetically, and hands every case it cannot keep simple to the base class. add, set and
 * setTimeInMillis update only shadowTime and shadowFields on their fast path; get and
 * getTimeInMillis read that shadow while it is active. Every fallback, zone change or
 * actual-minimum/maximum query first writes shadowTime back into the base class and clears it. The
 * externalCall flag sends calls the base class makes on itself, during construction or inside a
 * fallback, straight to the base code. A modification counter and an optional dispatch-thread
 * check report overlapping use as a ConcurrentModificationException.
 */
package nl.ixvodex.util;

import java.util.ConcurrentModificationException;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A replacement for {@link GregorianCalendar} which optimizes
 * {@link #add(int, int)}, {@link #set(int, int)} and {@link #setTimeInMillis(long)} if possible.
 * <p/>
 * Fast stepping is done for the fields MILLISECOND, SECOND, MINUTE, HOUR, HOUR_OF_DAY, AM_PM,
 * DAY_OF_MONTH and MONTH; in all other cases the standard behaviour is used.
 * <p/>
 * <b>NOTE: THIS CLASS IS *NOT* THREAD SAFE</b>
 *
 */
@SuppressWarnings({"ObjectEquality"})
public class FastGregorianCalendar extends GregorianCalendar implements Duplicable<FastGregorianCalendar>, MemorySizeProvider {
    // Class descriptor that getMemorySize uses for this type's shallow size.
    public static final Clasz<FastGregorianCalendar> clasz = Clasz.get(FastGregorianCalendar.class);

    private static final long serialVersionUID = -1886161334303963600L;

    // The zone as the caller gave it, possibly a TimeZoneWrapper; the base class holds the
    // unwrapped zone, and getTimeZone returns this one to outside callers.
    private TimeZone timeZone;
    private final Locale locale;
    // Cached from timeZone so getTimeZoneOffset can skip the zone lookup when useDaylightTime is
    // false.
    private long rawTimeZoneOffset;
    private boolean useDaylightTime;
    // Per-field cache of display names for this locale, indexed by Calendar field number
    // (Calendar.FIELD_COUNT is 17); displayNameType records the style each cache was filled for.
    private final String[][] displayNames = new String[17][]; // keep one for each enum
    private final int[] displayNameType = new int[17];
    // Reported by getMaximum for HOUR_OF_DAY instead of the base maximum of 23, so set accepts
    // hour 24, which computeTime turns into 00:00 of the next day.
    private int maximumHourOfDay = 24;
    // False while the base constructor runs and during each delegation to the base class, so the
    // overridden methods it calls behave exactly as GregorianCalendar's own.
    private transient boolean externalCall = false;
    // Hold the current fields and time while fast steps are pending; shadowTime equal to
    // Long.MIN_VALUE means there is no shadow and the base time and fields are current.
    private final transient int[] shadowFields = new int[17];
    private transient long shadowTime = Long.MIN_VALUE;

    // When true, every call that reaches checkThreadAndModCount off the event dispatch thread
    // throws.
    private transient boolean onlyAllowCallsFromDispatchThread = false;

    // Bumped by set and setTimeInMillis; each operation checks at its end that it is unchanged,
    // which detects an interleaved call from another thread or a re-entrant call.
    private transient int modCount = 0;

    // Reuses time when it was built for the same Locale instance and only switches its zone;
    // otherwise a new calendar is built.
    public static FastGregorianCalendar getInstance(final TimeZone timeZone, final Locale locale, final FastGregorianCalendar time) {
        if (time == null || time.locale != locale) return new FastGregorianCalendar(timeZone, locale);
        time.setTimeZone(timeZone);
        return time;
    }

    public FastGregorianCalendar(final TimeZone timeZone, final Locale locale) {
        // The base is built with the wrapper itself or with GMT; the lines below then give it the
        // real zone, except for a wrapper without daylight time, which stays in place.
        super(timeZone instanceof TimeZoneWrapper ? timeZone : TimeZoneUtils.GMT, locale);
        this.locale = locale;
        this.timeZone = timeZone;
        if (!(timeZone instanceof TimeZoneWrapper)) {
            super.setTimeZone(timeZone);
        } else if (timeZone.useDaylightTime()) {
            super.setTimeZone(((TimeZoneWrapper) timeZone).getTimeZone());
        }

        // Non-lenient, so out-of-range values handed to the base class are rejected on its next
        // computation instead of rolling over.
        setLenient(false);
        rawTimeZoneOffset = this.timeZone.getRawOffset();
        useDaylightTime = this.timeZone.useDaylightTime();

        // From here on the overridden methods take their fast paths.
        this.externalCall = true;
    }

    @Override
    @SuppressWarnings({"OverlyComplexMethod"})
    public final void set(final int field, final int value) {
        // Calls made by the base class itself go straight through.
        if (!externalCall) {
            super.set(field, value);
            return;
        }

        // The count is remembered so validate can spot any other modification before this call
        // finishes; every 10000th call also checks for thread interruption.
        final int currModCount = ++modCount;
        if (currModCount % 10000 == 9999) ThreadUtils.checkInterrupted();
        // The fast path needs computed time and fields and a set value for field; otherwise the
        // base class does the work.
        if (!areFieldsSet || !isTimeSet || !isSet[field]) {
            superSet(field, value, currModCount); // fall back to the standard behaviour
            return;
        }

        // The current value comes from the shadow when one is active and from the base fields
        // otherwise; the same rule picks the month and day of month below.
        final int oldValue = shadowTime == Long.MIN_VALUE ? fields[field] : shadowFields[field];
        final int min = getMinimum(field);
        // Setting the present value changes nothing and skips all further work.
        if (oldValue == value) return;
        final int monthOfYear = shadowTime == Long.MIN_VALUE ? fields[MONTH] : shadowFields[MONTH];
        // DAY_OF_MONTH is bounded by the current month's length from getMaxDay, other fields by
        // getMaximum.
        final int max = field == DAY_OF_MONTH ? getMaxDay(monthOfYear) : getMaximum(field);
        if (value < min || value > max) {
            superSet(field, value, currModCount); // may cause exception or change other fields
            return;
        }

        // Calculate fast stepping in time
        final long deltaTime = getTimeStepMillis(field, oldValue, value, shadowTime == Long.MIN_VALUE ? fields[DATE] : shadowFields[DATE]);
        // Zero means getTimeStepMillis has no fixed step for this field or change, for example any
        // MONTH change other than a single step forward.
        if (deltaTime == 0L) {
            superSet(field, value, currModCount);
            return;
        }

        // Calculate how often we can add
        final long oldTime = shadowTime == Long.MIN_VALUE ? time : shadowTime;
        // The int difference widens to long in the multiplication; setting MINUTE from 10 to 25
        // moves the time by 15 * 60000 = 900000 ms.
        final long newTime = oldTime + (value - oldValue) * deltaTime;
        // A daylight saving transition near the step would shift the local fields against the
        // millisecond count, so such steps go to the base class.
        if (hasDayLightChange(oldTime, newTime)) {
            superSet(field, value, currModCount);
            return;
        }

        // The shadow is seeded from the base fields before the first fast step and keeps
        // accumulating over later ones.
        shadowFieldsAndTime();
        shadowTime = newTime;
        shadowFields[field] = value;

        // Dependent fields such as DAY_OF_WEEK, DAY_OF_YEAR or the three hour fields follow the
        // change.
        correctShadowFields(field, oldValue, value - oldValue);

        // Throws if any other modification happened since currModCount was taken.
        validate(currModCount);
    }

    // Copies the base time and fields into the shadow once; while a shadow exists, later calls
    // leave it as it is.
    private void shadowFieldsAndTime() {
        if (shadowTime != Long.MIN_VALUE) return;
        shadowTime = time;

        IntArrayUtils.copy(fields, shadowFields);
        validate(modCount);
    }

    @Override
    public final int get(final int field) {
        if (!externalCall) return super.get(field);

        // A pending shadow holds the up-to-date value; the base fields may be several steps
        // behind.
        return shadowTime != Long.MIN_VALUE
                ? shadowFields[field]
                : super.get(field);
    }

    @Override
    @SuppressWarnings({"OverlyComplexMethod"})
    public final void add(final int field, final int delta) {
        // A zero delta returns before any other check.
        if (delta == 0) return;
        if (!externalCall) {
            super.add(field, delta);
            return;
        }

        // Specialized functionality
        if (!areFieldsSet || !isTimeSet || !isSet[field]) {
            superAdd(field, delta, modCount); // may cause exception
            return;
        }

        final int oldValue = shadowTime == Long.MIN_VALUE ? fields[field] : shadowFields[field];
        final int min = getMinimum(field);
        final int monthOfYear = shadowTime == Long.MIN_VALUE ? fields[MONTH] : shadowFields[MONTH]; // TODO only one lookup here
        final int max = field == DAY_OF_MONTH ? getMaxDay(monthOfYear) : getMaximum(field);
        // For DAY_OF_MONTH the upper bound is the next month's length, which lets a step carry
        // over into the next month; February and December allow no carry.
        final int max2 = field != DAY_OF_MONTH || monthOfYear == FEBRUARY || monthOfYear == DECEMBER
                ? max
                : getMaxDay(monthOfYear + 1);
        final int newValue = oldValue + delta;
        if (newValue < min || newValue > max2) {
            superAdd(field, delta, modCount); // may cause exception or change other fields
            return;
        }

        // Calculate fast stepping in time
        final long deltaTime = getTimeStepMillis(field, oldValue, newValue, shadowTime == Long.MIN_VALUE ? fields[DATE] : shadowFields[DATE]);
        // No fixed millisecond step exists, so the base class decides.
        if (deltaTime == 0L) {
            superAdd(field, delta, modCount);
            return;
        }

        // Calculate how often we can add
        final long oldTime = shadowTime == Long.MIN_VALUE ? time : shadowTime;
        // delta * deltaTime is computed in long; adding 3 to DAY_OF_MONTH moves the time by three
        // days of milliseconds.
        final long newTime = oldTime + delta * deltaTime;
        if (hasDayLightChange(oldTime, newTime)) {
            superAdd(field, delta, modCount);
            return;
        }

        shadowFieldsAndTime();
        shadowTime = newTime;

        // Add to field, rolling over into the next month when needed
        int newField = newValue;
        // Carry into the next month: April 29 plus 2 gives 31, within May's 31 but above April's
        // 30, so MONTH becomes MAY and the day 31 - 30 = 1.
        if (newValue > max) {
            shadowFields[MONTH]++;
            newField = newValue - max;
        }
        shadowFields[field] = newField;

        // For DAY_OF_MONTH, DAY_OF_WEEK and DAY_OF_YEAR move by delta days; for the hour fields
        // the other two are derived again.
        correctShadowFields(field, oldValue, delta);

        validate(modCount);
    }

    // Writes any pending shadow back into the base class and lets it apply the set; externalCall
    // stays false meanwhile so base-internal calls bypass the fast paths, and the finally block
    // restores it even when the base class throws.
    private void superSet(final int field, final int value, final int currModCount) {
        externalCall = false;
        try {
            if (shadowTime != Long.MIN_VALUE) super.setTimeInMillis(shadowTime);
            shadowTime = Long.MIN_VALUE;
            super.set(field, value);
            checkThreadAndModCount(currModCount);
        } finally {
            externalCall = true;
        }
    }

    // The base class computes this from its own time, so the pending shadow is written back first.
    @Override
    public final int getActualMinimum(final int field) {
        if (shadowTime != Long.MIN_VALUE) super.setTimeInMillis(shadowTime);
        shadowTime = Long.MIN_VALUE;
        return super.getActualMinimum(field);
    }

    // Same write-back as getActualMinimum.
    @Override
    public final int getActualMaximum(final int field) {
        if (shadowTime != Long.MIN_VALUE) super.setTimeInMillis(shadowTime);
        shadowTime = Long.MIN_VALUE;
        return super.getActualMaximum(field);
    }

    // The same write-back and delegation as superSet, applied to add.
    private void superAdd(final int field, final int delta, final int currModCount) {
        externalCall = false;
        try {
            if (shadowTime != Long.MIN_VALUE) super.setTimeInMillis(shadowTime);
            shadowTime = Long.MIN_VALUE;
            super.add(field, delta);
            checkThreadAndModCount(currModCount);
        } finally {
            externalCall = true;
        }
    }

    // Zones without daylight time use the cached raw offset instead of asking the zone for each
    // instant.
    private long getTimeZoneOffset(final long time) {
        return useDaylightTime ? timeZone.getOffset(time): rawTimeZoneOffset;
    }

    // Outside callers get the zone they supplied, possibly a wrapper; base-internal calls get the
    // zone the base class holds.
    @Override
    public final TimeZone getTimeZone() {
        return !externalCall
                ? super.getTimeZone()
                : timeZone;
    }

    // Outside callers get the pending shadow time, so a fast step needs no recomputation in the
    // base class.
    @Override
    @SuppressWarnings({"OverlyComplexMethod"})
    public long getTimeInMillis() {
        return !externalCall
                ? super.getTimeInMillis()
                : shadowTime != Long.MIN_VALUE ? shadowTime : super.getTimeInMillis();
    }

    // The parameter shadowTime is the new instant, while this.shadowTime is the pending shadow.
    @Override
    @SuppressWarnings({"OverlyComplexMethod"})
    public void setTimeInMillis(final long shadowTime) {
        if (!externalCall) {
            super.setTimeInMillis(shadowTime);
            return;
        }

        final int currModCount = ++modCount;
        if (currModCount % 10000 == 9999) ThreadUtils.checkInterrupted();
        // Runs the dispatch-thread check before any state is touched.
        validate(currModCount);

        // If not equal to last time use fastpath
        final long oldTime = this.shadowTime == Long.MIN_VALUE ? time : this.shadowTime;
        // Assigning the current instant again keeps every field as it is.
        if (isTimeSet && areFieldsSet && oldTime == shadowTime) return; // Same time as before, we assume the fields are still set
        // Without computed fields, or across a daylight change, the base class recomputes
        // everything.
        if (!isTimeSet || !areFieldsSet || hasDayLightChange(oldTime, shadowTime)) {
            superSetTimeInMillis(shadowTime, currModCount);
            return;
        }

        // One offset, taken at the new time, serves both floors; the check above has ruled out any
        // offset change between the two times.
        final long tzOffset = getTimeZoneOffset(shadowTime);
        final long date = DateUtils.floorTime(oldTime, -tzOffset, DateUtils.MILLIS_PER_DAY);
        final long newDate = DateUtils.floorTime(shadowTime, -tzOffset, DateUtils.MILLIS_PER_DAY);
        // Whole days between the two floored values, negative when moving backwards.
        final int deltaDays = (int) ((newDate - date) / DateUtils.MILLIS_PER_DAY);
        // Same day: only the time-of-day fields change, derived again from the milliseconds past
        // the day start.
        if (deltaDays == 0) {
            shadowFieldsAndTime();
            setShadowTimeOfDayFields((int) (shadowTime - newDate));
            this.shadowTime = shadowTime;
            validate(currModCount);
            return;
        }

        final int newDayOfMonth = (this.shadowTime == Long.MIN_VALUE ? fields[DAY_OF_MONTH] : shadowFields[DAY_OF_MONTH])
                + deltaDays;
        // Moving before the first of the month would need the previous month, so the base class
        // handles it.
        if (newDayOfMonth < 1) {
            superSetTimeInMillis(shadowTime, currModCount);
            return;
        }

        final int monthOfYear = this.shadowTime == Long.MIN_VALUE ? fields[MONTH] : shadowFields[MONTH];
        final int maxDayOfMonth = getMaxDay(monthOfYear);
        if (newDayOfMonth <= maxDayOfMonth) {
            // Can use existing year & month
            shadowFieldsAndTime();
            setShadowTimeOfDayFields((int) (shadowTime - newDate));
            shadowFields[DAY_OF_MONTH] = newDayOfMonth;
            // Wraps the weekday within Calendar's 1..7 numbering, and the 7000 keeps the sum
            // positive for backward steps; Saturday (7) plus 2 days gives (7000 + 7 + 2 - 1) % 7 +
            // 1 = 2, Monday.
            shadowFields[DAY_OF_WEEK] = (7000 + shadowFields[DAY_OF_WEEK] + deltaDays - 1) % 7 + 1;
            // Year and month are unchanged on this path, so a plain add is enough.
            shadowFields[DAY_OF_YEAR] += deltaDays;
            this.shadowTime = shadowTime;
            validate(currModCount);
            return;
        }

        // Values 1 and 11 are FEBRUARY and DECEMBER, the same months excluded from carrying in add
        // and getTimeStepMillis; leaving December would also change the year.
        if (monthOfYear == 1 || monthOfYear == 11) {
            superSetTimeInMillis(shadowTime, currModCount);
            return;
        }

        // Simple next month possible
        final int maxDayOfMonth2 = getMaxDay(monthOfYear + 1);
        // Day within the next month: from JANUARY 30, moving 3 days gives 33 - 31 = 2, so FEBRUARY
        // 2; a result past that month's end goes to the base class.
        final int newDayOfMonth2 = newDayOfMonth - maxDayOfMonth;
        if (newDayOfMonth2 > maxDayOfMonth2) {
            superSetTimeInMillis(shadowTime, currModCount);
            return;
        }

        shadowFieldsAndTime();
        setShadowTimeOfDayFields((int) (shadowTime - newDate));
        shadowFields[DAY_OF_MONTH] = newDayOfMonth2;
        shadowFields[DAY_OF_WEEK] = (7000 + shadowFields[DAY_OF_WEEK] + deltaDays - 1) % 7 + 1;
        shadowFields[DAY_OF_YEAR] += deltaDays;
        shadowFields[MONTH] = monthOfYear + 1;
        this.shadowTime = shadowTime;
        validate(currModCount);
    }

    // Closes each fast-path operation with the thread and modification checks.
    private void validate(final int currModCount) {
        checkThreadAndModCount(currModCount);
        if (shadowTime == Long.MIN_VALUE) return; // There is no shadow data
    }

    // Clears the shadow without writing it back, because the base class receives a complete new
    // instant.
    private void superSetTimeInMillis(final long shadowTime, final int currModCount) {
        externalCall = false;
        try {
            this.shadowTime = Long.MIN_VALUE;
            super.setTimeInMillis(shadowTime);
            checkThreadAndModCount(currModCount);
        } finally {
            externalCall = true;
        }
    }

    // A changed count means another set or setTimeInMillis ran in between; the shadow is dropped
    // before throwing, so later calls read the base class state.
    private void checkThreadAndModCount(final int currModCount) {
        if (onlyAllowCallsFromDispatchThread && !ThreadUtils.isEventDispatchThread())
            throw new ConcurrentModificationException("This calendar may only be used from the event dispatch thread, use .duplicate() to create a temporary instance suitable for the current thread");
        if (currModCount != modCount) {
            shadowTime = Long.MIN_VALUE;
            throw new ConcurrentModificationException();
        }
    }

    // Fixed month lengths with February at 28; values outside JANUARY..DECEMBER get 30. A 29th of
    // February therefore exceeds the fast-path bound in set and goes through the base class.
    @SuppressWarnings({"MagicNumber"})
    private static int getMaxDay(final int monthOfYear) {
        switch (monthOfYear) {
            case JANUARY:
                return 31;
            case FEBRUARY:
                return 28;
            case MARCH:
                return 31;
            case APRIL:
                return 30;
            case MAY:
                return 31;
            case JUNE:
                return 30;
            case JULY:
                return 31;
            case AUGUST:
                return 31;
            case SEPTEMBER:
                return 30;
            case OCTOBER:
                return 31;
            case NOVEMBER:
                return 30;
            case DECEMBER:
                return 31;
            default:
                return 30;
        }
    }

    // Brings the shadow fields that follow from field in line after it moved by delta from oldValue.
    @SuppressWarnings({"MagicNumber"})
    private void correctShadowFields(final int field, final int oldValue, final int delta) {
        if (field == DAY_OF_MONTH || field == MONTH) {
            // A MONTH step moves by the old month's length times delta, matching the millisecond
            // step from getTimeStepMillis; March plus one month is 31 days.
            final int days = field == MONTH ? getMaxDay(oldValue) * delta : delta;
            shadowFields[DAY_OF_WEEK] = (7000 + shadowFields[DAY_OF_WEEK] + days - 1) % 7 + 1;
            shadowFields[DAY_OF_YEAR] += days;
        } else if (field == HOUR_OF_DAY || field == HOUR || field == AM_PM) {
            // HOUR_OF_DAY, HOUR and AM_PM follow from whichever of them changed.
            final int h = field == HOUR_OF_DAY ? shadowFields[HOUR_OF_DAY] : shadowFields[AM_PM] * 12 + shadowFields[HOUR];
            // Setting HOUR to 3 while AM_PM is 1 gives h = 15, so HOUR_OF_DAY becomes 15.
            shadowFields[HOUR_OF_DAY] = h;
            // For hour 24, 24 / 12 % 2 gives 0, which keeps AM_PM within 0..1.
            shadowFields[AM_PM] = h / 12 % 2;
            shadowFields[HOUR] = h % 12;
        }
    }

    // Splits milliseconds since the local day start into time-of-day fields; 45296789 gives
    // 12:34:56.789 with AM_PM 1 and HOUR 0.
    @SuppressWarnings({"MagicNumber"})
    private void setShadowTimeOfDayFields(final int msInDay) {
        assert msInDay >= 0;
        shadowFields[MILLISECOND] = msInDay % 1000; final int s = msInDay / 1000;
        shadowFields[SECOND] = s % 60; final int m = s / 60;
        shadowFields[MINUTE] = m % 60; final int h = m / 60;
        shadowFields[HOUR_OF_DAY] = h;
        shadowFields[AM_PM] = h / 12;
        shadowFields[HOUR] = h % 12;
    }

    // Milliseconds per unit of field, or 0 where no fixed step exists. MONTH qualifies only for a
    // single step forward from a month other than February or December whose day of month still
    // exists in the next month, and the step is the old month's length: March 15 gives 31 days,
    // while March 31 gives 0 because April has 30.
    @SuppressWarnings({"MagicNumber", "OverlyComplexMethod"})
    private static long getTimeStepMillis(final int field, final int oldValue, final int newValue, final int dateOfMonth) {
        switch (field) {
            case MILLISECOND:
                return 1L;
            case SECOND:
                return TimeUnit.SECOND_MILLIS;
            case MINUTE:
                return TimeUnit.MINUTE_MILLIS;
            case HOUR_OF_DAY:
                return TimeUnit.HOUR_MILLIS;
            case HOUR:
                return TimeUnit.HOUR_MILLIS;
            case AM_PM:
                return 12 * TimeUnit.HOUR_MILLIS;
            case DAY_OF_MONTH:
                return TimeUnit.DAY_MILLIS;
            case MONTH:
                if (oldValue == FEBRUARY) return 0L;
                if (oldValue == DECEMBER) return 0L;
                if (newValue != oldValue + 1) return 0L;
                if (dateOfMonth > getMaxDay(oldValue + 1)) return 0L;
                return getMaxDay(oldValue) * TimeUnit.DAY_MILLIS;
            default:
                return 0L;
        }
    }

    // Compares the offset one day before the earlier time with the offset one day after the later
    // time, so a transition between them or within a day of either counts as a change.
    private boolean hasDayLightChange(final long oldTime, final long newTime) {
        if (!useDaylightTime) return false;
        final long oldOffset = getTimeZoneOffset(Math.min(oldTime, newTime) - DateUtils.MILLIS_PER_DAY);
        final long newOffset = getTimeZoneOffset(Math.max(oldTime, newTime) + DateUtils.MILLIS_PER_DAY);
        return oldOffset != newOffset;
    }

    // An equal zone changes nothing; otherwise the pending shadow is written back under the old
    // zone before the cached offsets and the base zone change.
    @Override
    public final void setTimeZone(final TimeZone timeZone) {
        Arguments.require.notNull(timeZone);
        if (ObjectUtils.equals(this.timeZone, timeZone)) return;

        if (shadowTime != Long.MIN_VALUE) super.setTimeInMillis(shadowTime); // Update internal data first
        shadowTime = Long.MIN_VALUE;

        this.timeZone = timeZone;
        this.rawTimeZoneOffset = timeZone.getRawOffset();
        this.useDaylightTime = timeZone.useDaylightTime();
        // The base class gets the unwrapped zone, while this.timeZone keeps what the caller
        // passed.
        super.setTimeZone(timeZone instanceof TimeZoneWrapper ? ((TimeZoneWrapper) timeZone).getTimeZone() : timeZone);
    }

    @Override
    public final int getMaximum(final int field) {
        return field == HOUR_OF_DAY
                ? maximumHourOfDay
                : super.getMaximum(field);
    }

    // Lets the non-lenient base class accept hour 24, which its own maximum of 23 would reject;
    // hour 24 of day 5 ends as 00:00 of day 6.
    @Override
    protected final void computeTime() {
        if (fields[HOUR_OF_DAY] != 24 || !isSet(HOUR_OF_DAY)) super.computeTime();
        else {
            // hour 24 is computed as hour 23 plus one hour
            fields[HOUR_OF_DAY] = 23;
            super.computeTime();
            // Recomputes every field from the shifted instant, so the stored hour 23 no longer
            // shows.
            super.setTimeInMillis(time + DateUtils.MILLIS_PER_HOUR);
        }
    }

    // Caches names only for this calendar's own Locale instance and only in the style of the first
    // request for each field; other locales and styles, fields without a count and values past the
    // count go to the base class, and negative values give an empty string.
    @Override
    @SuppressWarnings({"AssignmentToNull", "OverlyComplexMethod"})
    public final String getDisplayName(final int field, final int style, final Locale locale) {
        if (locale != this.locale) return super.getDisplayName(field, style, locale);
        final int displayNameCount = getDisplayNameCount(field);
        if (displayNameCount == 0) return super.getDisplayName(field, style, locale);

        final int value = get(field);
        if (value < 0) return "";
        if (value >= displayNameCount) return super.getDisplayName(field, style, locale);

        String[] fieldNames = displayNames[field];
        if (fieldNames == null) {
            fieldNames = new String[getDisplayNameCount(field)];
            displayNames[field] = fieldNames;
            displayNameType[field] = style;
        }
        if (displayNameType[field] != style) return super.getDisplayName(field, style, locale);

        final String name = fieldNames[value];
        if (name != null) return name;
        final String value1 = super.getDisplayName(field, style, locale);
        fieldNames[value] = value1;
        return value1;
    }

    // Number of cache slots per field: DAY_OF_WEEK needs 8 because its values run 1..7, and MONTH
    // stops at 12, so UNDECIMBER (12) bypasses the cache.
    @SuppressWarnings({"MagicNumber"})
    private static int getDisplayNameCount(final int field) {
        switch (field) {
            case AM_PM:
                return 2;
            case MONTH:
                return 12;
            case DAY_OF_WEEK:
                return 8;
            case ERA:
                return 2;
            default:
                return 0;
        }
    }

    public final long getTime(final int year, final int month, final int day) {
        return getTime(year, month, day, 0, 0, 0, 0);
    }

    public final long getTime(final int year, final int month, final int day, final int hour, final int minute) {
        return getTime(year, month, day, hour, minute, 0, 0);
    }

    public final long getTime(final int year, final int month, final int day, final int hour, final int minute, final int second) {
        return getTime(year, month, day, hour, minute, second, 0);
    }

    // Builds an instant from a one-based month through the fast set path; a negative year maps to
    // BC with its absolute value, so -5 sets ERA to BC and YEAR to 5.
    public final long getTime(final int year, final int month, final int day,
                              final int hour, final int minute, final int second, final int milliseconds) {
        set(ERA, year >= 0 ? AD : BC);
        set(YEAR, Math.abs(year));
        set(MONTH, month - 1);
        set(DAY_OF_MONTH, day);
        set(HOUR_OF_DAY, hour);
        set(MINUTE, minute);
        set(SECOND, second);
        set(MILLISECOND, milliseconds);
        // Reads the shadow time when the sets above stayed on the fast path.
        return getTimeInMillis();
    }

    final int getMaximumHourOfDay() {
        return maximumHourOfDay;
    }

    // Sets the HOUR_OF_DAY bound that getMaximum reports and set checks against.
    final void setMaximumHourOfDay(final int maximumHourOfDay) {
        this.maximumHourOfDay = maximumHourOfDay;
    }

    public final Locale getLocale() {
        return locale;
    }

    public final boolean isOnlyAllowCallsFromDispatchThread() {
        return onlyAllowCallsFromDispatchThread;
    }

    public final void setOnlyAllowCallsFromDispatchThread(final boolean onlyAllowCallsFromDispatchThread) {
        this.onlyAllowCallsFromDispatchThread = onlyAllowCallsFromDispatchThread;
    }

    // A separate calendar with the same zone and locale and its own shadow and modification state,
    // for use on another thread.
    @Override
    public FastGregorianCalendar duplicate() {
        return new FastGregorianCalendar(timeZone, locale);
    }

    @Override
    public final String toString() {
        return DateUtils.toString(getTimeInMillis());
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public final long getMemorySize() {
        // An object already counted in the current measurement adds nothing, so shared references
        // are counted once.
        if (MemorySizeUtils.isAlreadyCounted(this)) return 0L;

        long result = clasz.getShallowMemorySize();
        result += MemorySizeUtils.sizeOf(displayNameType);
        result += MemorySizeUtils.getShallowSizeOf(displayNames);
        // Only the cached name arrays themselves are counted, not the strings they hold.
        for (final String[] e : displayNames) result += MemorySizeUtils.getShallowSizeOf(e);
        result += MemorySizeUtils.sizeOf(shadowFields);
        result += MemorySizeUtils.getSizeOfPrimitiveArray(4L, 2);
        result += MemorySizeUtils.getSizeOfPrimitiveArray(4L, FIELD_COUNT);      // fields in base
        result += MemorySizeUtils.getSizeOfPrimitiveArray(4L, FIELD_COUNT);      // stamp in base
        result += MemorySizeUtils.getSizeOfPrimitiveArray(1L, FIELD_COUNT);      // isSet in base
        result += MemorySizeUtils.getSizeOfPrimitiveArray(1L, FIELD_COUNT);
        result += MemorySizeUtils.getSizeOfPrimitiveArray(4L, FIELD_COUNT);

        return result;
    }
}
