/*
 * Lists the rating curve kinds, each with a display name, a numeric id, and the unmarshaller that
 * rebuilds that kind from a stream. getByIntId maps a stored id back to its kind.
 */
package nl.ixvodex.util.ratingcurve;

import javax.annotation.Nullable;

import nl.ixvodex.util.CompactIntMap;

public enum RatingCurveType {
    // @formatter:off
    TABLE("table",                                 0, TableRatingCurve.getUnmarshaller()),
    /**
     * Creating these constants calls both getUnmarshaller factories when the enum is first
     * initialised.
     */
    STAGE_TO_DISCHARGE_POWER_EQUATION("stageToDischargePowerEquation", 1, PowerEquationRatingCurve.getUnmarshaller());
    // @formatter:on

    private static final CompactIntMap<RatingCurveType> INT_MAP = new CompactIntMap<RatingCurveType>(RatingCurveType.values(), RatingCurveType::getIntId);

    private final String name;
    private final int intId;
    private final RatingCurveUnmarshaller unmarshaller;

    RatingCurveType(final String name, final int intId, RatingCurveUnmarshaller unmarshaller) {
        this.name = name;
        this.intId = intId;
        this.unmarshaller = unmarshaller;
    }

    public RatingCurveUnmarshaller getUnmarshaller() {
        return unmarshaller;
    }

    /**
     * Returns the display name, such as stageToDischargePowerEquation, rather than the constant's
     * name.
     */
    public String toString() {
        return name;
    }

    public int getIntId() {
        return intId;
    }

    public static @Nullable RatingCurveType getByIntId(final int intId) {
        return INT_MAP.get(intId);
    }
}
