/*
 * An immutable closed interval of long values with set-style operations: membership, intersection,
 * union hull, shifting and overlap tests, plus array helpers for filtering and merging sorted
 * ranges. Long.MIN_VALUE as min and Long.MAX_VALUE as max stand for an open end, so the shared ANY
 * constant is unbounded on both sides. The empty range NONE is a single instance with inverted
 * bounds, and most methods check for it by identity before doing arithmetic. Values come from the
 * create factories or from other ranges' operations, which reuse the shared constants and existing
 * instances where the bounds match.
 */
package nl.ixvodex.util;

import java.util.Set;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

@Immutable
public final class LongRange implements FastComparable<LongRange>, None {

    public static final Clasz<LongRange> clasz = Clasz.get(LongRange.class);

    public static final LongRange ANY=new LongRange(Long.MIN_VALUE,Long.MAX_VALUE);
    /**
     * Built with the private no-argument constructor, so it is the only instance whose bounds are
     * inverted, with min above max.
     */
    public static final LongRange NONE = new LongRange();
    public static final LongRange ZERO_TO_ZERO = new LongRange(0L, 0L);
    public static final LongRange ONE_TO_ONE = new LongRange(1, 1);

    private final long min;
    private final long max;

    /**
     * Sets min to Long.MAX_VALUE and max to Long.MIN_VALUE, so contains(long) is false for every
     * value: no long is both at least MAX_VALUE and at most MIN_VALUE.
     */
    @NoneConstructor(ReferencesOtherNones.NO)
    private LongRange() {
        this.min = Long.MAX_VALUE;
        this.max = Long.MIN_VALUE;
    }

    private LongRange(long min, long max) {
        if (max < min)
            throw new IllegalArgumentException("min < max " + max + "  < " + min);
        // Rejecting these sentinel pairings keeps inverted bounds reserved for NONE; a
        // single-value range at Long.MAX_VALUE or Long.MIN_VALUE therefore cannot be built.
        if (min == Long.MAX_VALUE)
            throw new IllegalArgumentException("min == Long.MAX_VALUE, min == " + max);
        if (max == Long.MIN_VALUE)
            throw new IllegalArgumentException("max == Long.MIN_VALUE, min == " + min);

        this.min = min;
        this.max = max;

    }
    
    /**
     * @return minimum value as an {@code long}
     */
    public long getMinInt() {
        return min;
    }
    
    /**
     * @return maximum value as an {@code long}
     */
    public long getMaxInt() {
        return max;
    }

    @Override
    public String toString() {
        // Identity checks come first so the shared constants print as words; equal but separately
        // created ranges fall through to the numeric forms below.
        if (this == ANY)
            return "any";
        
        if (this == NONE)
            return "none";
        
        if (this == ZERO_TO_ZERO)
            return "0";

        if (min == max)
            return TextUtils.toString(min);
         
        if (min == Long.MIN_VALUE)
            return "to " + max;
        
        if (max == Long.MAX_VALUE)
            return "from " + TextUtils.toString(min);

        return min + " to " + TextUtils.toString(max);
    }

    /**
     * Counts the values in the range, capped at Long.MAX_VALUE for open-ended ranges; for example
     * [-2, 3] gives 3 - (-2) + 1 = 6.
     */
    public long size() {
        if (this == NONE) {
            return 0;
        } else if (min == Long.MIN_VALUE) {
            return Long.MAX_VALUE;
        } else if (max == Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        } else {
            long size = (max - min);
            // A difference too wide for a long wraps to a negative number, which is reported as
            // Long.MAX_VALUE.
            return size < 0 ? Long.MAX_VALUE : size + 1;
        }
    }

    public boolean containsSingleValue() {
        return min == max;
    }
    
    public boolean contains(long value) {
        return min <= value && value <= max;
    }

    public boolean contains(LongRange value) {
        if (value == null)
            throw new IllegalArgumentException(" range == null");

        if (value == NONE)
            return false;

        return min <= value.min && value.max <= max;
    }

