package nl.ixvodex.util;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * A <code>DoubleRange</code> represents an interval between two values. Values
 * can be compared to a range to determine if they are within an interval, crossings
 * can be determind etc.
 * <p><code>DoubleRange</code>s are immutable (i.e. can not be altered)
 * and therefore thread safe.
 */
@Immutable
public final class DoubleRange implements FastEquals<DoubleRange> {
    public static final Clasz<DoubleRange> clasz = Clasz.get(DoubleRange.class);

    /**
     * A range where all values are contained in.
     */
    public static final DoubleRange ANY_VALUE = new DoubleRange(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);

    /**
     * An empty range.
     */
    public static final DoubleRange EMPTY = new DoubleRange();          // private empty constructor

    /**
     * Invariant: lowerValue <= upperValue, lowerValue is never +infinity and upperValue is never
     * -infinity. Only EMPTY breaks these rules.
     */
    private final double lowerValue;
    private final double upperValue;
    private final boolean includeLowerValue;
    private final boolean includeUpperValue;
    private final double extent;

    /**
     * EMPTY has inverted infinite bounds with both ends excluded, so contains(double) is false for
     * every value.
     */
    private DoubleRange() {
        this.lowerValue = Double.POSITIVE_INFINITY;
        this.upperValue = Double.NEGATIVE_INFINITY;
        this.includeLowerValue = false;
        this.includeUpperValue = false;
        this.extent = Double.NEGATIVE_INFINITY;
    }

    /**
     * Create <code>DoubleRange</code> between (and including) two values.
     *
     * @param lowerValue the lower value (must not be larger than upperValue)
     * @param upperValue the upper value (must not be smaller than lowerValue)
     */
    @SuppressWarnings("DoubleEquality")
    public DoubleRange(final double lowerValue, final double upperValue) {
        this(lowerValue, upperValue, true, true);
    }

    /**
     * Create <code>DoubleRange</code> between two values.
     *
     * @param lowerValue        the lower value (must not be larger than upperValue)
     * @param upperValue        the upper value (must not be smaller than lowerValue)
     * @param includeLowerValue true if the lowerValue must be included
     * @param includeUpperValue true if the upperValue must be included
     */
    @SuppressWarnings("DoubleEquality")
    public DoubleRange(final double lowerValue,
                      final double upperValue,
                      final boolean includeLowerValue,
                      final boolean includeUpperValue) {
        // NaN bounds pass all three checks because every comparison with NaN is false.
        if (upperValue < lowerValue)
            throw new IllegalArgumentException("upperValue can not be lower than lowerValue: "
                    + lowerValue + ", " + upperValue);
        if (lowerValue == Double.POSITIVE_INFINITY)
            throw new IllegalArgumentException("lowerValue == Double.POSITIVE_INFINITY, upperValue == " + upperValue);
        if (upperValue == Double.NEGATIVE_INFINITY)
            throw new IllegalArgumentException("upperValue == Double.NEGATIVE_INFINITY, lowerValue == " + lowerValue);
        this.lowerValue = lowerValue;
        this.upperValue = upperValue;
        this.includeLowerValue = includeLowerValue;
        this.includeUpperValue = includeUpperValue;
        // An unbounded side gives an infinite extent. Otherwise, e.g., 2 to 5 gives 3.
        if (lowerValue == Double.NEGATIVE_INFINITY || upperValue == Double.POSITIVE_INFINITY)
            this.extent = Double.POSITIVE_INFINITY;
        else
            this.extent = upperValue - lowerValue;
    }

    /**
     * Get the lower bound for this range.
     *
     * @return The lower bound for this range.
     */
    public double getLowerValue() {
        return lowerValue;
    }

    /**
     * Get the upper bound for this range.
     *
     * @return The upper bound for this range.
     */
    public double getUpperValue() {
        return upperValue;
    }

    @Override
    public String toString() {
        // Identity checks: only the shared constants print as words. An equal range built
        // separately prints its bounds.
        if (this == ANY_VALUE) {
            return "any value";
        } else if (this == EMPTY) {
            return "empty";
        } else if (lowerValue == upperValue) {
            return String.valueOf(lowerValue);
        } else {
            final String lowerOperator = includeLowerValue ? "<=" : "<";
            final String upperOperator = includeUpperValue ? "<=" : "<";
            return lowerValue + " " + lowerOperator
                    + " value "
                    + upperOperator + " " + upperValue;
        }
    }

    /**
     * Get the extent of this range, which is the difference between the upper and lower
     * bounds of the range.
     *
     * @return The extent of this range.
     */
    public double getExtent() {
        return extent;
    }

    /**
     * Tells if a value is in this range.
     *
     * @param value the value
     */
    public boolean contains(final double value) {
        // NaN is never contained, since both comparisons fail.
        boolean inRange = includeLowerValue ? value >= lowerValue : value > lowerValue;
        if (!inRange) return false;
        inRange = includeUpperValue ? value <= upperValue : value < upperValue;
        return inRange;
    }

    /**
     * Returns index of first value that is in range. If there is no such value,
     * <code>-1</code> is returned.
     *
     * @param values the values
     * @param offset the offset in the array
     * @param length the length of the array
     * @throws IllegalArgumentException if values is null, offset is negative, length negative
     * or length/offset combination is invalid for given array
     */
    @SuppressWarnings("SimplifiableIfStatement")
    public int indexOfInRange(final double[] values, final int offset, final int length) {
        // Same bound test as contains(double), inlined for the loop.
        Arguments.require.notNullArrayWithValidPosLength(values, offset, length);
        final int stop = offset + length;
        for (int i = offset; i < stop; i++) {
            final double value = values[i];
            boolean inRange = includeLowerValue ? value >= lowerValue : value > lowerValue;
            if (!inRange) continue;
            inRange = includeUpperValue ? value <= upperValue : value < upperValue;
            if (!inRange) continue;
            return i;
        }
        return -1;
    }

