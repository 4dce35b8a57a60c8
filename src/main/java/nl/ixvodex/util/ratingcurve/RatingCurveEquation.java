/*
 * Declares no methods and only exposes a clasz constant obtained for this interface.
 */
package nl.ixvodex.util.ratingcurve;

import nl.ixvodex.util.Clasz;

public interface RatingCurveEquation {
	//@formatter:off

   Clasz<RatingCurveEquation> clasz = Clasz.get(RatingCurveEquation.class);

	//@formatter:on
}
