/*
 * Provides a time step whose steps are calendar units such as months, years or weeks, whose length
 * in milliseconds varies, computed in a given time zone. A time is valid when flooring it to the
 * span's calendar field and multiple leaves it unchanged. Moving between steps goes through the
 * span's start and end calculations, using a per-zone thread-local calendar. Instances come from
 * getInstance (which shares the GMT month and year constants), from decode of
 * "CTS_<span>[_<zone>]" text, or from the unmarshaller that reads what marshal writes. Three
 * fields cache the last period count, the last valid period and the toString text; they are
 * written without locking.
 */
package nl.ixvodex.util.timeseries;

import static nl.ixvodex.util.Arguments.require;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import nl.ixvodex.util.Box;
import nl.ixvodex.util.FastGregorianCalendar;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeSpan;
import nl.ixvodex.util.TimeUnit;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.FastBufferedOutputStream;

/**
 * Time step that is characterized by a time span (see {@link TimeSpan} ). It is an immutable top level class.
 * The time span is at least a day and its length in millis is not constant, e.g. a month or a year.
 */
@Immutable
public final class ComplexEquidistantTimeStep implements TimeStep {

    /**
     * getInstance returns these only when the zone is this exact GMT object (identity check) and
     * the span is MONTH or YEAR. Other spans or zones get a new instance on every call.
     */
    public final static ComplexEquidistantTimeStep MONTH = new ComplexEquidistantTimeStep(TimeSpan.MONTH, TimeZoneUtils.GMT, null);
    public final static ComplexEquidistantTimeStep YEAR = new ComplexEquidistantTimeStep(TimeSpan.YEAR, TimeZoneUtils.GMT, null);

    /**
     * Every calendar-based method takes its calendar from here, so all field arithmetic runs in
     * this step's time zone.
     */
    private final TimeStepCalendarThreadLocalCache calendarThreadLocalCache;

    private final TimeSpan span;
    private final TimeZone timeZone;
    /**
     * Computed once in the constructor; hashCode and getEncoded both rely on it.
     */
    private final String encoded;
    @Nullable private final String label;

    /**
     * Holds the last period passed to getNrOfTimesInPeriod together with its count. It is replaced
     * as a whole Box, and readers copy it to a local first, so the period checked and the count
     * returned always belong together.
     */
    private @Nullable Box<Period, Integer> lastNrOfTimesInPeriod = null;
    /**
     * Holds the last period that passed isValidPeriod, so that repeated checks of the same period
     * skip the calendar work.
     */
    private @Nullable Period lastValidPeriod = null;
    private @Nullable String cachedToString = null;

    /**
     * Rejects spans this class should not handle: a fixed-length span in a zone without daylight
     * time, or one whose maximum is below a day. The GMT shortcut runs before these checks.
     */
    static ComplexEquidistantTimeStep getInstance(final TimeSpan span, final TimeZone timeZone, @Nullable final String label) {
        if (timeZone == TimeZoneUtils.GMT) {
            if (span == TimeSpan.MONTH) return MONTH;
            if (span == TimeSpan.YEAR) return YEAR;
        }

        // A fixed-length span is still accepted when the zone uses daylight time, because shifts
        // of an hour then make its length vary.
        if (span.getMinimumMillis() == span.getMaximumMillis() && !timeZone.useDaylightTime()) {
            throw new IllegalArgumentException("Use simple equidistant for " + span);
        }
        if (span.getMaximumMillis() < TimeUnit.DAY_MILLIS) {
            throw new IllegalArgumentException("Use simple equidistant for " + span);
        }

        return new ComplexEquidistantTimeStep(span, timeZone, label);
    }

    @Nullable
    public static ComplexEquidistantTimeStep decode(final String encoded) {
        require.notNull(encoded);
        if (!encoded.startsWith("CTS_")) return null;
        // "CTS_" with nothing after it has no span to parse.
        if (encoded.length() == 4) return null;

        try {
            final int i = encoded.indexOf('_', 4);
            final String span = i == -1 ? encoded.substring(4) : encoded.substring(4, i);
            final String timeZone = i == -1 ? null : encoded.substring(i + 1);
            return getInstance(TimeSpan.getInstance(span), timeZone == null ? TimeZoneUtils.GMT : TimeZoneUtils.parseTimeZone(timeZone), null);
        } catch (final Exception e) {
            return null;
        }
    }

