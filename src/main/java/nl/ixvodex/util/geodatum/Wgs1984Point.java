package nl.ixvodex.util.geodatum;

/**
 * Geographic WGS 1984 point in degrees: x is the longitude and y the latitude. The constructors
 * take latitude before longitude. Longitudes are kept in [-180, 180].
 */
public final class Wgs1984Point extends EditableGeoPoint {

    /**
     * Stands for "no point": every coordinate is NaN, so isXYAvailable and isZAvailable are false.
     */
    public static final Wgs1984Point NONE = new Wgs1984Point(Double.NaN, Double.NaN, Double.NaN);

    public Wgs1984Point() {
    }

    /**
     * Without a z the point has none: z is NaN.
     */
    public Wgs1984Point(double latitude, double longitude) {
        this(latitude, longitude, Double.NaN);
    }

    public Wgs1984Point(double latitude, double longitude, double z) {
        setLatLongZ(latitude, longitude, z);
    }

    protected void calculateLatLong() {
        // x is written back normalized as well.
        x = normalizeLong(x);
        latitude = y;
        longitude = x;
    }

    protected void calculateXY() {
        longitude = normalizeLong(longitude);
        x = longitude;
        y = latitude;
    }

    public GeoDatum getGeoDatum() {
        return GeoDatum.WGS_1984;
    }

    /**
     * Brings a longitude in degrees into [-180, 180]; values inside stay as they are. Example: 190
     * gives -170 and 540 gives 180. NaN stays NaN.
     */
    public static double normalizeLong(double longitude) {
        if (-180.0 <= longitude && longitude <= 180.0) return longitude;
        double res = longitude % 360.0;
        if (res > 180.0) res -= 360.0;
        if (res < -180.0) res += 360.0;
        return res;
    }
}