    public boolean contains(long min, long max) {
        return this.min <= min && max <= this.max;
    }

    /**
     * Returns the smallest range covering both operands, gaps included: [1, 3] joined with [5, 7]
     * gives [1, 7]. When one operand already spans the result it is returned unchanged, so no new
     * object is made.
     */
    public LongRange join(LongRange range) {
        if (range == null)
            throw new IllegalArgumentException("range == null");

        if (range == NONE)
            return this;

        if (this == NONE)
            return range;

        long newMin = Math.min(min, range.min);
        long newMax = Math.max(max, range.max);

        if (min == newMin && max == newMax)
            return this;
        if (range.min == newMin && range.max == newMax)
            return range;

        // Going through create lets a hull spanning the whole long domain come back as the ANY
        // constant.
        return create(newMin, newMax);
    }

    /**
     * Intersection; if this is NONE its inverted bounds make newMin exceed newMax, so the result
     * is NONE without a separate check.
     */
    public LongRange getCommon(LongRange range) {
        if (range == null)
            throw new IllegalArgumentException("range == null");

        if (range == NONE)
            return NONE;

        if (range == ANY)
            return this;

        long newMin = Math.max(min, range.min);
        long newMax = Math.min(max, range.max);

        if (newMin > newMax)
            return NONE;

        if (min == newMin && max == newMax)
            return this;
        else
            return new LongRange(newMin, newMax);
    }

    /**
     * Same intersection as the range form, but the bounds are validated the way the constructor
     * validates them.
     */
    public LongRange getCommon(long min, long max) {
        if (min == Long.MAX_VALUE)
            throw new IllegalArgumentException("min == Long.MAX_VALUE");

        if (max == Long.MIN_VALUE)
            throw new IllegalArgumentException("max == Long.MIN_VALUE");

        if (min > max)
            throw new IllegalArgumentException("min > max");

        long newMin = Math.max(this.min, min);
        long newMax = Math.min(this.max, max);

        if (newMin > newMax)
            return NONE;

        if (this.min == newMin && this.max == newMax)
            return this;
        else
            return new LongRange(newMin, newMax);
    }
    
    /**
     * On NONE the inverted bounds both yield to the value, giving the single-value range [value,
     * value].
     */
    public LongRange extendTo(long value) {
        long min = value < this.min ? value : this.min;
        long max = value > this.max ? value : this.max;
        return new LongRange(min, max);
    }

    public boolean minEquals(long value) {
        return min == value;
    }

    public boolean maxEquals(long value) {
        return max == value;
    }
    
    public boolean overlaps(LongRange range) {
        // ANY and NONE are settled by identity; other ranges use the plain bound comparison.
        return this == NONE ? false :
               this == ANY ? range != NONE :
                             overlaps(min, max, range.min, range.max);
    }

    public boolean overlaps(long min, long max) {
        return this == NONE ? false :
               this == ANY ? true :
                             overlaps(this.min, this.max, min, max);
    }

    public boolean equals(long min, long max) {
        return this.max == max && this.min == min;
    }

    @Override
    public boolean fastEquals(@Nullable LongRange other) {
        if (this == other)
            return true;
        if (other == null)
            return false;
        
        if (min != other.min)
            return false;
        
        return max == other.max;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        return obj instanceof LongRange && fastEquals((LongRange) obj);
    }
    
    @Override
    public int hashCode() {
        // Combines the same two fields that fastEquals compares, so equal ranges hash equally.
        return Long.hashCode(min) + 31 * Long.hashCode(max);
    }

    public LongRange shift(long v) {
        if (v == 0)
            return this;
        if (this == ANY)
            return ANY;
        if (this == NONE)
            return NONE;
        // Open ends are left open; only finite bounds move by v.
        long min = this.min == Long.MIN_VALUE ? Long.MIN_VALUE : this.min + v;
        long max = this.max == Long.MAX_VALUE ? Long.MAX_VALUE : this.max + v;
        return new LongRange(min, max);
    }
    
