/*
 * Unknown-datum point: any x and y yield NaN latitude and longitude, and calculateXY changes
 * nothing.
 */
package nl.ixvodex.util.geodatum;

public final class UnknownGeoDatumPoint extends EditableGeoPoint
{
	protected void calculateLatLong() {latitude = Double.NaN; longitude = Double.NaN;}
	protected void calculateXY() {}
	public GeoDatum getGeoDatum() {return GeoDatum.UNKNOWN;}
}