    private ComplexEquidistantTimeStep(final TimeSpan span, final TimeZone timeZone, @Nullable final String label) {
        this.span = span;
        this.timeZone = timeZone;
        this.label = label;
        calendarThreadLocalCache = TimeStepCalendarThreadLocalCache.getInstance(timeZone);
        // Must run after span and timeZone are assigned, since encode reads both.
        this.encoded = encode();
    }

    /**
     * For the GMT zone it yields "CTS_" plus the span code. Otherwise it appends '_' and the zone
     * id; a "GMT…" id without daylight time is replaced by a normalized offset from formatGmt.
     * Only the non-GMT result is interned.
     */
    private String encode() {
        final StringBuilder builder = new StringBuilder(10);
        builder.append("CTS_" + span.getEncoded());
        if (timeZone.equals(TimeZoneUtils.GMT)) return builder.toString();

        builder.append('_');
        final String ID = timeZone.getID();
        builder.append(ID.startsWith("GMT") && !timeZone.useDaylightTime() ? formatGmt() : ID);
        return TextUtils.intern(builder.toString());
    }

    /**
     * Builds "GMT±hh:mm" from the raw offset. Here h is the part below a whole hour and hh is the
     * whole hours in millis. Example: an offset of -19800000 ms gives sign '-', h=1800000,
     * hh=18000000, so 5 hours and 30 minutes, "GMT-05:30".
     */
    private String formatGmt() {
        final int offset = timeZone.getRawOffset();
        final int sign = offset >= 0 ? '+' : '-';
        final long offsetAbs = Math.abs(offset);
        final long h = offsetAbs % TimeUnit.HOUR_MILLIS;
        final long hh = (offsetAbs - h);
        final int m = (int) (h / TimeUnit.MINUTE_MILLIS);

        return "GMT" + (char) sign + TextUtils.padLeft(TextUtils.toString((int) (hh / TimeUnit.HOUR_MILLIS)), 2, '0') + ':' +
                TextUtils.padLeft(TextUtils.toString(m), 2, '0');
    }

    @Override
    public long previousTime(final long time) {
        // For a valid time, the span computes the start of the step ending there. For a time
        // between steps, it floors down to the boundary below, so the result is always earlier.
        require.notEqualsMinMax(time);
        if (isValidTime(time)) return span.getStartTime(time, calendarThreadLocalCache.get());
        return floorTime(span, time);
    }

    @Override
    public long previousTime(final long time, final int delta) {
        // A delta of 0 returns the time unchanged, even when it is not valid. Otherwise the first
        // iteration may only floor the time.
        require.notEqualsMinMax(time).notNegative(delta);
        long result = time;
        for (int i = 0; i < delta; i++) {
            result = previousTime(result);
        }
        return result;
    }

    @Override
    public long nearestTime(final long time) {
        // For a time between steps, ties go to the later time because the comparison is strict.
        // Valid times are returned unchanged.
        if (time == Long.MIN_VALUE) throw new IllegalArgumentException("time == Long.MIN_VALUE");
        if (time == Long.MAX_VALUE) throw new IllegalArgumentException("time == Long.MAX_VALUE");
        if (isValidTime(time)) return time;
        final long backwards = previousTime(time);
        final long forwards = nextTime(time);
        return time - backwards < forwards - time ? backwards : forwards;
    }

    @Override
    public long nextTime(long time) {
        require.notEqualsMinMax(time);
        // An invalid time is first floored, so the span computes the end from a real step
        // boundary; the result is the first valid time after the input.
        if (!isValidTime(time)) time = previousTime(time);
        return span.getEndTime(time, calendarThreadLocalCache.get());
    }

