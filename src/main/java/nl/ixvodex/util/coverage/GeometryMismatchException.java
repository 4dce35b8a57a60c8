/*
 * Reports that a value list does not fit a geometry, keeping both for callers to inspect; the
 * message is built from them on each getMessage call rather than passed to the superclass.
 */
package nl.ixvodex.util.coverage;

import nl.ixvodex.util.Floats;

public class GeometryMismatchException extends IllegalArgumentException {
    private final Geometry geometry;
    private final Floats values;

    public GeometryMismatchException(Geometry geometry, Floats values) {
        this.geometry = geometry;
        this.values = values;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public Floats getValues() {
        return values;
    }

    @Override public String getMessage() {
        // When the geometry has a mask, the message compares against the mask's size instead of
        // the geometry's.
        if (geometry.getMask() == null)
            return "values.size != geometry.size() (" + values.size() + "!=" + geometry.size() + ")";
        else
            return "values.size() != mask.size() (" + values.size() + "!=" + geometry.getMask().size() + ")";
    }
}