    /**
     * Returns index of first value that is out of range. If there is no such value,
     * <code>-1</code> is returned.
     *
     * @param values the values
     * @param offset the offset in the array
     * @param length the length of the array
     * @throws IllegalArgumentException if values is null, offset is negative, length negative
     * or length/offset combination is invalid for given array
     */
    public int indexOfOutOfRange(final double[] values, final int offset, final int length) {
        Arguments.require.notNullArrayWithValidPosLength(values, offset, length);
        final int stop = offset + length;
        for (int i = offset; i < stop; i++) {
            final double value = values[i];
            boolean inRange = includeLowerValue ? value >= lowerValue : value > lowerValue;
            if (!inRange) return i;
            inRange = includeUpperValue ? value <= upperValue : value < upperValue;
            if (!inRange) return i;
        }
        return -1;
    }

    /**
     * Tells if a range is within this range.
     *
     * @param range the range
     */
    public boolean contains(final DoubleRange range) {
        if (range == null) throw new IllegalArgumentException("range == null");
        // The other range's bound values are tested against this range's flags. An equal bound is
        // accepted when this range includes it or the other range excludes it.
        boolean inRange = includeLowerValue || !range.includeLowerValue ? range.lowerValue >= lowerValue : range.lowerValue > lowerValue;
        if (!inRange) return false;
        inRange = includeUpperValue || !range.includeUpperValue ? range.upperValue <= upperValue : range.upperValue < upperValue;
        return inRange;
    }

    /**
     * Create a <code>DoubleRange</code> that forms a join this and another range.
     *
     * @param range the other range
     */
    public DoubleRange join(final DoubleRange range) {
        if (range == null) throw new IllegalArgumentException("range == null");
        // Takes the lower of the two lowers and the higher of the two uppers. On a tie the
        // inclusive end wins. Joining with EMPTY yields a copy of this range.
        final DoubleRange lo = hasLowerValue(range) ? range : this;
        final DoubleRange hi = hasUpperValue(range) ? range : this;
        return new DoubleRange(lo.lowerValue, hi.upperValue, lo.includeLowerValue, hi.includeUpperValue);
    }

    /**
     * Returns the <code>DoubleRange</code> common to this and another range.
     *
     * @param range the other range
     */
    public DoubleRange getCommon(final DoubleRange range) {
        if (range == null) throw new IllegalArgumentException("range == null");
        // Takes the higher lower and the lower upper. Disjoint ranges, e.g. [0,1] and [2,3], or
        // EMPTY give EMPTY.
        final DoubleRange lo = hasLowerValue(range) ? this : range;
        final DoubleRange hi = hasUpperValue(range) ? this : range;
        if (hi.upperValue < lo.lowerValue) return EMPTY;
        return new DoubleRange(lo.lowerValue, hi.upperValue, lo.includeLowerValue, hi.includeUpperValue);
    }

    /**
     * Tells if the lower and upper bounds of this range are equal to the given bounds.
     *
     * @param lower lower value
     * @param upper upper value
     * @return If the range matches these bounds with inclusive edges
     */
    @SuppressWarnings("DoubleEquality")
    public boolean equals(final double lower, final double upper) {
        // True only when both ends of this range are inclusive.
        return lowerValue == lower && upperValue == upper && includeLowerValue && includeUpperValue;
    }

    /**
     * Compares this object with another.
     *
     * @param object the object
     */
    @Override
    public boolean equals(final @Nullable Object object) {
        return object instanceof DoubleRange && fastEquals((DoubleRange) object);
    }

    @Override
    public boolean fastEquals(final @Nullable DoubleRange other) {
        if (this == other) return true;
        if (other == null) return false;
        // The cached extent hash is a cheap early reject before comparing fields.
        if (this.hashCode() != other.hashCode()) return false;
        if (this.lowerValue != other.lowerValue) return false;
        if (this.upperValue != other.upperValue) return false;
        if (this.includeLowerValue != other.includeLowerValue) return false;
        return this.includeUpperValue == other.includeUpperValue;
    }

    /**
     * Do not call this function directly. It is used when DoubleRange becomes part of a Map or Set.
     * <p>To compare two DoubleRange instances, use {@link #fastEquals(DoubleRange)}.
     */
    @Override
    public int hashCode() {
        // Based on extent only, so [0,1] and [5,6] share a hash.
        return Double.hashCode(extent);
    }

    /**
     * True when range starts strictly lower, or at the same value but inclusive where this range
     * is exclusive. A NaN lower in range never counts as lower.
     */
    public boolean hasLowerValue(final DoubleRange range) {
        return lowerValue == range.lowerValue ?
                range.includeLowerValue && !includeLowerValue :
                !Double.isNaN(range.lowerValue) && range.lowerValue < lowerValue;
    }

    /**
     * Mirror of hasLowerValue for the upper end; a NaN on either side never counts as higher.
     */
    public boolean hasUpperValue(final DoubleRange range) {
        return upperValue == range.upperValue ?
                range.includeUpperValue && !includeUpperValue :
                !Double.isNaN(range.upperValue) && !Double.isNaN(upperValue) && range.upperValue > upperValue;
    }

    public FloatRange toFloatRange() {
        if (this == ANY_VALUE) return FloatRange.ANY_VALUE;
        if (this == EMPTY) return FloatRange.EMPTY;
        // Bounds are narrowed to float, which may round them.
        return new FloatRange(
                (float)lowerValue,
                (float)upperValue,
                includeLowerValue,
                includeUpperValue
        );
    }
}