    @Override
    public long nextTime(final long time, final int delta) {
        require.notEqualsMinMax(time).notNegative(delta);
        long result = time;
        for (int i = 0; i < delta; i++) {
            result = nextTime(result);
        }
        return result;
    }


    /**
     * Counts the steps from offset to time; both must be valid times. It first estimates the count
     * by dividing the gap by the largest possible step, which never overshoots, adds that many
     * units, then steps one span at a time until the exact time is hit. Example, GMT monthly with
     * a 31-day maximum, from 1 Jan to 1 Apr: 90 days / 31 days = 2, which gives 1 Mar; one more
     * step gives 1 Apr, so it returns 3.
     */
    @Override
    public int indexOfTime(final long time, final long offset) {
        require.validTime(this, time).validTime(this, offset).min(offset, time);

        if (time == offset) return 0;

        final FastGregorianCalendar calendar = calendarThreadLocalCache.get();
        calendar.setTimeInMillis(offset);
        final int calendarField = span.getTimeUnit().getCalendarFieldNumber();
        final int multiplier = span.getMultiplier();
        long millis = multiplier * span.getMaximumMillis();
        // A daylight-time step can be an hour longer than the span's own maximum. Adding that hour
        // keeps the estimate a lower bound.
        if (timeZone.useDaylightTime()) millis += TimeUnit.HOUR_MILLIS;
        int delta = (int) ((time - offset) / millis);
        if (delta > 0) {
            // Jumps delta steps at once; if this lands exactly on time the estimate was right.
            calendar.add(calendarField, delta * multiplier);

            if (calendar.getTimeInMillis() == time) return delta;
        }
        // The estimate was too low; step forward until the time is reached
        do {
            // The do-while adds at least one step, which is correct because reaching here means
            // the current position is still before time.
            delta++;
            calendar.add(calendarField, multiplier);
        } while (calendar.getTimeInMillis() != time);

        return delta;
    }

    @Override
    public Period getAggregationPeriod(final long time) {
        require.validTime(this, time);
        // The period runs from the step before time up to time itself.
        return new Period(previousTime(time), time);
    }

    @Override
    public int getNrOfTimesInPeriod(final Period period) {
        require.notNullAndNotSame(Period.ANY_TIME, period);
        // NEVER counts no times; ANY_TIME is rejected above because it has no finite count.
        if (period == Period.NEVER) return 0;

        final Box lastNrOfTimesInPeriod = this.lastNrOfTimesInPeriod;
        if (lastNrOfTimesInPeriod != null && ((Period) lastNrOfTimesInPeriod.getObject0()).fastEquals(period)) {
            return (Integer) lastNrOfTimesInPeriod.getObject1();
        }

        // Both ends are moved inward to valid times. Example, monthly: 15 Jan..20 Mar becomes 1
        // Feb..1 Mar, indexOfTime gives 1, and the result is 2.
        long start = period.getStartTime();
        if (!isValidTime(start)) start = nextTime(start);

        long end = period.getEndTime();
        if (!isValidTime(end)) end = previousTime(end);

        // No valid time lies inside the period; this result of 0 is not cached.
        if (start > end) return 0;

        // The +1 counts both end times.
        final int result = indexOfTime(end, start) + 1;
        this.lastNrOfTimesInPeriod = new Box<>(period, result);
        return result;
    }

    /**
     * @return always false; even for months
     */
    @Override
    public boolean isEquidistantMillis() {
        return false;
    }

    /**
     * @throws UnsupportedOperationException always; even for months
     */
    @Override
    public long getStepMillis() {
        throw new UnsupportedOperationException("Millis between two times are not constant for time step " + this);
    }

    @Override
    public long getMinimumStepMillis() {
        return span.getMinimumMillis();
    }

    @Override
    public long getMaximumStepMillis() {
        return span.getMaximumMillis();
    }

    @Override
    public long[] createTimesArray(final Period period) {
        require.notNullAndNotSame(Period.ANY_TIME, period).validPeriod(this, period);
        // validPeriod guarantees the start is a valid time, so stepping with nextTime from it
        // lands on each counted time.
        final long[] times = new long[getNrOfTimesInPeriod(period)];

        long t = period.getStartTime();
        for (int i = 0; i < times.length; i++) {
            times[i] = t;
            t = nextTime(t);
        }
        return times;
    }

