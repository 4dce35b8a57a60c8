/*
 * Models a fixed-length time step whose valid times are UTC instants t for which (t + offset) is a
 * whole multiple of the step length, plus a fixed raw time zone offset and an optional label.
 * Callers obtain instances through the static getInstance family. It validates and normalizes the
 * offset, then reuses a predefined constant or one of the two most recently returned instances
 * before it constructs a new one. decode parses the text built in the constructor and feeds the
 * result back through the same path. The navigation methods (previous, next and nearest time,
 * period counts and time arrays) all rest on isValidTime and plain arithmetic with stepMillis.
 */
package nl.ixvodex.util.timeseries;

import java.io.IOException;
import java.util.Arrays;
import java.util.TimeZone;

import javax.annotation.Nullable;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.ClassUtils;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeUnit;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.UnmodifiableSet;
import nl.ixvodex.util.io.FastBufferedOutputStream;

final public class SimpleEquidistantTimeStep implements TimeStep {
    public static final Clasz<SimpleEquidistantTimeStep> clasz = Clasz.get(SimpleEquidistantTimeStep.class);
    public static final SimpleEquidistantTimeStep SECOND = new SimpleEquidistantTimeStep(TimeUnit.SECOND_MILLIS);
    public static final SimpleEquidistantTimeStep MINUTE = new SimpleEquidistantTimeStep(TimeUnit.MINUTE_MILLIS);
    public static final SimpleEquidistantTimeStep FIVE_MINUTES = new SimpleEquidistantTimeStep(300000L);
    public static final SimpleEquidistantTimeStep TEN_MINUTES = new SimpleEquidistantTimeStep(600000L);
    public static final SimpleEquidistantTimeStep FIFTEEN_MINUTES = new SimpleEquidistantTimeStep(900000L);
    public static final SimpleEquidistantTimeStep THIRTY_MINUTES = new SimpleEquidistantTimeStep(1800000L);
    public static final SimpleEquidistantTimeStep HOUR = new SimpleEquidistantTimeStep(TimeUnit.HOUR_MILLIS);
    public static final SimpleEquidistantTimeStep TWO_HOURS = new SimpleEquidistantTimeStep(7200000L);
    public static final SimpleEquidistantTimeStep THREE_HOURS = new SimpleEquidistantTimeStep(10800000L);
    public static final SimpleEquidistantTimeStep SIX_HOURS = new SimpleEquidistantTimeStep(21600000L);
    public static final SimpleEquidistantTimeStep TWELVE_HOURS = new SimpleEquidistantTimeStep(43200000L);
    public static final SimpleEquidistantTimeStep DAY = new SimpleEquidistantTimeStep(TimeUnit.DAY_MILLIS);
    public static final SimpleEquidistantTimeStep WEEK = new SimpleEquidistantTimeStep(TimeUnit.WEEK_MILLIS);
    /**
     * Static fields initialize in declaration order, so every constant above exists before this
     * reflective read. getInstance binary-searches PREDEFINED_MILLIS, so the step lengths must
     * come out in ascending order; the constants above are declared in ascending order.
     */
    private static final SimpleEquidistantTimeStep[] PREDEFINED = ClassUtils.getStaticFinalFieldValues(SimpleEquidistantTimeStep.class, SimpleEquidistantTimeStep.class);
    private static final long[] PREDEFINED_MILLIS = Clasz.longs.newArrayFromMapped(PREDEFINED, SimpleEquidistantTimeStep::getStepMillis);
    private static final UnmodifiableSet<SimpleEquidistantTimeStep> PREDEFINED_SET = new UnmodifiableSet<>(clasz.copyOfArray(PREDEFINED));

    /**
     * These two fields are shared mutable static state that acts as a two-entry cache of the most
     * recently returned instances. Both decode and getInstance check it first and update it. It is
     * seeded with HOUR and DAY so it is never null.
     */
    private static SimpleEquidistantTimeStep lastRequestedTimeStep = HOUR;
    private static SimpleEquidistantTimeStep secondLastRequestedTimeStep = DAY;

