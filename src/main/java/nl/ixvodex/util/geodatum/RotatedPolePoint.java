/*
 * Converts between rotated-pole coordinates, with x as rotated longitude and y as rotated latitude
 * in degrees, and true latitude and longitude by spherical trigonometry on a unit sphere. The
 * constructor turns the back center into radians and caches its sines and cosines once, so both
 * directions reuse them.
 */
package nl.ixvodex.util.geodatum;

public final class RotatedPolePoint extends EditableGeoPoint {

    private static final double PID180 = Math.PI / 180.0;

    private final GeoDatum type;
    private final double centerLongRad;
    private final double cosCenterLat;
    private final double sinCenterLat;
    private final double cosCenterLong;
    private final double sinCenterLong;

    RotatedPolePoint(final GeoDatum type, final GeoPoint backCenter) {
        this.type = type;
        double rcLat = backCenter.getLatitude() * PID180;
        centerLongRad = backCenter.getLongitude() * PID180;
        cosCenterLat = Math.cos(rcLat);
        sinCenterLat = Math.sin(rcLat);
        cosCenterLong = Math.cos(centerLongRad);
        sinCenterLong = Math.sin(centerLongRad);
    }

    protected void calculateLatLong() {
        double rLat = PID180 * y;
        double rLong = PID180 * x;
        double cosRLat = Math.cos(rLat);
        double cosRLong = Math.cos(rLong);
        double sinRLat = Math.sin(rLat);
        double sinRLong = Math.sin(rLong);
        // Example: with the back center at latitude 90 and longitude 0, up to rounding the
        // latitude equals y and the longitude is x shifted by 180, because atan2 receives (-sin x,
        // -cos x).
        latitude = Math.asin((cosCenterLat * cosRLat * cosRLong) + (sinCenterLat * sinRLat)) / PID180;
        longitude =
            Math.atan2((sinCenterLong * (cosCenterLat * sinRLat - (sinCenterLat * cosRLong * cosRLat))
                - (cosCenterLong * (sinRLong * cosRLat))),
                (cosCenterLong * (cosCenterLat * sinRLat - (sinCenterLat * cosRLong * cosRLat))
                    + (sinCenterLong * (sinRLong * cosRLat)))) / PID180;
    }

    protected void calculateXY() {
        double lLong = longitude * PID180;
        double lLat = latitude * PID180;
        double dLong = lLong - centerLongRad;
        double sinDLong = Math.sin(dLong);
        double cosDLong = Math.cos(dLong);
        double sinLLat = Math.sin(lLat);
        double cosLLat = Math.cos(lLat);
        // atan2 keeps x within -180 to 180 and asin keeps y within -90 to 90; with the same back
        // center, y equals the latitude and x is the longitude shifted by 180.
        x = Math.atan2((-sinDLong * cosLLat), ((cosCenterLat * sinLLat) - (sinCenterLat * cosLLat * cosDLong))) / PID180;
        y = Math.asin(cosDLong * (cosLLat * cosCenterLat) + (sinLLat * sinCenterLat)) / PID180;
    }

    public GeoDatum getGeoDatum() {return type;}
}
