/*
 * Names the two interpolation methods and lets each be looked up by its lowercase text name or by
 * a numeric id; both lookups are declared @Nullable for input that matches nothing.
 */
package nl.ixvodex.util.ratingcurve;

import javax.annotation.Nullable;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.CompactIntMap;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.UnmodifiableSet;

public enum RatingCurveInterpolationMethod {

	// @formatter:off
	LINEAR(0, "linear"),
	LOGARITHMIC(1, "logarithmic");
	// @formatter:on

	private static final UnmodifiableSet<RatingCurveInterpolationMethod> SET = new UnmodifiableSet<RatingCurveInterpolationMethod>(values(), input -> input.name.hashCode());
	/**
	 * Keyed by intId, 0 or 1, for getByIntId.
	 */
	private static final CompactIntMap<RatingCurveInterpolationMethod> INT_MAP = new CompactIntMap<RatingCurveInterpolationMethod>(values(), RatingCurveInterpolationMethod::getIntId);

	/**
	 * A null name is rejected, and an unknown name can give null.
	 */
	public static @Nullable RatingCurveInterpolationMethod get(final String name) {
		Arguments.require.notNull(name);
		return SET.get(name.hashCode(), name, RatingCurveInterpolationMethod::nameEquals);
	}

	private boolean nameEquals(final String name) {
		return TextUtils.equals(this.name, name);
	}

	public static @Nullable RatingCurveInterpolationMethod getByIntId(final int intId) {
		return INT_MAP.get(intId);
	}

	private final int intId;
	private final String name;

	RatingCurveInterpolationMethod(final int intId, final String name) {
		this.intId = intId;
		this.name = name;
	}

	public int getIntId() {
		return intId;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

}
