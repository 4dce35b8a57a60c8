package nl.ixvodex.util;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Period with a start and end time relative to a reference time.
 */
@Immutable
public final class RelativePeriod implements FastComparable<RelativePeriod>, MemorySizeProvider {

    public static final Clasz<RelativePeriod> clasz = Clasz.get(RelativePeriod.class);

    /**
     * Shared sentinels built through the private constructor, which skips the checks. The public
     * constructor rejects MIN..MAX, and NEVER has start after end. Methods below recognise
     * ANY_TIME and NEVER by identity.
     */
    public static final RelativePeriod ANY_TIME = new RelativePeriod(Long.MIN_VALUE, Long.MAX_VALUE, true);
    public static final RelativePeriod ZERO_TO_ZERO = new RelativePeriod(0, 0, true);
    public static final RelativePeriod TO_ZERO = new RelativePeriod(Long.MIN_VALUE, 0, true);
    public static final RelativePeriod NEVER = new RelativePeriod(Long.MAX_VALUE, Long.MIN_VALUE, true);

    private final long relativeStartTime;
    private final long relativeEndTime;

    /**
     * Unchecked constructor for the sentinels only. The boolean just gives it a separate signature
     * and must be true.
     */
    private RelativePeriod(long relativeStartTime, long relativeEndTime, boolean unused) {
        assert unused;
        this.relativeStartTime = relativeStartTime;
        this.relativeEndTime = relativeEndTime;
    }

    public RelativePeriod(long relativeStartTime, long relativeEndTime) {
        // Long.MIN_VALUE as start means open at the start and Long.MAX_VALUE as end means open at
        // the end, so the opposite extremes are rejected on each side.
        if (relativeEndTime < relativeStartTime) {
            throw new IllegalArgumentException("endTime can not be before startTime " + DateUtils.relativeTimeToString(relativeStartTime) + ' ' + DateUtils.relativeTimeToString(relativeEndTime));
        }
        if (relativeStartTime == Long.MAX_VALUE) {
            throw new IllegalArgumentException("startTime == Long.MAX_VALUE, end time == " + DateUtils.relativeTimeToString(relativeEndTime));
        }
        if (relativeEndTime == Long.MIN_VALUE) {
            throw new IllegalArgumentException("endTime == Long.MIN_VALUE, start time == " + DateUtils.relativeTimeToString(relativeStartTime));
        }
        if (relativeStartTime == Long.MIN_VALUE && relativeEndTime == Long.MAX_VALUE) {
            throw new IllegalArgumentException("relativeStartTime == Long.MIN_VALUE && relativeEndTime == Long.MAX_VALUE, use Period.ANY_TIME or Period.create instead");
        }
        // check overflow, excluding Long.MIN_VALUE and Long.MAX_VALUE
        if (relativeStartTime != Long.MIN_VALUE && relativeEndTime != Long.MAX_VALUE && (relativeEndTime - relativeStartTime) < 0) {
            throw new IllegalArgumentException(String.format("Overflow for times %tc %tc", relativeStartTime, relativeEndTime));
        }
        this.relativeStartTime = relativeStartTime;
        this.relativeEndTime = relativeEndTime;
    }

    public long getRelativeStartTime() {
        return relativeStartTime;
    }

    public long getRelativeEndTime() {
        return relativeEndTime;
    }

    public static Period[] getPeriods(long referenceTime, RelativePeriod... relativePeriods) {
        Period[] periods = new Period[relativePeriods.length];
        for (int i = 0; i < periods.length; i++) {
            periods[i] = relativePeriods[i].getPeriod(referenceTime);
        }
        return periods;
    }

