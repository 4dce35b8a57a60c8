/*
 * An immutable closed interval of ints, built through the create factories, with shared constants
 * for the open-ended, empty and common single-value ranges. Integer.MIN_VALUE as min and
 * Integer.MAX_VALUE as max mean the side is unbounded, so size, shift, hasMin, hasMax and toString
 * treat those bounds as open. The empty range NONE stores min greater than max, so the plain
 * comparisons in contains and getCommon give empty results for it without a special case. Several
 * methods test NONE, ANY and ZERO_TO_ZERO by identity, so those instances must be reused, not
 * rebuilt.
 */
package nl.ixvodex.util;

import java.util.Set;

import javax.annotation.Nullable;

import nl.ixvodex.util.function.IntConsumer;

/**
 * IntRange equals is always exact.
 *
 */
public final class IntRange implements FastComparable<IntRange>, None {

	public static final Clasz<IntRange> clasz = Clasz.get(IntRange.class);

	/** A very large range representing any value allowed by the compared type. */
	public static final IntRange ANY = new IntRange(Integer.MIN_VALUE, Integer.MAX_VALUE);
	/**
	 * Built by the no-argument constructor with min = Integer.MAX_VALUE and max =
	 * Integer.MIN_VALUE. No other instance can have these bounds, because the two-argument
	 * constructor rejects them.
	 */
	public static final IntRange NONE = new IntRange();
	public static final IntRange ZERO_TO_ZERO = new IntRange(0, 0);
	public static final IntRange ONE_TO_ONE = new IntRange(1, 1);

	/**
	 * Inclusive lower bound. Integer.MIN_VALUE means there is no lower limit.
	 */
	private final int min;
	/**
	 * Inclusive upper bound. Integer.MAX_VALUE means there is no upper limit.
	 */
	private final int max;

	/** Max and min are swapped. */
	@NoneConstructor(ReferencesOtherNones.NO)
	private IntRange() {
		// These bounds make min <= value <= max false for every value, so contains(int) and
		// indexOf treat NONE as empty.
		this.min = Integer.MAX_VALUE;
		this.max = Integer.MIN_VALUE;
	}

	/**
	 * Rejects reversed bounds. It also rejects a range that starts at Integer.MAX_VALUE or ends at
	 * Integer.MIN_VALUE, so [MAX_VALUE, MAX_VALUE] cannot be built.
	 */
	private IntRange(final int min, final int max) {
		if (max < min) throw new IllegalArgumentException("min < max " + max + "  < " + min);
		if (min == Integer.MAX_VALUE) throw new IllegalArgumentException("min == Integer.MAX_VALUE, min == " + max );
		if (max == Integer.MIN_VALUE) throw new IllegalArgumentException("max == Integer.MIN_VALUE, min == " + min);

		this.min = min;
		this.max = max;
	}

	public int getMinInt() {
		return min;
	}

	public int getMaxInt() {
		return max;
	}

	// ToString utils

	@Override
	public String toString() {
		// These identity checks only match the shared constants. An equal range built by the
		// constructor falls through to the general formats below.
		if (this == ANY) return "any";
		if (this == NONE) return "none";
		if (this == ZERO_TO_ZERO) return "0";
		// A single value prints alone, so [5,5] gives "5". An open side prints as "to max" or
		// "from min".
		if (min == max) return TextUtils.toString(min);
		if (min == Integer.MIN_VALUE) return "to " + max;
		if (max == Integer.MAX_VALUE) return "from " + TextUtils.toString(min);
		return min + " to " + TextUtils.toString(max);
	}

	/**
	 * Counts the values in the range, so 3..7 gives 5. An unbounded side gives Integer.MAX_VALUE.
	 */
	public int size() {
		if (this == NONE) return 0;
		if (min == Integer.MIN_VALUE) return Integer.MAX_VALUE;
		if (max == Integer.MAX_VALUE) return Integer.MAX_VALUE;
		final int i = max - min;
		// A very wide finite range, such as -2e9..2e9, overflows max - min to a negative number
		// and is also reported as Integer.MAX_VALUE.
		if (i < 0) return Integer.MAX_VALUE;
		return i + 1;
	}

	public boolean containsSingleValue() {
		return min == max;
	}

	public boolean contains(int value) {
		return min <= value && value <= max;
	}