    @Override
    public void fillTimesArray(final long[] times, final int fromIndex, final int count, final long start) {
        // The start must already be valid. It goes into times[fromIndex], and each following slot
        // is the span's end of the previous time, using one calendar fetched before the loop.
        require.notNullArrayWithValidPosLength(times, fromIndex, count).notEqualsMinMax(start).isTrue(isValidTime(start));

        long t = start;
        times[fromIndex] = t;
        final TimeSpan span = this.span;
        final FastGregorianCalendar calendar = calendarThreadLocalCache.get();

        final int end = fromIndex + count;
        for (int i = fromIndex + 1; i < end; i++) {
            t = span.getEndTime(t, calendar);
            times[i] = t;
        }
    }

    @Override
    public ComplexEquidistantTimeStep forTimeZone(final TimeZone timeZone) {
        require.notNull(timeZone);
        // For another zone this makes a new instance directly and drops the label. It bypasses
        // getInstance, so the GMT constants are not reused and the span checks are skipped.
        if (this.timeZone.equals(timeZone)) return this;
        return new ComplexEquidistantTimeStep(span, timeZone, null);
    }

    @Override
    public boolean isValidTime(final long time) {
        // The thread-local calendar is reset to time on each call, so callers must not rely on its
        // earlier state.
        final FastGregorianCalendar calendar = calendarThreadLocalCache.get();
        calendar.setTimeInMillis(time);
        return isFloored(calendar, span.getTimeUnit().getCalendarFieldNumber(), span.getMultiplier());
    }

    @Override
    public boolean isValidPeriod(final Period period) {
        if (period.fastEquals(lastValidPeriod)) return true;
        final boolean result = isValidTime(period.getStartTime()) && isValidTime(period.getEndTime());
        // Only periods that pass are cached, so a rejected period is checked again every time.
        if (result) lastValidPeriod = period;
        return result;
    }

    /**
     * The field must also be a multiple of the multiplier, counted from zero. Example: a 2-day
     * span is valid on days 1, 3, 5…, which are zero-based 0, 2, 4.
     */
    private static boolean isFloored(final FastGregorianCalendar calendar, final int field, final int multiplier) {
        if (!isFloored(calendar, field)) return false;
        if (multiplier == 1) return true;
        return getZeroBasedFieldValue(calendar, field) % multiplier == 0;
    }

