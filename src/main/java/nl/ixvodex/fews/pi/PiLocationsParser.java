/*
 * Parses a locations XML element into PiLocation objects. The whole element is unmarshalled
 * through Castor types. Then every location is turned into a point using the datum named on the
 * element, and the points are appended to the caller's list.
 */
package nl.ixvodex.fews.pi;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.fews.castor.pi.LocationComplexType;
import nl.ixvodex.fews.castor.pi.LocationsComplexType;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.io.XmlParser;

import org.xml.sax.SAXException;

public class PiLocationsParser implements XmlParser<ArrayList<PiLocation>> {

    /**
     * Results are appended to the given list without clearing it first.
     */
    public void parse(final XMLStreamReader xmlReader, final String systemId, final ArrayList<PiLocation> result) throws Exception {
        LocationsComplexType location = PiCastorUtils.unmarshal(xmlReader, systemId, LocationsComplexType.class);
        // One datum is used for every location in the element.
        final GeoDatum geoDatum = GeoDatum.get(location.getGeoDatum());
        for (LocationComplexType locationComplexType : location.getLocation()) {
            result.add(parseLocation(geoDatum, locationComplexType));
        }
    }

    private static PiLocation parseLocation(final GeoDatum geoDatum, final LocationComplexType locationComplexType) throws SAXException {
        final String locationId = locationComplexType.getLocationId();
        // A missing or empty locationId makes the whole parse fail with a SAXException.
        if (locationId == null || locationId.isEmpty())
            throw new SAXException("Missing required attribute 'locationId'");
        final String shortName = locationComplexType.getShortName();
        final String description = locationComplexType.getDescription();
        // Any missing coordinate becomes NaN, so absence can be tested the same way for all five.
        final double lat = locationComplexType.hasLat() ? locationComplexType.getLat() : Double.NaN;
        final double lon = locationComplexType.hasLon() ? locationComplexType.getLon() : Double.NaN;
        final double x = locationComplexType.hasX() ? locationComplexType.getX() : Double.NaN;
        final double y = locationComplexType.hasY() ? locationComplexType.getY() : Double.NaN;
        final double z = locationComplexType.hasZ() ? locationComplexType.getZ() : Double.NaN;
        final GeoPoint location;
        // A lat/long point is made only when both lat and lon are present. For example, lat
        // without lon falls through to an x/y point, even if x and y are NaN. z may be NaN in
        // either case.
        if (!Double.isNaN(lat) && !Double.isNaN(lon))
            location = geoDatum.createLatLongZ(lat, lon, z);
        else
            location = geoDatum.createXYZ(x, y, z);
        return new PiLocation(locationId, shortName, description, location);
    }

}