    /**
     * NEVER and ANY_TIME must be caught by identity first. NEVER's stored bounds are MAX..MIN,
     * which would otherwise be offset like finite times.
     */
    public Period getPeriod(long referenceTime) {
        if (this == NEVER)
            return Period.NEVER;
        if (this == ANY_TIME)
            return Period.ANY_TIME;
        // Open sides stay open instead of being shifted by referenceTime.
        long startTime = relativeStartTime == Long.MIN_VALUE ? Long.MIN_VALUE : MathUtils.inc(referenceTime, relativeStartTime);
        long endTime = relativeEndTime == Long.MAX_VALUE ? Long.MAX_VALUE : MathUtils.inc(referenceTime, relativeEndTime);
        return Period.create(startTime, endTime);
    }

    public long getStartTime(long referenceTime) {
        if (this == NEVER)
            return Long.MAX_VALUE;
        if (this == ANY_TIME)
            return Long.MIN_VALUE;
        return relativeStartTime == Long.MIN_VALUE ? Long.MIN_VALUE : MathUtils.inc(referenceTime, relativeStartTime);
    }

    public long getEndTime(long referenceTime) {
        if (this == NEVER)
            return Long.MIN_VALUE;
        if (this == ANY_TIME)
            return Long.MAX_VALUE;
        return relativeEndTime == Long.MAX_VALUE ? Long.MAX_VALUE : MathUtils.inc(referenceTime, relativeEndTime);
    }

    @Override
    public String toString() {
        if (this == NEVER)
            return "never";
        if (this == ANY_TIME)
            return "any time";
        if (relativeStartTime == relativeEndTime) {
            return DateUtils.relativeTimeToString(relativeStartTime);
        }
        return DateUtils.relativeTimeToString(relativeStartTime) + " to " + DateUtils.relativeTimeToString(relativeEndTime) + ", " + DateUtils.relativeTimeToString(getDuration());
    }

