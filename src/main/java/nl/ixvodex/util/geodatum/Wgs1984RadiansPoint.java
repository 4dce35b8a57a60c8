/*
 * Keeps WGS 1984 positions as radians, x for longitude and y for latitude, and converts them to
 * degrees and back. Each direction first wraps the longitude and writes the wrapped value back
 * into x or into longitude.
 */
package nl.ixvodex.util.geodatum;

public final class Wgs1984RadiansPoint extends EditableGeoPoint {

    Wgs1984RadiansPoint() {}

    protected void calculateLatLong() {
        x = normalizeLongRadians(x);
        latitude = Math.toDegrees(y);
        longitude = Math.toDegrees(x);
    }

    protected void calculateXY() {
        longitude = normalizeLongDegrees(longitude);
        y = Math.toRadians(latitude);
        x = Math.toRadians(longitude);
    }

    public GeoDatum getGeoDatum() {return GeoDatum.WGS_1984_RADIANS;}

    private static double normalizeLongDegrees(double longitude) {
        if (-180.0 <= longitude && longitude <= 180.0) return longitude;

        // Example: 190 gives 190 % 360 = 190, which is over 180 and becomes -170.
        double pi = longitude % 360.0;
        if (pi > 180.0) pi -= 360.0;
        if (pi < -180.0) pi += 360.0;
        return pi;
    }

    private static double normalizeLongRadians(double x) {
        if (-Math.PI <= x && x <= Math.PI) return x;
        // Values beyond four pi become NaN, and that NaN then becomes the longitude.
        if (x < -4 * Math.PI) return Double.NaN;
        if (x > 4 * Math.PI) return Double.NaN;
        double pi = x % (2 * Math.PI);
        if (pi > Math.PI) pi -= 2 * Math.PI;
        if (pi < -Math.PI) pi += 2 * Math.PI;
        return pi;
    }
}
