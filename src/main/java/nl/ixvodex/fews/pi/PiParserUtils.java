package nl.ixvodex.fews.pi;

import java.io.IOException;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;

/**
 * Small StAX helpers shared by the PI parsers.
 */
public final class PiParserUtils {

    private PiParserUtils() {
    }

    /**
     * Reads an optional timeZone (offset in hours, e.g. 1.0) or daylightSavingObservingTimeZone
     * (zone id, e.g. Europe/Amsterdam) element at the reader's position and moves to the next tag.
     * Returns null, without moving, when the reader is on another element.
     */
    public static TimeZone parseTimeZone(XMLStreamReader reader) throws XMLStreamException, IOException {
        if (reader.getEventType() != XMLStreamConstants.START_ELEMENT) return null;
        String localName = reader.getLocalName();
        TimeZone res;
        if (TextUtils.equals(localName, "timeZone")) {
            String text = reader.getElementText().trim();
            try {
                res = TimeZoneUtils.createTimeZoneFromDouble(Double.parseDouble(text));
            } catch (NumberFormatException e) {
                throw new IOException("Not valid timeZone format " + text, e);
            }
        } else if (TextUtils.equals(localName, "daylightSavingObservingTimeZone")) {
            String text = reader.getElementText().trim();
            res = TimeZoneUtils.tryParseTimeZone(text);
            if (res == null) throw new IOException("Unknown daylightSavingObservingTimeZone " + text);
        } else {
            return null;
        }
        reader.nextTag();
        return res;
    }
}
