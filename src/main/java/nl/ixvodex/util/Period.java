package nl.ixvodex.util;

import java.util.Date;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Period between two absolute times in milliseconds (as System.currentTimeMillis). Both bounds are
 * inclusive. Long.MIN_VALUE as start means open at the start and Long.MAX_VALUE as end means open
 * at the end.
 */
@Immutable
public final class Period implements FastComparable<Period>, MemorySizeProvider {

    public static final Clasz<Period> clasz = Clasz.get(Period.class);

    public static final Period[] EMPTY_ARRAY = new Period[0];

    /**
     * Shared sentinels built through the private constructor, which skips the checks. NEVER has its
     * start after its end, so it contains nothing. {@link #create} returns these instances, so they
     * can be recognised by identity.
     */
    public static final Period ANY_TIME = new Period(Long.MIN_VALUE, Long.MAX_VALUE, true);
    public static final Period NEVER = new Period(Long.MAX_VALUE, Long.MIN_VALUE, true);
    public static final Period MAX_VALUE = new Period(Long.MAX_VALUE, Long.MAX_VALUE, true);

    private final long startTime;
    private final long endTime;

    /**
     * Unchecked constructor for the sentinels only. The boolean just gives it a separate signature
     * and must be true.
     */
    private Period(long startTime, long endTime, boolean unused) {
        assert unused;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public Period(long startTime, long endTime) {
        if (endTime < startTime) {
            throw new IllegalArgumentException("endTime can not be before startTime " + DateUtils.toString(startTime) + ' ' + DateUtils.toString(endTime));
        }
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public Period(Date startDate, Date endDate) {
        this(startDate.getTime(), endDate.getTime());
    }

    /**
     * Unlike the constructor, reversed bounds yield NEVER. The sentinel values come back as the
     * shared instances, so identity checks hold for results of create.
     */
    public static Period create(long startTime, long endTime) {
        if (startTime > endTime) return NEVER;
        if (startTime == Long.MIN_VALUE && endTime == Long.MAX_VALUE) return ANY_TIME;
        if (startTime == Long.MAX_VALUE) return MAX_VALUE;
        return new Period(startTime, endTime);
    }

    /**
     * Period of one time.
     */
    public static Period create(long time) {
        return create(time, time);
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public Date getStartDate() {
        return new Date(startTime);
    }

    public Date getEndDate() {
        return new Date(endTime);
    }

    /**
     * Returns endTime - startTime. NEVER gives Long.MIN_VALUE and a period with an open side gives
     * Long.MAX_VALUE.
     */
    public long getDuration() {
        if (this == NEVER) return Long.MIN_VALUE;
        if (startTime == Long.MIN_VALUE || endTime == Long.MAX_VALUE) return Long.MAX_VALUE;
        return endTime - startTime;
    }

    /**
     * Returns true if this period explicitly defines a begin time.
     */
    public boolean hasStart() {
        return startTime != Long.MIN_VALUE;
    }

    /**
     * Returns true if this period explicitly defines an end time.
     */
    public boolean hasEnd() {
        return endTime != Long.MAX_VALUE;
    }

    /**
     * Both bounds are inclusive. NEVER contains nothing, since its start lies after its end.
     */
    public boolean contains(long time) {
        return startTime <= time && time <= endTime;
    }

    public boolean contains(Date date) {
        return contains(date.getTime());
    }

    /**
     * True when the other period lies completely within this one. NEVER is contained by nothing.
     */
    public boolean contains(Period otherPeriod) {
        if (otherPeriod == NEVER) return false;
        return startTime <= otherPeriod.startTime && otherPeriod.endTime <= endTime;
    }

    /**
     * Returns true if this period shares any time with [startTime, endTime]. Periods that only
     * touch share their boundary time.
     */
    public boolean isAnyTimeCommon(long startTime, long endTime) {
        if (startTime > endTime) return false;
        return Math.max(this.startTime, startTime) <= Math.min(this.endTime, endTime);
    }

    public boolean isAnyTimeCommon(Period otherPeriod) {
        return isAnyTimeCommon(otherPeriod.startTime, otherPeriod.endTime);
    }

    /**
     * Same as {@link #isAnyTimeCommon(Period)}.
     */
    public boolean isOverlap(Period otherPeriod) {
        return isAnyTimeCommon(otherPeriod);
    }

    /**
     * The time both periods have in common, NEVER when there is none. Bounds are inclusive, so
     * periods that only touch share a zero-length period.
     */
    public Period getCommon(Period otherPeriod) {
        if (otherPeriod == null) throw new IllegalArgumentException("period == null");
        if (this == ANY_TIME) return otherPeriod;
        if (otherPeriod == ANY_TIME) return this;
        long commonStart = Math.max(startTime, otherPeriod.startTime);
        long commonEnd = Math.min(endTime, otherPeriod.endTime);
        if (commonStart == startTime && commonEnd == endTime) return this;
        if (commonStart == otherPeriod.startTime && commonEnd == otherPeriod.endTime) return otherPeriod;
        return create(commonStart, commonEnd);
    }

    /**
     * The period moved the given time forward. Open sides stay open and NEVER stays NEVER.
     */
    public Period delay(long millis) {
        if (millis == 0 || this == NEVER || this == ANY_TIME) return this;
        long newStartTime = startTime == Long.MIN_VALUE ? Long.MIN_VALUE : MathUtils.inc(startTime, millis);
        long newEndTime = endTime == Long.MAX_VALUE ? Long.MAX_VALUE : MathUtils.inc(endTime, millis);
        return create(newStartTime, newEndTime);
    }

    /**
     * The period moved the given time back, see {@link #delay(long)}.
     */
    public Period shiftToPast(long millis) {
        return delay(-millis);
    }

    @Override
    public boolean fastEquals(@Nullable Period period) {
        if (this == period) return true;
        if (period == null) return false;
        return startTime == period.startTime && endTime == period.endTime;
    }

    public boolean equals(long startTime, long endTime) {
        return this.startTime == startTime && this.endTime == endTime;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        return obj instanceof Period && fastEquals((Period) obj);
    }

    @Override
    public int hashCode() {
        return (int) (startTime ^ (startTime >>> 32)) + 31 * (int) (endTime ^ (endTime >>> 32));
    }

    @Override
    public int compareTo(Period right) {
        if (startTime != right.startTime) return startTime < right.startTime ? -1 : 1;
        if (endTime != right.endTime) return endTime < right.endTime ? -1 : 1;
        return 0;
    }

    @Override
    public long getMemorySize() {
        // Shared sentinels count as zero. isAlreadyCounted stops an instance reached twice from
        // being counted twice.
        if (this == ANY_TIME || this == NEVER || this == MAX_VALUE) return 0;
        if (MemorySizeUtils.isAlreadyCounted(this)) return 0L;
        return clasz.getShallowMemorySize();
    }

    @Override
    public String toString() {
        if (this == NEVER) return "never";
        if (this == ANY_TIME) return "any time";
        String start = startTime == Long.MIN_VALUE ? "..." : DateUtils.toString(startTime);
        String end = endTime == Long.MAX_VALUE ? "..." : DateUtils.toString(endTime);
        if (startTime == endTime) return start;
        return start + " to " + end;
    }
}
