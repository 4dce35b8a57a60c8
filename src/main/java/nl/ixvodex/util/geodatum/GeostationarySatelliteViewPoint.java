package nl.ixvodex.util.geodatum;

/**
WARNING: putting a value outside the view will result in a NaN value for both xy and lat-long!
    */
public final class GeostationarySatelliteViewPoint
    extends EditableGeoPoint
{
    private static final double RADIANS_PER_DEGREE = Math.PI / 180;
    private static final double DEGREES_PER_RADIAN = 180 / Math.PI;

    private final GeoDatum type;
    private final double centralMeridian;

    GeostationarySatelliteViewPoint(GeoDatum type, double centralMeridian) {
        this.type = type;
        this.centralMeridian = centralMeridian;
    }

    @Override
    protected void calculateLatLong() {
        // x and y are angles in degrees.
        final double x = this.x * RADIANS_PER_DEGREE;
        final double y = this.y * RADIANS_PER_DEGREE;

        final double cx = Math.sin(x);
        final double cy = Math.sin(y);
        final double ax = Math.cos(x);
        final double ay = Math.cos(y);

        // 1.006803 = (6378.1690 * 6378.1690) / (6356.5838 * 6356.5838)
        // 6378.1690 = equator radius of Earth's axis (km)
        // 6356.5838 = polar radius of Earth's axis (km)
        // 42164.0 = distance to Earth center reference point (km)
        // 1.737121856E09 ~ 42164.0 * 42164.0 - 6378.1690 * 6378.1690

        final double k = 42164.0 * ax * ay;
        final double ss = ay * ay + 1.006803 * cy * cy;
        // This solves where the line of sight meets the Earth ellipsoid. A zero or negative
        // discriminant means it misses or only grazes the Earth.
        final double discriminant = k * k - ss * 1.737121856E09;
        if (discriminant <= 0.0) {
            this.longitude = Double.NaN; // outside view area
            this.latitude = Double.NaN;
        } else {
            // The smaller root is the nearer intersection, which is the visible one.
            final double sd = (k - Math.sqrt(discriminant)) / ss;
            final double sn = sd * ax * ay;
            final double s1 = 42164.0 - sn;
            final double s2 = sd * cx * ay;
            final double s3 = -sd * cy;
            final double sxy = Math.sqrt(s1 * s1 + s2 * s2);
            final double longitude = Math.atan(s2 / s1) * DEGREES_PER_RADIAN + centralMeridian;
            final double latitude = -Math.atan(1.006803 * s3 / sxy) * DEGREES_PER_RADIAN;
            this.longitude = longitude;
            this.latitude = latitude;
        }
    }

    // This is used when putting a value in the latitude / longitude field
    @Override
    protected void calculateXY() {
        final double lat = latitude;
        double dlon = longitude - centralMeridian;
        // This wraps once each way into -180..180. For example, longitude 350 with central
        // meridian 0 gives -10.
        if (dlon > 180) dlon -= 360.0;
        if (dlon < -180) dlon += 360.0;

        // out of visible range
        if (lat <= -90.0 || lat >= 90.0 || dlon <= -90.0 || dlon >= 90.0) {
            x = Double.NaN;
            y = Double.NaN;
            return;
        }

        // di = c - rs * cos(la) * cos(lo)
        // dj = -rs * cos(la) * sin(lo)
        // dk = rs * sin(la)
        // sdis = Math.sqrt(di * di + dj * dj + dk * dk)

        final double c = 42164.0; // distance to Earth center reference point (km)
        final double dlo = dlon * RADIANS_PER_DEGREE;
        // 0.993243 = (6356.5838 * 6356.5838) / (6378.1690 * 6378.1690), converts geodetic to geocentric latitude
        final double la = Math.atan(0.993243 * Math.tan(lat * RADIANS_PER_DEGREE));
        // 6356.5838 = polar radius of Earth's axis (km)
        final double ry = 6356.5838 / Math.sqrt(1 - 0.00675701 * Math.cos(la) * Math.cos(la));
        final double rs = ry;

        final double cosLa = Math.cos(la);
        final double di = c - rs * cosLa * Math.cos(dlo);
        final double dj = -rs * cosLa * Math.sin(dlo);
        final double dk = rs * Math.sin(la);
        final double sdis = Math.sqrt(di * di + dj * dj + dk * dk);
        // Slant distances above 42000 km count as outside the view.
        if (sdis > 42000) {
            this.x = Double.NaN; // outside view area
            this.y = Double.NaN;
        } else {
            final double dx = Math.atan(-dj / di);
            final double dy = -Math.asin(-dk / sdis);
            this.x = dx * DEGREES_PER_RADIAN;
            this.y = dy * DEGREES_PER_RADIAN;
        }
    }

    @Override
    public GeoDatum getGeoDatum() {
        return type;
    }
}
