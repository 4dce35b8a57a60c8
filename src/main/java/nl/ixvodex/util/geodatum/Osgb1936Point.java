/*
 * Converts between geographic latitude/longitude and rounded grid easting/northing for points on
 * the OSGB 1936 datum, using transverse Mercator series expansions on one ellipsoid. The forward
 * and inverse methods read and write the inherited x, y, latitude and longitude fields, each
 * filling one pair from the other. Both methods repeat the same origin, scale and axis constants,
 * so they must be changed together to stay inverses.
 */
package nl.ixvodex.util.geodatum;

public class Osgb1936Point extends EditableGeoPoint {

    private static final double DEG2RAD = Math.PI / 180;
    private static final double RAD2DEG = 180 / Math.PI;

    public Osgb1936Point() {
    }

    public Osgb1936Point(final double x, final double y, final double height) {
        setXYZ(x, y, height);
    }

    /**
     * Projects the inherited latitude and longitude in degrees to x and y. At latitude 49,
     * longitude -2 the offset A is zero and M equals M0, so easting is 400000 and northing is
     * -100000.
     */
    protected void calculateXY() {

        final double k0 = 0.9996012717;
        final double longOrigin = -2;
        final double longOriginRad = longOrigin * DEG2RAD;
        final double latOrigin = 49;
        final double latOriginRad = latOrigin * DEG2RAD;

        final double LatRad = latitude * DEG2RAD;
        final double LongRad = longitude * DEG2RAD;

        final double a = 6377563.396;
        final double b = 6356256.910;
        final double majorAxis = a;
        final double minorAxis = b;
        // Squared first eccentricity, derived from the major axis a and minor axis b.
        final double eccSquared = (majorAxis * majorAxis - minorAxis * minorAxis) / (majorAxis * majorAxis);

        // Meridian arc length from the equator to the origin latitude. Subtracting it from M below
        // measures northing from the origin rather than from the equator.
        final double M0 = a * ((1 - eccSquared / 4 - 3 * eccSquared * eccSquared / 64 - 5 * eccSquared * eccSquared * eccSquared / 256) * latOriginRad -
                               (3 * eccSquared / 8 + 3 * eccSquared * eccSquared / 32 + 45 * eccSquared * eccSquared * eccSquared / 1024) * Math.sin(2 * latOriginRad) +
                               (15 * eccSquared * eccSquared / 256 + 45 * eccSquared * eccSquared * eccSquared / 1024) * Math.sin(4 * latOriginRad) -
                               (35 * eccSquared * eccSquared * eccSquared / 3072) * Math.sin(6 * latOriginRad));

        final double eccPrimeSquared = eccSquared / (1 - eccSquared);
        final double n = a / Math.sqrt(1 - eccSquared * Math.sin(LatRad) * Math.sin(LatRad));
        final double t = Math.tan(LatRad) * Math.tan(LatRad);
        final double c = eccPrimeSquared * Math.cos(LatRad) * Math.cos(LatRad);
        // Longitude offset from the origin meridian, scaled by cos(lat). The series below converge
        // only while this offset stays small.
        final double A = Math.cos(LatRad) * (LongRad - longOriginRad);

        final double M = a * ((1 - eccSquared / 4 - 3 * eccSquared * eccSquared / 64 - 5 * eccSquared * eccSquared * eccSquared / 256) * LatRad -
                              (3 * eccSquared / 8 + 3 * eccSquared * eccSquared / 32 + 45 * eccSquared * eccSquared * eccSquared / 1024) * Math.sin(2 * LatRad) +
                              (15 * eccSquared * eccSquared / 256 + 45 * eccSquared * eccSquared * eccSquared / 1024) * Math.sin(4 * LatRad) -
                              (35 * eccSquared * eccSquared * eccSquared / 3072) * Math.sin(6 * LatRad));

        // Odd powers of A give easting; the even powers give northing below. k0 scales both
        // series.
        double easting = k0 * n * (A + (1 - t + c) * A * A * A / 6 + (5 - 18 * t + t * t + 72 * c - 58 * eccPrimeSquared) * A * A * A * A * A / 120);
        easting += 400000;
        // Rounding stores whole metres, so projecting back gives only an approximate latitude and
        // longitude.
        this.x = Math.round(easting);

        double northing = k0 * (M - M0 + n * Math.tan(LatRad) * (A * A / 2 + (5 - t + 9 * c + 4 * c * c) * A * A * A * A / 24
                                                                 + (61 - 58 * t + t * t + 600 * c - 330 * eccPrimeSquared) * A * A * A * A * A * A / 720));

        // Shifts northing by the false northing that calculateLatLong adds back.
        northing -= 100000;
        this.y = Math.round(northing);
    }

