/*
 * Lists the kinds of time series modifier, pairing each with a display name, a small integer id
 * and the unmarshaller that rebuilds it from a stream. After the constants exist, a static block
 * indexes them by name and by id. get and getByIntId are then plain lookups that return null for
 * anything unknown.
 */
package nl.ixvodex.util.timeseries;

import java.util.HashMap;
import java.util.Map;

public enum TimeSeriesModifierType {
	VALUES("time series", 0, TimeValueTimeSeriesModifier.getUnmarshaller()),
	CONSTANT("constant", 1, ConstantValueTimeSeriesModifier.getUnmarshaller()),
	TRANSFORMATION("transformation", 2, TransformationTimeSeriesModifier.getUnmarshaller()),
	QUALITY("quality", 3, QualityTimeSeriesModifier.getUnmarshaller()),
	RATINGCURVE("ratingcurve", 4, TransformationRatingCurveModifier.getUnmarshaller()),
	RATINGCURVETABLE("ratingcurvetable", 5, TableRatingCurveModifier.getUnmarshaller()),
	SPATIAL_COPY("spatial copy", 6, SpatialCopyModifier.getUnmarshaller()),
	SPATIAL_PROFILE("spatial profile", 7, SpatialProfileModifier.getUnmarshaller()),
	TYPICAL_PROFILE("typical profile", 8, TypicalProfileTimeSeriesModifier.getUnmarshaller());

	/**
	 * Keyed by the display name, not the constant name. get("spatial copy") finds SPATIAL_COPY,
	 * but get("SPATIAL_COPY") returns null.
	 */
	private static final Map<String, TimeSeriesModifierType> MAP = new HashMap<>(8);
	/**
	 * Every intId must be below 9. A larger id would throw in the static block and break class
	 * initialisation, and a repeated id or name silently replaces the earlier entry.
	 */
	private static final TimeSeriesModifierType[] TYPES = new TimeSeriesModifierType[9];

	public static TimeSeriesModifierType get(final String name) {
		return MAP.get(name);
	}

	/**
	 * Ids outside 0..8 give null rather than throwing.
	 */
	public static TimeSeriesModifierType getByIntId(final int intId) {
		if (intId < 0)
			return null;
		if (intId >= TYPES.length)
			return null;
		return TYPES[intId];
	}

	static {
		// Runs after every constant has been constructed, so both lookups are complete before any
		// caller can use them.
		for (final TimeSeriesModifierType type : values()) {
			MAP.put(type.name, type);
			// The id is the array index. For example, RATINGCURVE with id 4 lands in TYPES[4], so
			// getByIntId(4) returns it.
			TYPES[type.intId] = type;
		}
	}

	private final String name;
	private final int intId;
	private final TimeSeriesModifier.Unmarshaller unmarshaller;


	TimeSeriesModifierType(final String name, final int intId, final TimeSeriesModifier.Unmarshaller unmarshaller) {
		this.name = name;
		this.intId = intId;
		this.unmarshaller = unmarshaller;
	}

	public String getName() {
		return name;
	}

	public int getIntId() {
		return intId;
	}

	public TimeSeriesModifier.Unmarshaller getUnmarshaller() {
		return unmarshaller;
	}
}
