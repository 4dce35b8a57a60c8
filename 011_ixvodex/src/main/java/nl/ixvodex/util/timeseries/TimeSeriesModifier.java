package nl.ixvodex.util.timeseries;

import java.io.DataOutput;
import java.io.IOException;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.io.FastDataInputStream;

/**
 * A modifier is written by marshall and read back by the Unmarshaller of its
 * TimeSeriesModifierType, so the two formats must match.
 */
public interface TimeSeriesModifier {
	public static final Clasz<TimeSeriesModifier> clasz = Clasz.get(TimeSeriesModifier.class);

	Period getPeriod();

	boolean applyTo(TimeSeriesArray source, Period overrulingPeriod, long startTime);

	void marshall(DataOutput out) throws IOException;

	interface Unmarshaller {
		TimeSeriesModifier unmarshal(TimeSeriesArray.Type type, TimeStep t, FastDataInputStream in, Geometry locationGeometry) throws IOException;
	}

	TimeSeriesModifierType getType();

	TimeSeriesModifier applyUnitConversion(float scale, float offset);

}