    /**
     * Inverse of calculateXY. It turns x and y back into latitude and longitude in degrees through
     * a footpoint latitude.
     */
    protected void calculateLatLong() {
        final double k0 = 0.9996012717;
        final double longOrigin = -2;
        final double latOrigin = 49;
        final double latOriginRad = latOrigin * DEG2RAD;

        final double a = 6377563.396;
        final double b = 6356256.910;
        final double majorAxis = a;
        final double minorAxis = b;
        final double eccSquared = (majorAxis * majorAxis - minorAxis * minorAxis) / (majorAxis * majorAxis);
        final double e1 = (1 - Math.sqrt(1 - eccSquared)) / (1 + Math.sqrt(1 - eccSquared));
        final double M0 = a * ((1 - eccSquared / 4 - 3 * eccSquared * eccSquared / 64 - 5 * eccSquared * eccSquared * eccSquared / 256) * latOriginRad -
                               (3 * eccSquared / 8 + 3 * eccSquared * eccSquared / 32 + 45 * eccSquared * eccSquared * eccSquared / 1024) * Math.sin(2 * latOriginRad) +
                               (15 * eccSquared * eccSquared / 256 + 45 * eccSquared * eccSquared * eccSquared / 1024) * Math.sin(4 * latOriginRad) -
                               (35 * eccSquared * eccSquared * eccSquared / 3072) * Math.sin(6 * latOriginRad));

        // These locals shadow the fields and undo the false easting and northing applied in
        // calculateXY.
        double x = this.x - 400000.0;
        double y = this.y + 100000.0;

        final double eccPrimeSquared = (eccSquared) / (1 - eccSquared);
        // Meridian arc of the footpoint: arc length to the origin plus the unscaled northing.
        final double M = M0 + y / k0;
        final double mu = M / (a * (1 - eccSquared / 4 - 3 * eccSquared * eccSquared / 64 - 5 * eccSquared * eccSquared * eccSquared / 256));

        // Footpoint latitude, where the meridian arc equals M. For x = 400000 and y = -100000,
        // both locals are zero, M equals M0, and this gives about latitude 49.
        final double phi1Rad = mu + (3 * e1 / 2 - 27 * e1 * e1 * e1 / 32) * Math.sin(2 * mu)
                               + (21 * e1 * e1 / 16 - 55 * e1 * e1 * e1 * e1 / 32) * Math.sin(4 * mu)
                               + (151 * e1 * e1 * e1 / 96) * Math.sin(6 * mu);

        final double n1 = a / Math.sqrt(1 - eccSquared * Math.sin(phi1Rad) * Math.sin(phi1Rad));
        final double t1 = Math.tan(phi1Rad) * Math.tan(phi1Rad);
        final double c1 = eccPrimeSquared * Math.cos(phi1Rad) * Math.cos(phi1Rad);
        final double r1 = a * (1 - eccSquared) / Math.pow(1 - eccSquared * Math.sin(phi1Rad) * Math.sin(phi1Rad), 1.5);
        // Normalised distance east of the origin meridian. Its powers drive the latitude and
        // longitude corrections below.
        final double d = x / (n1 * k0);

        final double Lat = phi1Rad - (n1 * Math.tan(phi1Rad) / r1) * (d * d / 2 - (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * eccPrimeSquared) * d * d * d * d / 24
                                                                      + (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * eccPrimeSquared - 3 * c1 * c1) * d * d * d * d * d * d / 720);
        this.latitude = Lat * RAD2DEG;

        final double Long = (d - (1 + 2 * t1 + c1) * d * d * d / 6 + (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * eccPrimeSquared + 24 * t1 * t1) * d * d * d * d * d / 120) / Math.cos(phi1Rad);
        // Longitude is measured from the -2 degree origin meridian, so d = 0 yields exactly -2.
        this.longitude = longOrigin + Long * RAD2DEG;
    }

    /**
     * Each call returns a new factory, and each create() call gives an empty point of this datum.
     */
    public static GeoPointFactory getFactory() {
        return new GeoPointFactory() {
            public EditableGeoPoint create() {
                return new Osgb1936Point();
            }
        };
    }

    public GeoDatum getGeoDatum() {
        return GeoDatum.ORDINANCE_SURVEY_GREAT_BRITAIN_1936;
    }
}
