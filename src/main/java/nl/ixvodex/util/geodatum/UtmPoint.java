/*
 * Converts between UTM easting and northing in metres (x and y) and latitude and longitude in
 * degrees for one zone and hemisphere. It uses truncated series on an ellipsoid fixed by the
 * constants A and F; the type field is only reported by getGeoDatum and never enters the math. The
 * static block turns the series coefficients into polynomials in sine squared once, and every
 * point shares them. The central meridian of a zone is 6 * zone - 183 degrees, for example 3 for
 * zone 31, and it lies at easting 500000.
 */
package nl.ixvodex.util.geodatum;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.function.Supplier;

/**
 * A point for UTM coordinates
 */
public final class UtmPoint extends EditableGeoPoint {

	public static final Clasz<UtmPoint> clasz = Clasz.get(UtmPoint.class);

	private static final double RADIANS_PER_DEGREE = Math.PI / 180;
	private static final double DEGREES_PER_RADIAN = 180 / Math.PI;
	private static final double A = 6378137;
	private static final double F = 0.0033528106647474805;
	private static final double Eps2 = F * (2.0 - F); /** eccentricity squared */
	private static final double Eps25 = 0.25 * Eps2;
	private static final double EF = F / (2.0 - F);
	private static final double Con2 = 2.0 / (1.0 - Eps2);
	private static final double Con6 = 0.166666666666667;
	private static final double Con24 = 0.1666666666666668 / (1.0 - Eps2);
	private static final double Con120 = 0.00833333333333333;
	private static final double Con720 = 0.00555555555555552 / (1.0 - Eps2);

	private static final double Epsp2 = Eps2 / (1.0 - Eps2);

	private static final double CScale = 0.9996;

	/**
	 * Equals A * poly1b, the leading term of the meridian arc M, so dividing a northing by it
	 * gives the rectifying latitude mu used in calculateLatLong.
	 */
	private static final double conap =
		A * (1.0 - Eps2 / 4.0 - 0.046875 * Math.pow(Eps2, 2.0) - 0.01953125 * Math.pow(Eps2, 3.0)
			- 0.01068115234375 * Math.pow(Eps2, 4.0));

	/** footpoint latitude series, written as sin(mu) * cos(mu) * polynomial in sin^2(mu) */
	private static final double polx2b;
	private static final double polx3b;
	private static final double polx4b;
	private static final double polx5b;

	/** meridian arc series, written as sin(lat) * cos(lat) * polynomial in sin^2(lat) */
	private static final double Epps2 = Eps2 / (1.0 - Eps2);
	private static final double poly1b = 1.0 - 0.25 * Eps2 - 0.046875 * Math.pow(Eps2, 2.0) - 0.01953125 * Math.pow(Eps2, 3.0)
		- 0.01068115234375 * Math.pow(Eps2, 4.0);
	private static final double poly2b;
	private static final double poly3b;
	private static final double poly4b;
	private static final double poly5b;

	static {
		// Coefficients of sin 2mu through sin 8mu in the footpoint series, in powers of EF; the
		// lines that follow expand those sines into the polynomial form.
		double b2 = 1.5 * EF - 0.84375 * Math.pow(EF, 3.0);
		double b3 = 1.3125 * Math.pow(EF, 2.0) - 1.71875 * Math.pow(EF, 4.0);
		double b4 = 1.5729166666666667 * Math.pow(EF, 3.0);
		double b5 = 2.142578125 * Math.pow(EF, 4.0);
		polx2b = b2 * 2.0 + b3 * 4.0 + b4 * 6.0 + b5 * 8.0;
		polx3b = b3 * -8.0 - b4 * 32.0 - 80.0 * b5;
		polx4b = b4 * 32.0 + 192.0 * b5;
		polx5b = -128.0 * b5;

		// Coefficients of sin 2lat through sin 8lat in the meridian arc series, in powers of Eps2,
		// expanded into polynomial form the same way.
		double a2 = 0.375 * (1.0 * Eps2 + 0.25 * Math.pow(Eps2, 2.0) + 0.1171875 * Math.pow(Eps2, 3.0)
			- 0.111083984375 * Math.pow(Eps2, 4.0));
		double a4 = 0.05859375
			* (1.0 * Math.pow(Eps2, 2.0) + 0.75 * Math.pow(Eps2, 3.0) - 0.6015625 * Math.pow(Eps2, 4.0));
		double a6 = (Math.pow(Eps2, 3.0) - 1.28125 * Math.pow(Eps2, 4.0)) * 35.0 / 3072.0;
		double a8 = -0.00240325927734375 * Math.pow(Eps2, 4.0);
		poly2b = a2 * -2.0 + a4 * 4.0 - a6 * 6.0 + a8 * 8.0;
		poly3b = a4 * -8.0 + a6 * 32.0 - a8 * 80.0;
		poly4b = a6 * -32.0 + a8 * 192.0;
		poly5b = a8 * -128.0;
	}

	private final GeoDatum type;
	private final int zone;
	private final boolean hemisphereNorth;

	public UtmPoint(GeoDatum type, int zone, boolean hemisphereNorth)
	{
		Arguments.require.notNull(type);
		this.type = type;
		this.zone = zone;
		this.hemisphereNorth = hemisphereNorth;
	}

	/**
	 * The fields are assigned before setXYZ because calculateLatLong reads zone and
	 * hemisphereNorth.
	 */
	public UtmPoint(GeoDatum type, int zone, boolean hemisphereNorth, double easting, double northing, double elevation)
	{
		Arguments.require.notNull(type);
		this.type = type;
		this.zone = zone;
		this.hemisphereNorth = hemisphereNorth;
		setXYZ(easting, northing, elevation);
	}

