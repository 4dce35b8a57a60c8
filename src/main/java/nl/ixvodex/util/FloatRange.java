/*
 * Immutable float interval with an inclusive or exclusive flag on each end, used for membership
 * tests, scans of float arrays for the first value in or out of range, containment, join and
 * intersection. EMPTY is built with NaN bounds, and since every comparison with NaN is false it
 * contains no value; hasLowerValue and hasUpperValue treat NaN as an absent bound so that join and
 * getCommon handle EMPTY. hashCode and fastEquals agree: both compare bound values with ==
 * semantics and then the two inclusion flags.
 */
package nl.ixvodex.util;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

@Immutable
public final class FloatRange implements FastEquals<FloatRange> {

	public static final Clasz<FloatRange> clasz = Clasz.get(FloatRange.class);

	public static final FloatRange ANY_VALUE = new FloatRange(Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY);
	/**
	 * NaN bounds bypass the bounds check in the public constructor.
	 */
	public static final FloatRange EMPTY = new FloatRange();

	private final float lowerValue;
	private final float upperValue;
	private final boolean includeLowerValue;
	private final boolean includeUpperValue;

	private FloatRange() {
		this.lowerValue = Float.NaN;
		this.upperValue = Float.NaN;
		this.includeLowerValue = false;
		this.includeUpperValue = false;
	}

	public FloatRange(final float lowerValue, final float upperValue) {
		this(lowerValue, upperValue, true, true);
	}

	public FloatRange(final float lowerValue, final float upperValue, final boolean includeLowerValue, final boolean includeUpperValue) {
		// Checks lowerValue against upperValue through Arguments.require.min before any field is
		// set.
		Arguments.require.min(lowerValue, upperValue);

		this.lowerValue = lowerValue;
		this.upperValue = upperValue;
		this.includeLowerValue = includeLowerValue;
		this.includeUpperValue = includeUpperValue;
	}

	public float getLowerValue() {
		return lowerValue;
	}

	public float getUpperValue() {
		return upperValue;
	}

	@Override
	public String toString() {
		if (this == ANY_VALUE) return "any value";
		if (this == EMPTY) return "empty";
		// A degenerate range prints as one number whatever its inclusion flags.
		if (lowerValue == upperValue) return String.valueOf(lowerValue);
		final String leq = includeLowerValue ? "<=" : "<";
		final String req = includeUpperValue ? "<=" : "<";
		return lowerValue + " " + leq + " value " + req + " " + upperValue;
	}

	public float getExtent() {
		final float lowerValue = this.lowerValue;
		final float upperValue = this.upperValue;
		// An infinite bound gives positive infinity directly, which also covers [+inf, +inf],
		// where subtracting would give NaN; EMPTY yields NaN.
		if (lowerValue == Float.NEGATIVE_INFINITY || upperValue == Float.POSITIVE_INFINITY) return Float.POSITIVE_INFINITY;
		return upperValue - lowerValue;
	}

	public boolean contains(final float value) {
		if (!(includeLowerValue ? value >= lowerValue : value > lowerValue)) return false;
		return includeUpperValue ? value <= upperValue : value < upperValue;
	}

	/**
	 * Returns the first index in fromIndex..fromIndex+length-1 whose value lies in the range, or
	 * -1; NaN values never match.
	 */
	public int indexOfInRange(final float[] values, final int fromIndex, final int length) {
		Arguments.require.notNullArrayWithValidPosLength(values, fromIndex, length);

		for (int i = fromIndex, size = fromIndex + length; i < size; i++) {
			final float value = values[i];
			if (!(includeLowerValue ? value >= lowerValue : value > lowerValue)) continue;
			if (!(includeUpperValue ? value <= upperValue : value < upperValue)) continue;
			return i;
		}
		return -1;
	}

	/**
	 * Returns the first index whose value fails either bound, or -1; NaN values always count as
	 * out of range.
	 */
	public int indexOfOutOfRange(final float[] values, final int fromIndex, final int length) {
		Arguments.require.notNullArrayWithValidPosLength(values, fromIndex, length);

		for (int i = fromIndex, size = fromIndex + length; i < size; i++) {
			final float value = values[i];
			if (!(includeLowerValue ? value >= lowerValue : value > lowerValue)) return i;
			if (!(includeUpperValue ? value <= upperValue : value < upperValue)) return i;
		}
		return -1;
	}

