/*
 * Computes one overall minimum and maximum across a slice of ScalarMap entries, taken from either
 * one domain axis, the sigma references or the values. Each method skips null maps, and the sigma
 * method also skips maps without a sigma reference. An empty slice returns FloatRange.EMPTY, and
 * so does a slice in which every entry was skipped.
 */
package nl.ixvodex.util.scalars;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.FloatRange;
import nl.ixvodex.util.Floats;

public final class ScalarMapUtils {
	//@formatter:off

	private ScalarMapUtils() {}

	/*
	*   Static
	***********************************************************************************************/

	public static FloatRange getDomainAxisRange(int ix, ScalarMap[] scalarMaps, int pos, int len) {
		Arguments.require.notNullArrayWithValidPosLength(scalarMaps, pos, len);
		// An empty slice needs no scan.
		if (len == 0) return FloatRange.EMPTY;
		// The infinite starting bounds make any real minimum or maximum replace them on the first
		// map read.
		float floorY = Float.POSITIVE_INFINITY;
		float ceilingY = Float.NEGATIVE_INFINITY;
		for (int i = pos, limit = pos + len; i < limit; i++) {
			ScalarMap scalarMap = scalarMaps[i];
			if (scalarMap == null) continue;
			// ix must be a valid axis index for every non-null map.
			Floats domainAxis = scalarMap.getDomainAxis(ix);
			float axisFloor = domainAxis.getMinValue();
			float axisCeiling = domainAxis.getMaxValue();
			if (axisFloor < floorY) floorY = axisFloor;
			if (axisCeiling > ceilingY) ceilingY = axisCeiling;
		}
		// The floor is still positive infinity only when no map contributed.
		if (floorY == Float.POSITIVE_INFINITY) return FloatRange.EMPTY;
		return new FloatRange(floorY, ceilingY);
	}

	public static FloatRange getSigmaReferenceRange(ScalarMap[] scalarMaps, int pos, int len) {
		Arguments.require.notNullArrayWithValidPosLength(scalarMaps, pos, len);
		if (len == 0) return FloatRange.EMPTY;
		float floorY = Float.POSITIVE_INFINITY;
		float ceilingY = Float.NEGATIVE_INFINITY;
		for (int i = pos, limit = pos + len; i < limit; i++) {
			ScalarMap scalarMap = scalarMaps[i];
			if (scalarMap == null)
				continue;
			Floats sigmaReference = scalarMap.getSigmaReference();
			// A map without a sigma reference contributes nothing to the range.
			if (sigmaReference == null)
				continue;
			float axisFloor = sigmaReference.getMinValue();
			float axisCeiling = sigmaReference.getMaxValue();
			if (axisFloor < floorY)
				floorY = axisFloor;
			if (axisCeiling > ceilingY)
				ceilingY = axisCeiling;
		}
		if (floorY == Float.POSITIVE_INFINITY)
			return FloatRange.EMPTY;

		// Example: sigma references spanning 1 to 4 and 2 to 6 give the range 1 to 6.
		return new FloatRange(floorY, ceilingY);
	}

	public static FloatRange getValueRange(ScalarMap[] scalarMaps, int pos, int len) {
		Arguments.require.notNullArrayWithValidPosLength(scalarMaps, pos, len);
		if (len == 0) return FloatRange.EMPTY;
		float floorY = Float.POSITIVE_INFINITY;
		float ceilingY = Float.NEGATIVE_INFINITY;
		for (int i = pos, limit = pos + len; i < limit; i++) {
			ScalarMap scalarMap = scalarMaps[i];
			if (scalarMap == null) continue;
			// Each map's range comes from the minimum and maximum over its whole flat value grid.
			Floats values = scalarMap.getValues();
			float axisFloor = values.getMinValue();
			float axisCeiling = values.getMaxValue();
			if (axisFloor < floorY) floorY = axisFloor;
			if (axisCeiling > ceilingY) ceilingY = axisCeiling;
		}
		if (floorY == Float.POSITIVE_INFINITY) return FloatRange.EMPTY;
		return new FloatRange(floorY, ceilingY);
	}

	//@formatter:on
}