    /**
     * @throws IllegalArgumentException if  stepMillis is not a multiple of 1000.
     */
    public static SimpleEquidistantTimeStep getInstance(long stepMillis) {
        // With a zero offset and no label, the result can be one of the predefined constants.
        return getInstance(stepMillis, 0L);
    }

    /**
     * Accepts the form built in the constructor: "SETS", whole minutes, an optional "S" with extra
     * seconds, and an optional "TZ" with a raw offset. Returns null when the text does not start
     * with the prefix, when it is only the prefix, or when any parse or validation step throws.
     * For example, "SETS90S30" gives 90 * 60000 + 30 * 1000 = 5430000 ms.
     */
    @Nullable
    public static SimpleEquidistantTimeStep decode(String encoded) {
        Arguments.require.notNull(encoded);

        if (!encoded.startsWith("SETS"))
            return null;

        if (encoded.length() == "SETS".length())
            return null;

        SimpleEquidistantTimeStep lastStep = lastRequestedTimeStep;
        // The encoded text never carries a label, so a labelled cached instance must not be
        // returned for it.
        if (TextUtils.equals(lastStep.encoded, encoded) && lastStep.label == null)
            return lastStep;

        SimpleEquidistantTimeStep secondLast = lastRequestedTimeStep;
        if (TextUtils.equals(secondLast.encoded, encoded) && secondLast.label == null)
            return secondLast;

        // Every predefined entry has a zero offset and no label, so a hash and encoded-text match
        // identifies it fully.
        SimpleEquidistantTimeStep step = PREDEFINED_SET.get(encoded.hashCode(), encoded, SimpleEquidistantTimeStep::encodedEquals);
        if (step != null) {
            secondLastRequestedTimeStep = lastRequestedTimeStep;
            lastRequestedTimeStep = step;
            return step;
        }

        try {
            // The search starts one character past the prefix, so the 'S' characters inside "SETS"
            // and the first minutes digit are skipped.
            int indexOfS = encoded.indexOf('S', "SETS".length() + 1);
            // When a seconds marker exists, "TZ" is searched only after it.
            int indexOfTZ = indexOfS == -1 ? encoded.indexOf("TZ", "SETS".length()) : encoded.indexOf("TZ", indexOfS + 1);

            String minutesStr = indexOfS != -1 ? encoded.substring("SETS".length(), indexOfS)
                    : indexOfTZ != -1 ? encoded.substring("SETS".length(), indexOfTZ)
                    : encoded.substring("SETS".length());
            String secondStr = indexOfS == -1 ? null
                    : indexOfTZ == -1 ? encoded.substring(indexOfS + "S".length())
                    : encoded.substring(indexOfS + "S".length(), indexOfTZ);
            String tzStr = indexOfTZ == -1 ? null : encoded.substring(indexOfTZ + "TZ".length());

            // The parsed int is widened before the multiplication, so the product is computed in
            // long. A zero or negative total is rejected by getInstance's positive check and ends
            // up as null through the catch.
            long stepMillis = (long) Integer.parseInt(minutesStr) * TimeUnit.MINUTE_MILLIS;
            if (secondStr != null)
                stepMillis += (long) Integer.parseInt(secondStr) * TimeUnit.SECOND_MILLIS;
            // The instance is routed through getInstance so that the same validation, offset
            // normalization and cache lookup apply.
            SimpleEquidistantTimeStep instance = getInstance(stepMillis, tzStr == null ? 0L : TimeZoneUtils.parseRawTimeZoneOffset(tzStr));
            secondLastRequestedTimeStep = lastRequestedTimeStep;
            lastRequestedTimeStep = instance;
            return instance;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns an instance having a specified nr of millis between the times and with a specific start time. Nx stepMillis can
     * be added/subtracted to this start time to get other valid times.
     *
     * @param timeMillis start time used to calculate the time zone offset
     * @throws IllegalArgumentException if  stepMillis is not a multiple of 1000.
     */
    public static SimpleEquidistantTimeStep getInstanceFromStepMillisAndStartTime(long stepMillis, long timeMillis) {
        // Java's remainder takes the sign of the dividend. For an hourly step and a start of
        // 1800000, the offset is -1800000, and getInstance moves it to +1800000. A start that is
        // not on a whole minute relative to the step fails the minute-multiple check.
        return getInstance(stepMillis, -timeMillis % stepMillis);
    }

    /**
     * Returns an instance having a specified nr of millis between the times and with the offset of a time zone. The time zone of the
     * simple time steps is directly derived from the time zone offset.
     *
     * @param zone       the timeZone which defines the offset. Only the raw offset of this time zone is used.
     * @throws IllegalArgumentException if  stepMillis is not a multiple of 1000.
     */
    public static SimpleEquidistantTimeStep getInstanceFromTimeZone(long stepMillis, TimeZone zone) {
        // Only the raw offset is kept, so zones that use daylight saving are refused.
        Arguments.require.notNull(zone).not(zone.useDaylightTime());
        return SimpleEquidistantTimeStep.getInstance(stepMillis, zone.getRawOffset());
    }

    /**
     * Returns an instance having a specified nr of millis between the times and optionally with a specific time zone offset. The time zone of the
     * simple time steps is directly derived from the time zone offset.
     *
     * @param timeZoneOffsetMils time zone offset in millis
     * @throws IllegalArgumentException if  stepMillis is not a multiple of 1000.
     */
    public static SimpleEquidistantTimeStep getInstance(long stepMillis, long timeZoneOffsetMils) {
        return getInstance(stepMillis, timeZoneOffsetMils, null);
    }

    /**
     * Returns an instance having a specified nr of millis between the times and optionally with a specific time zone offset. The time zone of the
     * simple time step is directly derived from the time zone offset.
     *
     * @param timeZoneOffsetMils time zone offset in millis
     * @param label              optional static type label to return by toString()
     * @throws IllegalArgumentException if  stepMillis is not a multiple of 1000.
     */
    public static SimpleEquidistantTimeStep getInstance(long stepMillis, long timeZoneOffsetMils, @Nullable String label) {
        // Requires a positive step in whole seconds and an offset that is a whole number of
        // minutes.
        Arguments.require.positive(stepMillis).roundedToWholeSeconds(stepMillis).multiple(TimeUnit.MINUTE_MILLIS, timeZoneOffsetMils);

        // Offsets that differ by whole steps produce the same valid times, so the offset is
        // reduced modulo the step and then modulo one day. For a 3-hour step, -7200000 stays
        // -7200000 here and then becomes 3600000 on the next line.
        timeZoneOffsetMils = timeZoneOffsetMils % stepMillis % TimeUnit.DAY_MILLIS;
        if (timeZoneOffsetMils < 0L && stepMillis % TimeUnit.HOUR_MILLIS == 0L && stepMillis < TimeUnit.DAY_MILLIS)
            timeZoneOffsetMils += stepMillis;  //improve (short) time zone offset for hourly but less than daily models
        // Folds the offset into (-12h, +12h]. For a daily step, -13h (-46800000) becomes +11h
        // (39600000), which gives the same daily grid.
        if (timeZoneOffsetMils <= -43200000L)
            timeZoneOffsetMils += TimeUnit.DAY_MILLIS;
        if (timeZoneOffsetMils > 43200000L)
            timeZoneOffsetMils -= TimeUnit.DAY_MILLIS;

        SimpleEquidistantTimeStep lastStep = lastRequestedTimeStep;
        // The label is part of the match here, so labelled and unlabelled instances are kept
        // apart.
        if (lastStep.stepMillis == stepMillis && lastStep.timeZoneOffsetMillis == timeZoneOffsetMils && TextUtils.equals(lastStep.label, label))
            return lastStep;

        SimpleEquidistantTimeStep secondLast = secondLastRequestedTimeStep;
        if (secondLast.stepMillis == stepMillis && secondLast.timeZoneOffsetMillis == timeZoneOffsetMils && TextUtils.equals(secondLast.label, label))
            return secondLast;

        // The predefined constants are searched only for a zero offset with no label. A negative
        // binarySearch result means no constant matches, and a new instance is built.
        int index = timeZoneOffsetMils == 0L && label == null ? Arrays.binarySearch(SimpleEquidistantTimeStep.PREDEFINED_MILLIS, stepMillis) : -1;
        SimpleEquidistantTimeStep step = index < 0 ? new SimpleEquidistantTimeStep(stepMillis, timeZoneOffsetMils, label) : PREDEFINED[index];

        // Shifts the cache so that the previous result becomes the second entry.
        secondLastRequestedTimeStep = lastRequestedTimeStep;
        lastRequestedTimeStep = step;

        return step;
    }

    private final long stepMillis;
    private final TimeZone timeZone;
    private final long timeZoneOffsetMillis;
    @Nullable
    private final String label;
    private final String encoded;
    @Nullable
    private String cachedToString = null;

    private SimpleEquidistantTimeStep(long stepMillis) {
        this(stepMillis, 0L, null);
    }

    private SimpleEquidistantTimeStep(long stepMillis, long timeZoneOffsetMillis, @Nullable String label) {
        // The static factories check the arguments, so only an assertion is made here.
        assert stepMillis > 0L;

        this.stepMillis = stepMillis;
        this.timeZone = TimeZoneUtils.getTimeZone(timeZoneOffsetMillis);
        this.timeZoneOffsetMillis = timeZoneOffsetMillis;
        this.label = label;

        // For 90000 ms the remainder is 30000, which gives "S30" and one minute, so the encoded
        // text is "SETS1S30"; an hour with zero offset gives "SETS60". The text is interned so
        // equal encodings share one String, and it never includes the label.
        long remainderMillis = stepMillis % TimeUnit.MINUTE_MILLIS;
        String extraSeconds = remainderMillis == 0L ? "" : "S" + stepMillis % TimeUnit.MINUTE_MILLIS / TimeUnit.SECOND_MILLIS;
        long nrOfMinutes = stepMillis / TimeUnit.MINUTE_MILLIS;
        this.encoded = TextUtils.intern(timeZoneOffsetMillis == 0L ? "SETS" + nrOfMinutes + extraSeconds : "SETS" + nrOfMinutes + extraSeconds + "TZ" + TimeZoneUtils.toRawTimeZoneOffSetString(timeZoneOffsetMillis));
    }

    /**
     * Snaps the start forward and the end back onto the grid, then counts both ends. For an hourly
     * step, 00:30–03:00 becomes 01:00–03:00, which gives 2 + 1 = 3 times. The result is capped at
     * Integer.MAX_VALUE.
     */
    public int getNrOfTimesInPeriod(Period period) {
        Arguments.require.notNullAndNotSame(Period.ANY_TIME, period);
        if (period == Period.NEVER)
            return 0;

        long startTime = period.getStartTime();
        if (!isValidTime(startTime)) {
            // On an off-grid time, nextTime rounds up to the grid instead of adding a whole step.
            startTime = nextTime(startTime);
        }
        long endTime = period.getEndTime();
        if (!isValidTime(endTime)) {
            endTime = previousTime(endTime);
        }
        if (startTime > endTime) {
            return 0;
        }

        long t = (endTime - startTime) / this.stepMillis + 1L;
        return t > 2147483647L ? Integer.MAX_VALUE : (int) t;
    }

    public long[] createTimesArray(Period period) {
        Arguments.require.notNullAndNotSame(Period.ANY_TIME, period).validPeriod(this, period);

        // The period must lie on this grid (validPeriod), so the duration divides exactly. A
        // 6-hour period with an hourly step gives 7 entries.
        long[] array = new long[(int) (period.getDuration() / this.stepMillis) + 1];
        this.fillTimesArray(array, 0, array.length, period.getStartTime());
        return array;
    }

    public void fillTimesArray(long[] array, int offset, int length, long startTime) {
        Arguments.require.notNullArrayWithValidPosLength(array, offset, length).notEqualsMinMax(startTime).isTrue(this.isValidTime(startTime));

        long t = startTime;
        // The first slot takes startTime itself, and each later slot adds one stepMillis.
        array[offset] = t;
        int end = offset + length;
        for (int i = offset + 1; i < end; ++i) {
            t += this.stepMillis;
            array[i] = t;
        }
    }

    public SimpleEquidistantTimeStep forTimeZone(TimeZone timeZone) {
        Arguments.require.notNull(timeZone).not(timeZone.useDaylightTime());
        // Compares against the stored, already normalized offset; on a mismatch the lookup goes
        // through getInstance and its caches.
        return this.timeZoneOffsetMillis == (long) timeZone.getRawOffset() ? this : getInstance(this.stepMillis, timeZone.getRawOffset());
    }

    public long previousTime(long utcTime) {
        Arguments.require.notEqualsMinMax(utcTime);
        if (!isValidTime(utcTime)) {
            // An off-grid time is floored onto the offset-shifted grid, and that floor already
            // counts as the previous time.
            return DateUtils.floorTime(utcTime, -this.timeZoneOffsetMillis, this.stepMillis);
        }
        return utcTime - this.stepMillis;

    }

    public long previousTime(long utcTime, int nrOfTimes) {
        Arguments.require.notEqualsMinMax(utcTime).notNegative(nrOfTimes);
        if (!isValidTime(utcTime)) {
            // The floor counts as the first step back, so only n - 1 more steps are subtracted.
            // For an hourly step, 02:30 with n = 3 gives 02:00 - 2h = 00:00.
            return DateUtils.floorTime(utcTime, -this.timeZoneOffsetMillis, this.stepMillis) - (nrOfTimes - 1) * this.stepMillis;
        }
        // go back n times on equidistant part
        return utcTime - nrOfTimes * this.stepMillis;
    }

    public long nearestTime(long utcTime) {
        if (utcTime == Long.MIN_VALUE) {
            throw new IllegalArgumentException("time == Long.MIN_VALUE");
        }
        if (utcTime == Long.MAX_VALUE) {
            throw new IllegalArgumentException("time == Long.MAX_VALUE");
        }

        // Rounds onto the offset-shifted grid. The two sentinel values are refused above because
        // they mark open-ended times.
        return DateUtils.roundTime(utcTime, -this.timeZoneOffsetMillis, this.stepMillis);
    }

    public long nextTime(long utcTime) {
        Arguments.require.notEqualsMinMax(utcTime);
        if (!isValidTime(utcTime)) {
            return DateUtils.ceilTime(utcTime, -this.timeZoneOffsetMillis, this.stepMillis);
        }
        return utcTime + this.stepMillis;

    }

    public long nextTime(long utcTime, int nrOfTimes) {
        Arguments.require.notEqualsMinMax(utcTime).notNegative(nrOfTimes);

        if (!isValidTime(utcTime)) {
            // The ceiling counts as the first step forward. For an hourly step, 00:30 with n = 2
            // gives 01:00 + 1h = 02:00.
            return DateUtils.ceilTime(utcTime, -this.timeZoneOffsetMillis, this.stepMillis) + (nrOfTimes - 1) * this.stepMillis;
        }
        // go forward n times on equidistant part
        return utcTime + nrOfTimes * this.stepMillis;
    }

    public int indexOfTime(long utcTime, long firstTime) {
        Arguments.require.validTime(this, utcTime).validTime(this, firstTime).min(firstTime, utcTime);

        if (utcTime == Long.MIN_VALUE) {
            return -1;
        }
        if (utcTime == Long.MAX_VALUE) {
            return -1;
        }
        if (utcTime < firstTime) {
            return -1;
        }
        // The difference must be a whole number of steps; otherwise the result is -1.
        long delta = utcTime - firstTime;
        if (delta % this.stepMillis != 0L) {
            return -1;
        }
        return (int) (delta / this.stepMillis);
    }

    public Period getAggregationPeriod(long utcTime) {
        Arguments.require.validTime(this, utcTime);
        // Returns the interval that ends at utcTime and starts one step earlier.
        return new Period(this.previousTime(utcTime), utcTime);
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other != null && this.getClass() == other.getClass()) {
            // hashCode hashes the encoded text, so a mismatch rejects quickly. The label is not
            // compared, which matches hashCode, since the encoded text omits the label too.
            if (this.hashCode() != other.hashCode()) {
                return false;
            } else {
                SimpleEquidistantTimeStep that = (SimpleEquidistantTimeStep) other;
                if (this.stepMillis != that.stepMillis) {
                    return false;
                } else {
                    return this.timeZoneOffsetMillis == that.timeZoneOffsetMillis;
                }
            }
        } else {
            return false;
        }
    }

    public int hashCode() {
        return this.encoded.hashCode();
    }

    public boolean isValidTime(long utcTime) {
        // Example with a 3-hour step and a +1h offset: t = 7200000 gives 10800000 % 10800000 = 0,
        // so t is valid. A negative t that is off the grid gives a negative non-zero remainder, so
        // it also fails the zero test.
        return utcTime == Long.MIN_VALUE ? false : (utcTime == Long.MAX_VALUE ? false : (utcTime + this.timeZoneOffsetMillis) % this.stepMillis == 0L);
    }

    public TimeStepType getType() {
        return TimeStepType.SIMPLE_EQUIDISTANT;
    }

    public String getEncoded() {
        return this.encoded;
    }

    private boolean encodedEquals(String encoded) {
        return TextUtils.equals(this.encoded, encoded);
    }

    @Nullable
    public String getLabel() {
        return this.label;
    }

    public boolean isRegular() {
        return true;
    }

    public boolean isEquidistantMillis() {
        return true;
    }

    public long getStepMillis() {
        return this.stepMillis;
    }

    public long getMinimumStepMillis() {
        return this.stepMillis;
    }

    public long getMaximumStepMillis() {
        return this.stepMillis;
    }

    @Override
    public TimeZone getTimeZone() {
        return this.timeZone;
    }

    public long getTimeZoneOffsetMillis() {
        return this.timeZoneOffsetMillis;
    }

    public static TimeStepUnmarshaller getUnmarshaller() {
        // Reads the two longs in the order marshal writes them. The instance goes through
        // getInstance, so the label is not restored.
        return (stream) -> getInstance(stream.readLong(), stream.readLong());
    }

    public void marshal(FastBufferedOutputStream stream) throws IOException {
        stream.writeLong(this.stepMillis);
        stream.writeLong(this.timeZoneOffsetMillis);
    }

    public int compareTo(TimeStep other) {
        return TimeStepUtils.compare(this, other);
    }

    public String toString() {
        if (this.label != null) {
            return this.label;
        } else if (this.cachedToString != null) {
            return this.cachedToString;
        } else {
            // count is the step length expressed in the chosen unit. A count of 1 uses the
            // singular name; any other count is followed by the plural name. The time zone suffix
            // is appended last.
            TimeUnit timeUnit = TimeUnit.getLargestUnit(this.stepMillis, TimeUnit.HOUR);
            long count = this.stepMillis / timeUnit.getMillis();
            String unit = count == 1L ? timeUnit.getLocaleName() : ("" + count + " " + timeUnit.getLocalizedPluralName());
            this.cachedToString = TimeStepUtils.postFixTimeZoneString(unit, this.timeZoneOffsetMillis);
            return this.cachedToString;
        }
    }
}
