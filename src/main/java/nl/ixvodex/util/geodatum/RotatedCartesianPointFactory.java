/*
 * Supplier that builds a new RotatedCartesianPoint on each get, always from the datum, unrotated
 * datum, pivot and angle given to the constructor. Each point gets its own inner unrotated point,
 * so points from one factory share no conversion state.
 */
package nl.ixvodex.util.geodatum;

import nl.ixvodex.util.function.Supplier;

public final class RotatedCartesianPointFactory implements Supplier<EditableGeoPoint, Error> {

    private final GeoDatum type;
    private final GeoDatum unrotatedGeoDatum;
    private final GeoPoint rotationPoint;
    private final double counterClockwiseAngle;

    RotatedCartesianPointFactory(
        final GeoDatum type,
        final GeoDatum unrotatedGeoDatum,
        final GeoPoint rotationPoint,
        final double counterClockwiseAngle) {

        this.type = type;
        this.unrotatedGeoDatum = unrotatedGeoDatum;
        this.rotationPoint = rotationPoint;
        this.counterClockwiseAngle = counterClockwiseAngle;
    }

    public GeoDatum getUnrotatedGeoDatum() {return unrotatedGeoDatum;}

    public EditableGeoPoint get() {
        return new RotatedCartesianPoint(
            type,
            unrotatedGeoDatum,
            rotationPoint,
            counterClockwiseAngle
        );
    }
}
