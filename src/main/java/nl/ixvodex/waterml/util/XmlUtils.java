package nl.ixvodex.waterml.util;

import java.text.ParseException;
import java.util.ArrayList;

import nl.ixvodex.fews.pi.PiLocation;
import nl.ixvodex.fews.pi.PiLocations;
import nl.ixvodex.fews.pi.PiLocationsParser;
import nl.ixvodex.util.io.AutoCloseableXMLStreamReader;

/**
 * XML helpers of the WaterML service.
 */
public final class XmlUtils
{
    private XmlUtils()
    {
    }

    /**
     * Parses a request time: yyyy-MM-dd (midnight GMT), yyyy-MM-ddTHH:mm:ss (GMT), with
     * milliseconds, with 'Z' or with an offset such as +01:00.
     *
     * @return epoch milliseconds
     */
    public static long parseDateTimeString(final String text) throws ParseException
    {
        return nl.ixvodex.util.XmlUtils.parseDateTimeString(text);
    }

    /**
     * Parses a PI locations document, as the data store writes it, into its locations in document
     * order.
     */
    public static PiLocations parseLocations(final String xml) throws Exception
    {
        final ArrayList<PiLocation> locations = new ArrayList<>();
        try (AutoCloseableXMLStreamReader reader = nl.ixvodex.util.XmlUtils.createStreamReader(xml, "locations.xml")) {
            new PiLocationsParser().parse(reader, "locations.xml", locations);
        }
        return new PiLocations(locations.toArray(new PiLocation[locations.size()]));
    }
}