	public boolean contains(final FloatRange range) {
		Arguments.require.notNull(range);

		// An exclusive bound rejects an equal bound only when the other range includes it, so (1, 3)
		// contains itself but not [1, 3].
		if (!(includeLowerValue || !range.includeLowerValue ? range.lowerValue >= lowerValue : range.lowerValue > lowerValue)) return false;
		return includeUpperValue || !range.includeUpperValue ? range.upperValue <= upperValue : range.upperValue < upperValue;
	}

	/**
	 * The result takes the lower end and the upper end that reach furthest, so it also spans any
	 * gap: [1, 2] joined with [5, 6] gives [1, 6].
	 */
	public FloatRange join(final FloatRange other) {
		Arguments.require.notNull(other);

		if (this == EMPTY) return other;
		if (other == EMPTY) return this;

		final FloatRange lr = hasLowerValue(other) ? other : this;
		final FloatRange ur = hasUpperValue(other) ? other : this;
		return new FloatRange(lr.lowerValue, ur.upperValue, lr.includeLowerValue, ur.includeUpperValue);
	}

	public FloatRange getCommon(final FloatRange other) {
		Arguments.require.notNull(other);

		// Chooses the tighter bounds: for [1, 5] and [3, 8], lr is the other range (lower 3) and
		// ur is this (upper 5), giving [3, 5].
		final FloatRange lr = hasLowerValue(other) ? this : other;
		final FloatRange ur = hasUpperValue(other) ? this : other;
		// Disjoint ranges, e.g. [1, 2] and [3, 4], give lower 3 > upper 2; a NaN bound from EMPTY
		// fails this test too, so either case returns EMPTY.
		if (!(lr.lowerValue <= ur.upperValue)) return EMPTY;
		return new FloatRange(lr.lowerValue, ur.upperValue, lr.includeLowerValue, ur.includeUpperValue);
	}

	/**
	 * Matches only a range with both ends inclusive, as the two-argument constructor builds.
	 */
	public boolean equals(final float lowerValue, final float upperValue) {
		if (this.lowerValue != lowerValue) return false;
		if (this.upperValue != upperValue) return false;
		if (!this.includeLowerValue) return false;
		return this.includeUpperValue;
	}

	@Override
	public boolean equals(@Nullable final Object other) {
		return other instanceof FloatRange && fastEquals((FloatRange) other);
	}

	@Override
	public boolean fastEquals(@Nullable final FloatRange other) {
		if (this == other) return true;
		if (other == null) return false;
		// Comparing hash codes first rejects most unequal ranges cheaply.
		if (hashCode() != other.hashCode()) return false;
		if (lowerValue != other.lowerValue) return false;
		if (upperValue != other.upperValue) return false;

		if (includeLowerValue != other.includeLowerValue) return false;
		return includeUpperValue == other.includeUpperValue;
	}

	@Override
	public int hashCode() {
		int hash;

		// 0.0f and -0.0f compare equal with ==, so both hash to 0 to stay consistent with
		// fastEquals.
		hash = lowerValue != 0.0f ? Float.floatToIntBits(lowerValue) : 0;
		hash = 29 * hash + (upperValue != 0.0f ? Float.floatToIntBits(upperValue) : 0);
		hash = 29 * hash + (includeLowerValue ? 1 : 0);
		hash = 29 * hash + (includeUpperValue ? 1 : 0);

		// A zero hash is replaced by 1, so this method never returns 0.
		return hash != 0 ? hash : 1;
	}

	/**
	 * True when other's lower end reaches further down than this one's; on equal values only an
	 * inclusive end beats an exclusive one, and a NaN bound never wins.
	 */
	private boolean hasLowerValue(final FloatRange other) {
		if (Float.isNaN(other.lowerValue)) return false;
		if (Float.isNaN(lowerValue)) return true;
		if (lowerValue == other.lowerValue) return other.includeLowerValue && !includeLowerValue;
		return other.lowerValue < lowerValue;
	}

	private boolean hasUpperValue(final FloatRange other) {
		if (Float.isNaN(other.upperValue)) return false;
		if (Float.isNaN(upperValue)) return true;
		if (upperValue == other.upperValue) return other.includeUpperValue && !includeUpperValue;
		return other.upperValue > upperValue;
	}
}
