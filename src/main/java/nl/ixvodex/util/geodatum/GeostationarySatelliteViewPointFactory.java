/*
 * Produces editable geostationary satellite view points that all share one geo datum and central
 * meridian fixed at construction.
 */
package nl.ixvodex.util.geodatum;

import nl.ixvodex.util.function.Supplier;

/**
Supplies new geostationary satellite view points for a fixed geo datum and central meridian.
*/
public final class GeostationarySatelliteViewPointFactory
    implements Supplier<EditableGeoPoint, Error>
{
    private final GeoDatum geoDatum;
    private final double centralMeridian;

    GeostationarySatelliteViewPointFactory(GeoDatum geoDatum, double centralMeridian) {
        this.geoDatum = geoDatum;
        this.centralMeridian = centralMeridian;
    }

    @Override
    public EditableGeoPoint get() {
        return new GeostationarySatelliteViewPoint(geoDatum, centralMeridian);
    }

    public GeoDatum getGeoDatum() {
        return geoDatum;
    }

    public double getCentralMeridian() {
        return centralMeridian;
    }
}
