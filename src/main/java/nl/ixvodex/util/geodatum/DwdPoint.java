/*
 * Converts between rotated spherical coordinates, with x and y read as degrees of longitude and
 * latitude on a sphere turned toward a fixed center, and geographic latitude and longitude.
 * calculateLatLong and calculateXY apply opposite rotations using shared, precomputed sines and
 * cosines of that center.
 */
package nl.ixvodex.util.geodatum;

/**
 * Represents a point in DWD space.
 */
public final class DwdPoint extends EditableGeoPoint
{
	// Center
	private static final double PID180 = Math.PI / 180;
	/**
	 * The rotation center in degrees, 40 north and 170 west; its radian forms feed the precomputed
	 * trigonometry below.
	 */
	private static final double CENTER_LAT = 40;
	private static final double CENTER_LONG = -170;
	private static final double CENTER_LAT_RAD = CENTER_LAT * PID180;
	private static final double CENTER_LONG_RAD = CENTER_LONG * PID180;

	DwdPoint()
	{
	}

	private static final double COS_CENTER_LAT = Math.cos(CENTER_LAT_RAD);
	private static final double SIN_CENTER_LAT = Math.sin(CENTER_LAT_RAD);
	private static final double COS_CENTER_LONG = Math.cos(CENTER_LONG_RAD);
	private static final double SIN_CENTER_LONG = Math.sin(CENTER_LONG_RAD);

	/**
	 * Latitude comes from asin and longitude from atan2 of the rotated components, so results fall
	 * within -90..90 and -180..180 degrees.
	 */
	protected void calculateLatLong()
	{
		final double rotLat = y * PID180;
		final double rotLong = x * PID180;

		final double cosRotLat = Math.cos(rotLat);
		final double sinRotLat = Math.sin(rotLat);
		final double cosRotLong = Math.cos(rotLong);
		final double sinRotLong = Math.sin(rotLong);

		latitude = Math.asin(sinRotLat * SIN_CENTER_LAT + cosRotLat * cosRotLong * COS_CENTER_LAT) / PID180;

		final double p = -SIN_CENTER_LAT * cosRotLat * cosRotLong + COS_CENTER_LAT * sinRotLat;
		final double q = sinRotLong * cosRotLat;

		longitude = Math.atan2(SIN_CENTER_LONG * p - COS_CENTER_LONG * q, COS_CENTER_LONG * p + SIN_CENTER_LONG * q) / PID180;
	}

	protected void calculateXY()
	{
		final double longForm = longitude * PID180;
		final double latForm = latitude * PID180;

		final double longDif = longForm - CENTER_LONG_RAD;
		final double sinLongDif = Math.sin(longDif);
		final double cosLongDif = Math.cos(longDif);
		final double sinLatForm = Math.sin(latForm);
		final double cosLatForm = Math.cos(latForm);

		x = Math.atan2(-sinLongDif * cosLatForm, -SIN_CENTER_LAT * cosLatForm * cosLongDif + COS_CENTER_LAT * sinLatForm) / PID180;

		y = Math.asin(sinLatForm * SIN_CENTER_LAT + cosLatForm * COS_CENTER_LAT * cosLongDif) / PID180;
	}

	public GeoDatum getGeoDatum()
	{
		return GeoDatum.DWD;
	}

}
