/*
 * Gives plane coordinates for a datum that is a rotation of another datum's plane about a fixed
 * pivot, and hands the projection itself to one inner editable point of the unrotated datum.
 * calculateLatLong turns x and y back by the angle before passing them to that inner point.
 * calculateXY reads the inner point's x and y and turns them forward, so the two methods are
 * inverses.
 */
package nl.ixvodex.util.geodatum;

public final class RotatedCartesianPoint extends EditableGeoPoint {

    private final GeoDatum type;
    private final double rotationX;
    private final double rotationY;
    private final double rotationRad;
    private final EditableGeoPoint geoPoint;

    RotatedCartesianPoint(
        final GeoDatum type,
        final GeoDatum unrotatedGeoDatum,
        final GeoPoint rotationPoint,
        final double counterClockwiseAngle) {

        this.type = type;
        this.rotationX = rotationPoint.getX();
        this.rotationY = rotationPoint.getY();
        this.rotationRad = Math.toRadians(counterClockwiseAngle);
        this.geoPoint = unrotatedGeoDatum.createEditablePoint();
    }

    protected void calculateLatLong() {
        double dx = x - rotationX;
        double dy = y - rotationY;
        // Subtracting the angle turns clockwise: with a 90 degree angle, an offset of (1, 0) from
        // the pivot becomes (0, -1) before the inner point sees it.
        double ang = Math.atan2(dy, dx) - rotationRad;
        double len = Math.hypot(dx, dy);
        double u = rotationX + len * Math.cos(ang);
        double v = rotationY + len * Math.sin(ang);
        geoPoint.setXYZ(u, v, z);
        latitude = geoPoint.getLatitude();
        longitude = geoPoint.getLongitude();
    }

    protected void calculateXY() {
        geoPoint.setLatLongZ(latitude, longitude, z);
        double dx = geoPoint.getX() - rotationX;
        double dy = geoPoint.getY() - rotationY;
        double ang = Math.atan2(dy, dx) + rotationRad;
        double len = Math.hypot(dx, dy);
        x = rotationX + len * Math.cos(ang);
        y = rotationY + len * Math.sin(ang);
    }

    public GeoDatum getGeoDatum() {return type;}
}