	/** Returns the index of a value within this range or -1 if the value is outside the range. */
	public int indexOf(int value) {
		// Returns the offset from min, so in 10..20 the value 13 gives 3. For NONE this always
		// returns -1.
		if (value < min) return -1;
		if (value > max) return -1;
		return value - min;
    }

	/**
	 * NONE is contained in no range. Passing null throws instead of returning false.
	 */
	public boolean contains(IntRange range) {
		if (range == null) throw new IllegalArgumentException(" range == null");
		if (range == NONE) return false;
		return min <= range.min && range.max <= max;
	}

	public boolean contains(int min, int max) {
		return this.min <= min && max <= this.max;
	}

	public boolean intersects(int min, int max) {
		return this.min <= max && min <= this.max;
	}

	public boolean intersects(IntRange range) {
		return intersects(range.min, range.max);
	}

	/**
	 * Returns the smallest range that covers both. It reuses an existing instance when one already
	 * covers the other, and it goes through create so the canonical constants come back where they
	 * apply.
	 */
	public IntRange join(IntRange range) {
		if (range == null) throw new IllegalArgumentException("range == null");
		if (range == NONE) return this;
		if (this == NONE) return range;
		final int min = Math.min(this.min, range.min);
		final int max = Math.max(this.max, range.max);
		if (this.min == min && this.max == max) return this;
		if (range.min == min && range.max == max) return range;
		return create(min, max);
	}


	/** Returns the common range, or NONE when the ranges do not overlap. */
	public IntRange getCommon(IntRange range) {
		if (range == null) throw new IllegalArgumentException("range == null");
		if (range == NONE) return NONE;
		if (range == ANY) return this;
		// The intersection keeps the larger min and the smaller max, so [0,10] with [5,20] gives
		// [5,10]. For NONE as this, min becomes MAX_VALUE and max becomes MIN_VALUE, which yields
		// NONE.
		final int min = Math.max(this.min, range.min);
		final int max = Math.min(this.max, range.max);
		if (min > max) return NONE;
		if (this.min == min && this.max == max) return this;
		return new IntRange(min, max);
	}

	/** Returns the common range, or NONE when the ranges do not overlap. Min and max cannot be max and min (swapped). */
	public IntRange getCommon(final int min, final int max) {
		if (min == Integer.MAX_VALUE) throw new IllegalArgumentException("min == Integer.MAX_VALUE");
		if (max == Integer.MIN_VALUE) throw new IllegalArgumentException("max == Integer.MIN_VALUE");
		if(min  > max) throw new IllegalArgumentException("min > max");
		// Same clipping as getCommon(IntRange), but the bounds are checked first so that they
		// could themselves form a valid range.
		final int minC = Math.max(this.min, min);
		final int maxC = Math.min(this.max, max);
		if (minC > maxC) return NONE;
		if (this.min == minC && this.max == maxC) return this;
		return new IntRange(minC, maxC);
	}

	/**
	 * Widens the range just enough to include t. On NONE the result is [t,t], because any t beats
	 * its swapped bounds.
	 */
	public IntRange extendTo(final int t) {
		final int min = t < this.min ? t : this.min;
		final int max = t > this.max ? t : this.max;
		return new IntRange(min, max);
	}

	public boolean minEquals(final int i) {
		return min == i;
	}

	public boolean maxEquals(final int i) {
		return max == i;
    }

	/**
	 * Unlike intersects, this checks for NONE explicitly, so an empty range never overlaps
	 * anything.
	 */
	public boolean overlaps(IntRange range) {
		if (this == NONE) return false;
		if (range == NONE) return false;
		if (this == ANY) return true;
		return min <= range.max && range.min <= max;
	}

	public boolean overlaps(int min, int max) {
		if (this == NONE) return false;
		if (this == ANY) return true;
		return this.min <= max && min <= this.max;
	}

	/**
	 * Compares the raw bounds, so NONE equals (Integer.MAX_VALUE, Integer.MIN_VALUE).
	 */
	public boolean equals(int min, int max) {
		if (this.max != max) return false;
		if (this.min != min) return false;
		return true;
	}

	/**
	 * Equality is exact on both bounds, and it agrees with hashCode and compareTo.
	 */
	@Override
	public boolean fastEquals(@Nullable IntRange range) {
		if(this == range) return true;
		if (range == null) return false;
		if (min != range.min) return false;
		if (max != range.max) return false;
		return true;
	}