    // Is there a minimum value
    public boolean hasMin() {
        // The conditional binds last, so this reads as (false || this == NONE) ? false : ..., and
        // NONE reports no minimum.
        return false
                || this == NONE ? false
                                : min != Long.MIN_VALUE;
    }

    // Is there a maximum value
    public boolean hasMax() {
        return false
                || this == NONE ? false
                                : max != Long.MAX_VALUE;
    }

    @Override
    public int compareTo(LongRange o) {
        if (o == null)
            throw new IllegalArgumentException("o == null");
        if (min < o.min)
            return -1;
        if (min > o.min)
            return 1;
        if (max < o.max)
            return -1;
        if (max > o.max)
            return 1;
        return 0;
    }
    
    //static

    public static LongRange create(long min, long max) {
        // Inverted bounds give NONE instead of an exception, and the full domain and zero-to-zero
        // map to their shared constants.
        if (min > max)
            return NONE;
        if (min == Long.MIN_VALUE && max == Long.MAX_VALUE)
            return ANY;
        if (min == 0 && max == 0)
            return ZERO_TO_ZERO;
        return new LongRange(min, max);
    }

    public static LongRange create(long value) {
        // Unlike the two-argument factory, this goes straight to the constructor, so it throws for
        // Long.MIN_VALUE and Long.MAX_VALUE and returns a new instance for 0.
        return new LongRange(value, value);
    }

    public static boolean overlaps(long min, long max, long oMin, long oMax) {
        // Closed intervals overlap when each starts no later than the other ends; [1, 3] and [3,
        // 5] overlap because they share 3.
        return min <= oMax && oMin <= max;
    }

    public static boolean equals(LongRange r1, LongRange r2) {
        return r1 == r2 ? true :
               r1 ==  null ||
               r2 == null ? false :
                            r1.fastEquals(r2);
    }

    public static LongRange[] remove(LongRange[] ranges, Set<LongRange> excluded) {
        if (excluded.isEmpty())
            return ranges;

        // The result length is the input length minus the set size, so each element of the set is
        // expected to occur exactly once in the array.
        LongRange[] result = new LongRange[ranges.length - excluded.size()];
        int index = 0;
        for (int ctr = 0; ctr < ranges.length; ctr++) {
            LongRange range = ranges[ctr];
            if (!excluded.contains(range)) {
                result[index++] = range;
            }
        }
        return result;
    }

    public static boolean contains(LongRange[] ranges, long value) {
        for (LongRange range : ranges) {
            if (range.contains(value))
                return true;
        }
        return false;
    }

    //Joins the given sorted ranges where they overlap or are adjacent
    public static LongRange[] joinOverlapping(LongRange[] ranges) {

        // Works in place: merged ranges are written back over the front of the input array, so the
        // caller's array is changed.
        if (ranges.length <= 1)
            return ranges;
        
        assert ObjectArrayUtils.isSorted(ranges);

        LongRange range = ranges[0];
        
        int outCtr = 0;
        for (int inpCtr = 1; inpCtr < ranges.length; inpCtr++) {
            LongRange next = ranges[inpCtr];
            // A new output slot starts only when the next range neither overlaps nor starts right
            // after the current one; [1, 3], [4, 6], [9, 9] becomes [1, 6], [9, 9] because 3 + 1
            // equals 4.
            if (!next.overlaps(range) && range.max+1 != next.min) {
                ranges[outCtr++] = range;
                range = next;
            } else {
                range = range.join(next);
            }
        }
        
        // do not forget the last one
        ranges[outCtr++] = range;
        
        // Only the first outCtr slots hold merged ranges, and that count is passed with the array
        // to clasz.resizeArray.
        return clasz.resizeArray(ranges, outCtr);
    }

    @Override
    public boolean isNone() {
        return this == NONE;
    }
}