    /**
     * Returns the period's duration. Returned is (endTime - startTime)
     *
     * @return duration in relative time
     */
    public long getDuration() {
        // NEVER gives MIN_VALUE and an open side gives MAX_VALUE. The finite difference cannot
        // wrap, because the constructor rejected that.
        if (this == NEVER)
            return Long.MIN_VALUE;
        if (relativeStartTime == Long.MIN_VALUE) {
            return Long.MAX_VALUE;
        }
        if (relativeEndTime == Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        return relativeEndTime - relativeStartTime;
    }

    /**
     * Integer division truncates, so 90 minutes at an hour resolution gives 1. A zero resolution
     * throws ArithmeticException for finite periods.
     */
    public long getDuration(long timeResolution) {
        if (this == NEVER)
            return Long.MIN_VALUE;
        if (relativeStartTime == Long.MIN_VALUE) {
            return Long.MAX_VALUE;
        }
        if (relativeEndTime == Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        return (relativeEndTime - relativeStartTime) / timeResolution;
    }

    /**
     * Both bounds are inclusive. NEVER contains nothing, since its start lies after its end.
     */
    public boolean contains(long time) {
        return relativeStartTime <= time && time <= relativeEndTime;
    }

    public boolean contains(RelativePeriod otherPeriod) {
        return relativeStartTime <= otherPeriod.relativeStartTime && otherPeriod.relativeEndTime <= relativeEndTime;
    }

    public RelativePeriod[] split(long maxLengthSubPeriod) {
        if (maxLengthSubPeriod <= 0) {
            throw new IllegalArgumentException("maxLengthSubPeriod <= 0");
        }
        if (this == NEVER) {
            return new RelativePeriod[]{NEVER};
        }
        if (relativeStartTime == Long.MIN_VALUE) {
            throw new IllegalStateException("relativeStartTime == Long.MIN_VALUE");
        }
        if (relativeEndTime == Long.MAX_VALUE) {
            throw new IllegalStateException("relativeEndTime == Long.MAX_VALUE");
        }
        // Example: 25h with max 10h gives ceil(2.5) = 3 parts, [s, s+10h], [s+10h, s+20h] and
        // [s+20h, end]. Neighbours share their boundary and the last part takes the remainder. A
        // zero duration returns this.
        int nPeriods = (int) Math.ceil((double) getDuration() / maxLengthSubPeriod);
        RelativePeriod[] subPeriods;
        if (nPeriods < 2) {
            subPeriods = new RelativePeriod[]{this};
        } else {
            subPeriods = new RelativePeriod[nPeriods];
            long start = this.relativeStartTime;
            for (int i = 0; i < nPeriods - 1; i++) {
                long oldStart = start;
                start += maxLengthSubPeriod;
                subPeriods[i] = new RelativePeriod(oldStart, start);
            }
            subPeriods[nPeriods - 1] = new RelativePeriod(start, this.relativeEndTime);
        }
        return subPeriods;
    }

    /**
     * Joins two RelativePeriods or Period.NEVER into a new one, covering the full area, if there is an overlap. Immutable function.
     *
     * @param otherPeriod Period to join with
     * @return Joined Period, or this Period if other is null or Period.NEVER
     */
    public RelativePeriod join(RelativePeriod otherPeriod) {
        if (otherPeriod == null || otherPeriod == NEVER) {
            return this;
        }
        // The result also spans any gap between the two, whether they overlap or not. When this is
        // NEVER, min/max pick the other's bounds, so the other is returned.
        return create(Math.min(relativeStartTime, otherPeriod.relativeStartTime), Math.max(relativeEndTime, otherPeriod.relativeEndTime));
    }

    /**
     * Gets common Period, or null if there is none.
     *
     * @param otherPeriod Period to get common area with.
     * @return Common Period, or null if there is none.
     */
    public RelativePeriod getCommon(RelativePeriod otherPeriod) {
        if (otherPeriod == null) {
            throw new IllegalArgumentException("period == null");
        }
        long commonStart = Math.max(this.relativeStartTime, otherPeriod.relativeStartTime);
        long commonEnd = Math.min(this.relativeEndTime, otherPeriod.relativeEndTime);
        // Bounds are inclusive, so periods that only touch share a zero-length period.
        if (commonStart > commonEnd) {
            return null;
        }
        return create(commonStart, commonEnd);
    }

    /**
     * Returns this when there is no overlap and null when fully covered. A removal strictly inside
     * throws. The kept part keeps the shared boundary instant, e.g. [0,10] minus [5,20] gives
     * [0,5].
     */
    public RelativePeriod remove(RelativePeriod periodToRemove) {
        if (periodToRemove == null) {
            return this;
        }
        if (periodToRemove.relativeStartTime > this.relativeEndTime) {
            return this;
        }
        if (periodToRemove.relativeEndTime < this.relativeStartTime) {
            return this;
        }
        if (periodToRemove.contains(this)) {
            return null;
        }
        if (periodToRemove.relativeStartTime > this.relativeStartTime && periodToRemove.relativeEndTime < this.relativeEndTime) {
            throw new IllegalArgumentException("periodToRemove splits period into two parts");
        }
        if (periodToRemove.relativeStartTime > this.relativeStartTime) {
            return new RelativePeriod(this.relativeStartTime, periodToRemove.relativeStartTime);
        }
        return new RelativePeriod(periodToRemove.relativeEndTime, this.relativeEndTime);
    }

    /**
     * Gets Period that covers all Periods.
     *
     * @param thePeriods Periods to get extend for.
     * @return covering Period, or null if thePeriods is empty, or contains only null or never Periods.
     */
    public static RelativePeriod getExtend(RelativePeriod[] thePeriods) {
        if (thePeriods == null) {
            throw new IllegalArgumentException("thePeriods == null");
        }
        if (thePeriods.length == 0) {
            return null;
        }
        // Seeded with opposite extremes so the first non-null entry always replaces them.
        long maxEndTimeSoFar = Long.MIN_VALUE;
        long minStartTimeSoFar = Long.MAX_VALUE;
        for (RelativePeriod period : thePeriods) {
            if (period != null) {
                if (period.relativeEndTime > maxEndTimeSoFar) { // deals properly with Period.NEVER
                    maxEndTimeSoFar = period.relativeEndTime;
                }
                if (period.relativeStartTime < minStartTimeSoFar) { // deals properly with Period.NEVER
                    minStartTimeSoFar = period.relativeStartTime;
                }
            }
        }
        if ((maxEndTimeSoFar == Long.MIN_VALUE) || (minStartTimeSoFar == Long.MAX_VALUE)) { // then thePeriods contained only null or Period.NEVER entries
            return null;
        }
        return create(minStartTimeSoFar, maxEndTimeSoFar);
    }

    /**
     * Extend this period in such a way that is covers the given time.
     *
     * @param time time.
     * @return extended period (immutable).
     */
    public RelativePeriod extendTo(long time) {
        long newStartTime = time < relativeStartTime ? time : relativeStartTime;
        long newEndTime = time > relativeEndTime ? time : relativeEndTime;
        // A time already inside still yields an equal-valued period.
        return create(newStartTime, newEndTime);
    }

    /**
     * Returns true if the given time equals the start time for this period.
     *
     * @param time time to compare with the start time.
     * @return true if the given time equals the start time for this period.
     */
    public boolean isStartedAt(long time) {
        return relativeStartTime == time;
    }

    /**
     * Returns true if the given time equals the end time for this period.
     *
     * @param time time to compare with the end time.
     * @return true if the given time equals the end time for this period.
     */
    public boolean isEndedAt(long time) {
        return relativeEndTime == time;
    }

    /**
     * Returns true if thisPeriods shares any time with otherPeriod.
     *
     * @param otherPeriod other rv period.
     * @return true if this shares any time with otherPeriod.
     */
    public boolean isAnyTimeCommon(RelativePeriod otherPeriod) {
        // Shared time means the other's end or start lies inside this, or the other strictly
        // encloses this.
        if (this == NEVER) {
            return false;
        }
        if (contains(otherPeriod.relativeEndTime)) {
            return true;
        }
        if (contains(otherPeriod.relativeStartTime)) {
            return true;
        }
        return otherPeriod.relativeStartTime < relativeStartTime && otherPeriod.relativeEndTime > relativeEndTime;
    }

    /**
     * Returns true if this period explicitly defines a begin time.
     *
     * @return true or false.
     */
    public boolean hasStart() {
        return relativeStartTime != Long.MIN_VALUE;
    }

    /**
     * Returns true if this period explicitly defines an end time.
     *
     * @return true of false.
     */
    public boolean hasEnd() {
        return relativeEndTime != Long.MAX_VALUE;
    }

    @Override
    public boolean fastEquals(@Nullable RelativePeriod rv) {
        if (this == rv) {
            return true;
        }
        if (rv == null) {
            return false;
        }
        if (relativeEndTime != rv.relativeEndTime) {
            return false;
        }
        return relativeStartTime == rv.relativeStartTime;
    }

    public boolean equals(long startTime, long endTime) {
        return relativeStartTime == startTime && relativeEndTime == endTime;
    }

    public boolean equals(Period absolutePeriod, long referenceTime) {
        if (absolutePeriod == null) {
            return false;
        }
        if (this == NEVER) {
            return absolutePeriod.equals(Long.MAX_VALUE, Long.MIN_VALUE);
        }
        // Open sides map to open sides and finite sides are shifted by referenceTime.
        long startTime = relativeStartTime == Long.MIN_VALUE ? Long.MIN_VALUE : referenceTime + relativeStartTime;
        long endTime = relativeEndTime == Long.MAX_VALUE ? Long.MAX_VALUE : referenceTime + relativeEndTime;
        return absolutePeriod.equals(startTime, endTime);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        return obj instanceof RelativePeriod && fastEquals((RelativePeriod) obj);
    }

    @Override
    public int hashCode() {
        return (int) (relativeStartTime ^ (relativeStartTime >>> 32)) + 31 * (int) (relativeEndTime ^ (relativeEndTime >>> 32));
    }

    /**
     * Sentinels first, because the public constructor would reject ANY_TIME's MIN..MAX and NEVER's
     * reversed bounds. Extremes are kept so open sides stay open.
     */
    public static RelativePeriod toRelativePeriod(Period period, long referenceTime) {
        if (period == Period.NEVER)
            return NEVER;
        if (period == Period.ANY_TIME)
            return ANY_TIME;
        long startTime = period.getStartTime();
        if (startTime != Long.MIN_VALUE && startTime != Long.MAX_VALUE)
            startTime -= referenceTime;
        long endTime = period.getEndTime();
        if (endTime != Long.MIN_VALUE && endTime != Long.MAX_VALUE)
            endTime -= referenceTime;
        return new RelativePeriod(startTime, endTime);
    }

    public Period toPeriod(long referenceTime) {
        return toPeriod(this, referenceTime);
    }

    public static Period toPeriod(RelativePeriod period, long referenceTime) {
        if (period == NEVER)
            return Period.NEVER;
        if (period == ANY_TIME)
            return Period.ANY_TIME;
        return new Period(period.getStartTime(referenceTime), period.getEndTime(referenceTime));
    }

    /**
     * NEVER encodes as null, and getInstance maps null back to NEVER. The format is the unit's
     * char id, then start and end in that unit joined by '_'. Remainders not a whole unit are
     * truncated.
     */
    public String getEncoded() {
        if (this == NEVER)
            return null;
        TimeUnit units = TimeUnit.getLargestUnit(relativeStartTime, relativeEndTime, TimeUnit.MINUTE);
        return Character.toString(units.getCharId()) + (relativeStartTime / units.getMillis()) + '_' + (relativeEndTime / units.getMillis());
    }

    public static RelativePeriod getInstance(String s) {
        if (s == null) {
            return NEVER;
        }
        TimeUnit units = TimeUnit.getByCharId(s.charAt(0));
        int pos = s.indexOf('_');
        // Text without '_' makes substring throw. The parts are longs, as an open side is
        // written as Long.MIN_VALUE or Long.MAX_VALUE in milliseconds; create gives ANY_TIME back
        // as the shared instance.
        long startPart = Long.parseLong(s.substring(1, pos));
        long endPart = Long.parseLong(s.substring(pos + 1));
        return create(startPart * units.getMillis(), endPart * units.getMillis());
    }

    @Override
    public int compareTo(RelativePeriod right) {
        if (relativeStartTime != right.relativeStartTime) {
            return relativeStartTime < right.relativeStartTime ? -1 : 1;
        }
        if (relativeEndTime != right.relativeEndTime) {
            return relativeEndTime < right.relativeEndTime ? -1 : 1;
        }
        return 0;
    }

    /**
     * Unlike the constructor, reversed bounds yield NEVER. The four sentinel values come back as
     * the shared instances, so identity checks hold for results of create.
     */
    public static RelativePeriod create(long startTime, long endTime) {
        if (startTime > endTime) {
            return NEVER;
        }
        if (startTime == Long.MIN_VALUE && endTime == Long.MAX_VALUE) {
            return ANY_TIME;
        }
        if (startTime == 0L && endTime == 0L) {
            return ZERO_TO_ZERO;
        }
        if (startTime == Long.MIN_VALUE && endTime == 0L) {
            return TO_ZERO;
        }
        return new RelativePeriod(startTime, endTime);
    }

    /**
     * Returns a copy of this RelativePeriod, but shifted by given offset
     *
     * @param offset offset
     * @return a RelativePeriod that is offset by given value.
     */
    public RelativePeriod shift(long offset) {
        // Shifting goes through create, so reversed results become NEVER and sentinel values
        // become shared instances.
        return create(MathUtils.inc(relativeStartTime, offset), MathUtils.inc(relativeEndTime, offset));
    }

    @Override
    public long getMemorySize() {
        // Shared sentinels count as zero. isAlreadyCounted stops an instance reached twice from
        // being counted twice.
        if (this == ANY_TIME || this == ZERO_TO_ZERO || this == TO_ZERO || this == NEVER) {
            return 0;
        }
        if (MemorySizeUtils.isAlreadyCounted(this)) {
            return 0L;
        }
        return clasz.getShallowMemorySize();
    }
}
