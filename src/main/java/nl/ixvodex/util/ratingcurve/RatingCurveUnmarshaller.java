/*
 * Contract for reading one RatingCurve from a buffered input stream, with read failures reported
 * as IOException.
 */
package nl.ixvodex.util.ratingcurve;

import java.io.IOException;

import nl.ixvodex.util.io.FastBufferedInputStream;

public interface RatingCurveUnmarshaller {
	//@formatter:off

	RatingCurve unmarshal(FastBufferedInputStream is) throws IOException;

	//@formatter:on
}
