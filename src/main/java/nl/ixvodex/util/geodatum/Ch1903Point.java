/*
 * Converts one point between plane coordinates x/y and latitude/longitude, using a fixed
 * polynomial in each direction. Both methods work only on the inherited fields: calculateXY reads
 * latitude and longitude and overwrites x and y, while calculateLatLong does the reverse.
 * Whichever pair holds the current values must therefore be the input of the call. getGeoDatum
 * reports CH1903.
 */
package nl.ixvodex.util.geodatum;

public final class Ch1903Point extends EditableGeoPoint {
    private static final double LAT_ARC_SECONDS = 169028.66;
    private static final double LONG_ARC_SECONDS = 26782.5;
    public static final double Y1 = 600072.37;
    public static final double Y2 = 211455.93;
    public static final double Y3 = 10938.51;
    public static final double Y4 = 0.36;
    public static final double Y5 = 44.54;
    public static final double X1 = 200147.07;
    public static final double X2 = 308807.95;
    public static final double X3 = 3745.25;
    public static final double X4 = 76.63;
    public static final double X5 = 194.56;
    public static final double X6 = 119.79;
    private static final double Y_EASTING = 600000.0;
    private static final double X_NORTHING = 200000.0;
    public static final double LONG1 = 2.6779094;
    private static final double LONG2 = 4.728982;
    private static final double LONG3 = 0.791484;
    private static final double LONG4 = 0.1306;
    private static final double LONG5 = 0.0436;
    private static final double LAT1 = 16.9023892;
    private static final double LAT2 = 3.238272;
    private static final double LAT3 = 0.270978;
    private static final double LAT4 = 0.002528;
    private static final double LAT5 = 0.0447;
    private static final double LAT6 = 0.014;

    /**
     * Package-private and the class is final, so only classes in this package can create these
     * points.
     */
    Ch1903Point() {
    }

    /**
     * Example: x 600000 and y 200000 reduce both locals to 0, leaving only the constant terms:
     * longitude 2.6779094*100/36 ≈ 7.43864 and latitude 16.9023892*100/36 ≈ 46.95108.
     */
    protected void calculateLatLong() {
        // Swiss convention: y is the easting, x the northing (reduced to units of 1000 km)
        double y = (this.x - 600000.0) / 1000000.0;
        double x = (this.y - 200000.0) / 1000000.0;
        this.longitude = (2.6779094 + 4.728982 * y + 0.791484 * y * x + 0.1306 * y * Math.pow(x, 2.0) - 0.0436 * Math.pow(y, 3.0)) * 100.0 / 36.0;
        this.latitude = (16.9023892 + 3.238272 * x - 0.270978 * Math.pow(y, 2.0) - 0.002528 * Math.pow(x, 2.0) - 0.0447 * Math.pow(y, 2.0) * x - 0.014 * Math.pow(x, 3.0)) * 100.0 / 36.0;
    }

    /**
     * Example: longitude*3600 of 26782.5 and latitude*3600 of 169028.66 make longBis and latBis 0,
     * so x becomes 600072.37 and y 200147.07.
     */
    protected void calculateXY() {
        double longPrime = this.longitude * 3600.0;
        double latPrime = this.latitude * 3600.0;
        // The reference values are subtracted before dividing by 10000, so near that point the
        // squared and cubed terms add little.
        double longBis = (longPrime - 26782.5) / 10000.0;
        double latBis = (latPrime - 169028.66) / 10000.0;
        this.x = 600072.37 + 211455.93 * longBis - 10938.51 * longBis * latBis - 0.36 * longBis * Math.pow(latBis, 2.0) - 44.54 * Math.pow(longBis, 3.0);
        this.y = 200147.07 + 308807.95 * latBis + 3745.25 * Math.pow(longBis, 2.0) + 76.63 * Math.pow(latBis, 2.0) - 194.56 * Math.pow(longBis, 2.0) * latBis + 119.79 * Math.pow(latBis, 3.0);
    }

    public GeoDatum getGeoDatum() {
        return GeoDatum.CH1903;
    }
}