    /**
     * Every field finer than the span's unit must be at its minimum. The week case requires
     * DAY_OF_WEEK 1, which is Calendar.SUNDAY. Unknown fields throw.
     */
    private static boolean isFloored(final FastGregorianCalendar calendar, final int field) {
        switch (field) {
            case Calendar.YEAR:
                if (calendar.get(Calendar.MILLISECOND) != 0) return false;
                if (calendar.get(Calendar.SECOND) != 0) return false;
                if (calendar.get(Calendar.MINUTE) != 0) return false;
                if (calendar.get(Calendar.HOUR_OF_DAY) != 0) return false;
                if (calendar.get(Calendar.DAY_OF_MONTH) != 1) return false;
                return calendar.get(Calendar.MONTH) == 0;
            case Calendar.MONTH:
                if (calendar.get(Calendar.MILLISECOND) != 0) return false;
                if (calendar.get(Calendar.SECOND) != 0) return false;
                if (calendar.get(Calendar.MINUTE) != 0) return false;
                if (calendar.get(Calendar.HOUR_OF_DAY) != 0) return false;
                return calendar.get(Calendar.DAY_OF_MONTH) == 1;
            case Calendar.WEEK_OF_YEAR:
                if (calendar.get(Calendar.MILLISECOND) != 0) return false;
                if (calendar.get(Calendar.SECOND) != 0) return false;
                if (calendar.get(Calendar.MINUTE) != 0) return false;
                if (calendar.get(Calendar.HOUR_OF_DAY) != 0) return false;
                return calendar.get(Calendar.DAY_OF_WEEK) == 1;
            case Calendar.WEEK_OF_MONTH:
                if (calendar.get(Calendar.MILLISECOND) != 0) return false;
                if (calendar.get(Calendar.SECOND) != 0) return false;
                if (calendar.get(Calendar.MINUTE) != 0) return false;
                if (calendar.get(Calendar.HOUR_OF_DAY) != 0) return false;
                return calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH) == 1;
            case Calendar.DAY_OF_MONTH:
                if (calendar.get(Calendar.MILLISECOND) != 0) return false;
                if (calendar.get(Calendar.SECOND) != 0) return false;
                if (calendar.get(Calendar.MINUTE) != 0) return false;
                return calendar.get(Calendar.HOUR_OF_DAY) == 0;
            case Calendar.HOUR_OF_DAY:
                if (calendar.get(Calendar.MILLISECOND) != 0) return false;
                if (calendar.get(Calendar.SECOND) != 0) return false;
                return calendar.get(Calendar.MINUTE) == 0;
            case Calendar.MINUTE:
                if (calendar.get(Calendar.MILLISECOND) != 0) return false;
                return calendar.get(Calendar.SECOND) == 0;
            case Calendar.SECOND:
                return calendar.get(Calendar.MILLISECOND) == 0;
            case Calendar.MILLISECOND:
                return true;
        }
        throw new IllegalArgumentException("unknown field:" + field);
    }

    /**
     * Fields that start at 1 are shifted to 0, so the modulo check aligns on the first value.
     * MONTH is already zero-based. YEAR stays absolute, so a 3-year span aligns to years divisible
     * by 3.
     */
    private static int getZeroBasedFieldValue(final FastGregorianCalendar calendar, final int field) {
        final int result = calendar.get(field);
        switch (field) {
            case Calendar.WEEK_OF_YEAR:
            case Calendar.WEEK_OF_MONTH:
            case Calendar.DAY_OF_MONTH:
            case Calendar.DAY_OF_WEEK:
            case Calendar.DAY_OF_WEEK_IN_MONTH:
                return result - 1;
            default:
                return result;
        }
    }

    /**
     * The inverse of getZeroBasedFieldValue: adds back the 1 for fields that start at 1.
     */
    private static void setZeroBasedFieldValue(final FastGregorianCalendar calendar, final int field, final int value) {
        switch (field) {
            case Calendar.WEEK_OF_YEAR:
            case Calendar.WEEK_OF_MONTH:
            case Calendar.DAY_OF_MONTH:
            case Calendar.DAY_OF_WEEK:
            case Calendar.DAY_OF_WEEK_IN_MONTH:
                calendar.set(field, value + 1);
                break;
            default:
                calendar.set(field, value);
                break;
        }
    }

    /**
     * Rounds the field down to a multiple after the finer fields are cleared. Example: a 3-month
     * span in May gives zero-based month 4, remainder 1, so April; the quarters start in January,
     * April, July and October.
     */
    private static void floorField(final FastGregorianCalendar calendar, final int field, final int multiplier) {
        floorField(calendar, field);
        if (multiplier == 1) return;
        final int value = getZeroBasedFieldValue(calendar, field);
        final int remainder = value % multiplier;
        setZeroBasedFieldValue(calendar, field, value - remainder);
    }

    /**
     * The span parameter shadows the field; callers pass this.span.
     */
    private long floorTime(final TimeSpan span, final long time) {
        final FastGregorianCalendar calendar = calendarThreadLocalCache.get();

        calendar.setTimeInMillis(time);
        floorField(calendar, span.getTimeUnit().getCalendarFieldNumber(), span.getMultiplier());
        return calendar.getTimeInMillis();
    }

    /**
     * Sets every field finer than the given unit to its minimum. DAY_OF_WEEK_IN_MONTH is handled
     * like a day, and the week-of-year case moves back to Sunday of the current week.
     */
    private static void floorField(final FastGregorianCalendar calendar, final int field) {
        switch (field) {
            case Calendar.YEAR:
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.MONTH, 0);
                return;

            case Calendar.MONTH:
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                return;

            case Calendar.WEEK_OF_YEAR:
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.DAY_OF_WEEK, 1);
                return;

            case Calendar.WEEK_OF_MONTH:
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, 1);
                return;

            case Calendar.DAY_OF_MONTH:
            case Calendar.DAY_OF_WEEK_IN_MONTH:
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                return;

            case Calendar.HOUR_OF_DAY:
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MINUTE, 0);
                return;

            case Calendar.MINUTE:
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.set(Calendar.SECOND, 0);
                return;

            case Calendar.SECOND:
                calendar.set(Calendar.MILLISECOND, 0);
                return;

            case Calendar.MILLISECOND:
                return;
        }

        throw new IllegalArgumentException("unknown field:" + field);
    }

    @Override
    public void marshal(final FastBufferedOutputStream stream) throws IOException {
        // The layout is: unit id byte, multiplier int, the constant int 1, zone id in UTF, then
        // three -1 bytes. The unmarshaller reads it in this same order.
        stream.writeByte(span.getTimeUnit().getIntId());
        stream.writeInt(span.getMultiplier());
        stream.writeInt(1);
        stream.writeUTF(timeZone.getID());
        stream.writeByte((byte) -1);                     // Reserve for more compatibility
        stream.writeByte((byte) -1);
        stream.writeByte((byte) -1);
    }

    @Override
    public TimeStepType getType() {
        return TimeStepType.COMPLEX_EQUIDISTANT;
    }

    @Override
    public String getEncoded() {
        return encoded;
    }

    @Nullable
    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public boolean isRegular() {
        return true;
    }

    /**
     * Reads the marshal layout in order, throwing IOException for an unknown unit id, a negative
     * multiplier or a zone that cannot be parsed. getInstance can still throw
     * IllegalArgumentException for a span it rejects.
     */
    public static TimeStepUnmarshaller getUnmarshaller() {
        return stream -> {
            final byte timeUnitID = stream.readByte();
            final TimeUnit timeUnit = TimeUnit.getByIntId(timeUnitID);
            if (!TimeUnit.isValidIntId(timeUnitID)) {
                throw new IOException("Invalid int id:" + timeUnitID);
            }
            final int multiplier = stream.readInt();
            if (multiplier < 0) throw new IOException("multiplier < 0:" + multiplier);
            // Skips the int that marshal writes as 1, without checking its value.
            stream.skipNBytes(4);
            final TimeSpan span = TimeSpan.getInstance(timeUnit, multiplier);
            final String encodedTimeZone = stream.readUTF();
            final TimeZone timeZone = TimeZoneUtils.tryParseTimeZone(encodedTimeZone);
            if (timeZone == null) throw new IOException("Can not parse time zone " + encodedTimeZone);
            stream.readByte();
            stream.readByte();
            stream.readByte();
            return getInstance(span, timeZone, null);
        };
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Comparing the hash of the encoded string first rejects most mismatches cheaply. The
        // label takes no part in equality.
        if (hashCode() != o.hashCode()) return false;
        final ComplexEquidistantTimeStep that = (ComplexEquidistantTimeStep) o;
        if (!span.fastEquals(that.span)) return false;
        return timeZone.equals(that.timeZone);
    }

    @Override
    public int hashCode() {
        return encoded.hashCode();
    }

    @Override
    public TimeZone getTimeZone() {
        return timeZone;
    }

    public TimeSpan getSpan() {
        return span;
    }

    @Override
    public int compareTo(final TimeStep o) {
        return TimeStepUtils.compare(this, o);
    }

    @Override
    public String toString() {
        // The label takes priority, then the plain span text for the GMT constant. Any other zone
        // gets a zone-suffixed string, built once and cached.
        if (label != null) return label;
        if (timeZone == TimeZoneUtils.GMT) return span.toString();

        String cachedToString = this.cachedToString;
        if (cachedToString != null) return cachedToString;
        cachedToString = TimeStepUtils.postFixTimeZoneString(span.toString(), timeZone);
        this.cachedToString = cachedToString;
        return cachedToString;
    }
}
