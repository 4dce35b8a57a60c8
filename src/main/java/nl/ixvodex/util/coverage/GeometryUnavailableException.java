/*
 * An IllegalArgumentException with a fixed message, for when no geometry is given.
 */
package nl.ixvodex.util.coverage;

public class GeometryUnavailableException extends IllegalArgumentException {
    public GeometryUnavailableException() {
        super("Geometry should be specified");
    }
}
