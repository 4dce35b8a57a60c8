package nl.ixvodex.util.timeseries;

import java.io.IOException;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.FastBufferedOutputStream;

/**
 * A modifier is written by marshall and read back by the Unmarshaller of its
 * TimeSeriesModifierType, so the two formats must match.
 */
public interface TimeSeriesModifier {
	public static final Clasz<TimeSeriesModifier> clasz = Clasz.get(TimeSeriesModifier.class);

	Period getPeriod();

	/**
	 * The period the modifier applies to when it depends on the system time; by default the fixed
	 * period.
	 */
	default Period getPeriod(long systemTime) {
		return getPeriod();
	}

	boolean applyTo(TimeSeriesArray<?> source, Period overrulingPeriod, long startTime);

	void marshall(FastBufferedOutputStream out) throws IOException;

	interface Unmarshaller {
		TimeSeriesModifier unmarshal(TimeSeriesArray.Type type, TimeStep t, FastBufferedInputStream in, Geometry locationGeometry) throws IOException;
	}

	TimeSeriesModifierType getType();

	TimeSeriesModifier applyUnitConversion(float scale, float offset);

	/**
	 * True when the modifier applies at every time of the target, whether or not that time is
	 * valid for the target's time step.
	 */
	default boolean isValidTimeAlwaysIgnored() {
		return false;
	}

}