	@Override
	public boolean equals(@Nullable final Object obj) {
		return obj instanceof IntRange && fastEquals((IntRange) obj);
	}

	/**
	 * Mixes both bounds, consistent with fastEquals.
	 */
	@Override
	public int hashCode() {
		return min + 31 * max;
	}

	/**
	 * Moves both bounds by shift while keeping an open side open, so [MIN_VALUE, 10] shifted by 5
	 * becomes [MIN_VALUE, 15].
	 */
	public IntRange shift(int shift) {
		if (shift == 0) return this;
		if (this == ANY) return ANY;
		if (this == NONE) return NONE;
		final int min = this.min == Integer.MIN_VALUE ? Integer.MIN_VALUE : this.min + shift;
		final int max = this.max == Integer.MAX_VALUE ? Integer.MAX_VALUE : this.max + shift;
		return new IntRange(min, max);
	}




	/**
	 * Reports whether there is a finite lower bound. NONE has neither bound.
	 */
	public boolean hasMin() {
		if (this == NONE) return false;
		return min != Integer.MIN_VALUE;
	}

	public boolean hasMax() {
		if (this == NONE) return false;
		return max != Integer.MAX_VALUE;
	}

	/**
	 * Orders by min, then by max. Because no other range can have min equal to Integer.MAX_VALUE,
	 * NONE sorts after every other range.
	 */
	@Override
	public int compareTo(IntRange o) {
		if (o == null) throw new IllegalArgumentException("o == null");
		if (min < o.min) return -1;
		if (min > o.min) return 1;
		if (max < o.max) return -1;
		if (max > o.max) return 1;
		return 0;
	}

	/**
	 * Reversed bounds give NONE instead of throwing. The full span and 0..0 return the shared
	 * constants, which the identity checks elsewhere rely on.
	 */
	public static IntRange create(int min, int max) {
		if (min > max) return NONE;
		if (min == Integer.MIN_VALUE && max == Integer.MAX_VALUE) return ANY;
		if (min == 0 && max == 0) return ZERO_TO_ZERO;
		return new IntRange(min, max);
	}

	/**
	 * Always makes a new single-value range, and throws for Integer.MIN_VALUE or
	 * Integer.MAX_VALUE.
	 */
	public static IntRange create(int value) {
		return new IntRange(value, value);
	}

	public static boolean overlaps(final int min1, final int max1, final int min2, final int max2) {
		return min1 <= max2 && min2 <= max1;
	}

	/**
	 * Null-safe equality: two nulls are equal, and one null is not.
	 */
	public static boolean equals(final IntRange range1, final IntRange range2) {
		if (range1 == range2) return true;
		if (range1 == null || range2 == null) return false;
		return range1.fastEquals(range2);
	}

	/**
	 * Returns the input array itself when nothing is to be removed. Otherwise it copies the ranges
	 * that are not in remove, in order.
	 */
	public static IntRange[] remove(IntRange[] ranges, Set<IntRange> remove) {
		if (remove.isEmpty()) return ranges;
		// The result is sized on the assumption that each member of remove appears exactly once in
		// ranges.
		IntRange[] result = new IntRange[ranges.length - remove.size()];
		int j = 0;
		for (int i = 0; i < ranges.length; i += 1) {
			IntRange range = ranges[i];
			if (!remove.contains(range)) {
				result[j++] = range;
			}
		}
		return result;
	}

	/**
	 * Linear scan. An empty array gives false.
	 */
	public static boolean contains(IntRange[] ranges, int value) {
		for (IntRange range : ranges) {
			if (range.contains(value)) return true;
		}
		return false;
	}

	/**
	 * Feeds every value from min up to max to the consumer in ascending order. NONE produces no
	 * calls, since its min is already above its max.
	 */
	public <E extends Throwable> void forEach(final IntConsumer<E> consumer) throws E {
		for (int i = min; i <= max; i += 1) {
			consumer.accept(i);
			// Stopping at max before the increment keeps i from overflowing when max is
			// Integer.MAX_VALUE.
			if (i == max) break;
		}
	}

	/**
	 * Identity test, which works because the only NONE instance is the shared constant.
	 */
	@Override
	public boolean isNone() {
		return this == NONE;
	}
}