	protected void calculateXY()
	{
		double radLat = latitude * RADIANS_PER_DEGREE;
		double radLong = longitude * RADIANS_PER_DEGREE;

		double sinLat = Math.sin(radLat);
		double cosLat = Math.cos(radLat);
		double tanLat = sinLat / cosLat;

		double sinSqLat = sinLat * sinLat;
		double W2 = 0.25 - Eps25 * sinSqLat;

		// A / sqrt(1 - Eps2 * sin^2(lat)), the square root approximated by one Newton step
		double N = A / (W2 + 0.249998608869975 + W2 / (W2 + 0.249998608869975));

		// Longitude offset from the central meridian, in radians, times cos(lat); for zone 31 a
		// longitude of 5 degrees gives 2 degrees, about 0.0349 rad, before the cosine.
		double l = (radLong - ((zone * 6.0) - 183.0) * RADIANS_PER_DEGREE) * cosLat;

		// Meridian arc length from the equator to the latitude; it is negative south of the
		// equator.
		double M = A * (poly1b * radLat + sinLat * cosLat * (poly2b + sinSqLat * (poly3b + sinSqLat * (poly4b + sinSqLat * poly5b))));

		double T = tanLat * tanLat;

		double C = Epps2 * cosLat * cosLat;

		double l2 = l * l;

		x = CScale * N * l * (1.0 + l2 * (Con6 * (1.0 - T + C) + 0.00833333333333333 * l2 * (5.0 + T * (T - 18.0) + C * (14.0 - T * 58.0))));
		x += 500000.0;
		y = CScale * (M + N * tanLat * l2 *(0.5 + l2 * (0.0416666666666667 * (5.0 - T + C * (C * 4.0 + 9.0)) + 0.00138888888888888 * l2 * (61.0 + T * (T - 58.0) + C * (270.0 - T * 330.0)))));

		// The false northing comes from the hemisphereNorth field, not from the sign of the
		// latitude. Latitude -10 on the central meridian gives a y of about 8.89 million.
		if (!hemisphereNorth)
			y += 10000000.0;
	}

	protected void calculateLatLong()
	{
		double easting = (x - 500000.0) / CScale;
		double northing = (hemisphereNorth) ? (y / CScale) : ((y - 10000000.0) / CScale);

		double mu = northing / conap;
		double sinmu = Math.sin(mu);
		double cosmu = Math.cos(mu);
		double sin2pow = sinmu * sinmu;

		double centralLongitude = ((6.0 * zone - 183.0) / DEGREES_PER_RADIAN);
		// Footpoint latitude, whose meridian arc matches the northing: mu plus the polynomial
		// series.
		double phi1 = (mu + (sinmu * cosmu * (polx2b + sin2pow * (polx3b + sin2pow * (polx4b + sin2pow * polx5b)))));
		double sinphi1 = Math.sin(phi1);
		double cosphi1 = Math.cos(phi1);

		double tanphi1 = sinphi1 / cosphi1;
		double tanphi1pow = tanphi1 * tanphi1;
		double sin2phi1 = sinphi1 * sinphi1;
		double esp2phi1pow = Epsp2 * (cosphi1 * cosphi1);
		double quarterW = 0.25 - sin2phi1 * Eps2 / 4.0;
		// Same approximated radius as N in calculateXY, taken at the footpoint latitude.
		double nn = A / (0.25 - Eps25 * sin2phi1 + 0.249998608869975
			+ (0.25 - Eps25 * sin2phi1) / (0.25 - Eps25 * sin2phi1 + 0.249998608869975));

		double tanphi1Sq = 1.0 + tanphi1pow + tanphi1pow + esp2phi1pow;
		double tanphi13Pow = 5.0 + tanphi1pow * (3.0 - 9.0 * esp2phi1pow) + esp2phi1pow * (1.0 - 4.0 * esp2phi1pow);
		double tanphi15Pow = 5.0 + tanphi1pow * (tanphi1pow * 24.0 + 28.0) + esp2phi1pow * (tanphi1pow * 8.0 + 6.0);
		double cosphia = 46.0 - 3.0 * esp2phi1pow + tanphi1pow * (-252.0 - tanphi1pow * 90.0) + esp2phi1pow * tanphi1pow * (tanphi1pow * 225.0 - 66.0);
		double cosphib = 61.0 + tanphi1pow * (tanphi1pow * 45.0 + 90.0);
		double tanphi16Pow = esp2phi1pow * cosphia + cosphib;

		double D = easting / (nn);
		double DPow = D * D;

		// Series corrections from the footpoint to the real latitude and from the central meridian
		// to the real longitude, both in D, which is the easting divided by nn.
		double lat = phi1 - tanphi1 * quarterW * DPow * (Con2 + DPow * (-Con24 * tanphi13Pow + DPow * Con720 * tanphi16Pow));
		double lon = centralLongitude + D * (1.0 + DPow * (-Con6 * tanphi1Sq + DPow * Con120 * tanphi15Pow))
			/ cosphi1;

		latitude = lat * DEGREES_PER_RADIAN;
		longitude = lon * DEGREES_PER_RADIAN;
	}

	static Supplier<EditableGeoPoint, Error> getFactory(
		final GeoDatum type,
		final int zone,
		final boolean hemisphereNorth) {

		Arguments.require.notNull(type);
		// type is checked once here, and each call returns a new point with no coordinates set.
		return () -> new UtmPoint(type, zone, hemisphereNorth);
	}

	public GeoDatum getGeoDatum() {
		return type;
	}

	@Override
	public long getMemorySize() {
		// Returns 0 for a point already counted, so shared points add to a total only once; only
		// the shallow size and the label are counted.
		if (MemorySizeUtils.isAlreadyCounted(this)) return 0;
		return clasz.getShallowMemorySize() + MemorySizeUtils.sizeOf(label);
	}
}
