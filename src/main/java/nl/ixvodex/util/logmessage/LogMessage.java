/*
 * Holds one immutable log message and converts it to and from XML. The message has optional user,
 * topology node, area and template ids, an optional event time and text. createFromXmlText checks
 * for an XML declaration and uses the schema name to tell whether the older nested layout is used.
 * It then walks the document with a stream reader and builds the message through the validating
 * constructor; any failure is logged and yields the shared NONE instance. getXmlText goes the
 * other way through LogMessageWriter, and equality and hashing cover all six fields, with the hash
 * cached after first use.
 */
package nl.ixvodex.util.logmessage;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.XmlUtils;

import org.apache.log4j.Logger;

/*
 * Additional restriction to the *.xsd:
 *     userId           min 1 character
 *     topologyNodeId   min 1 character
 *     areaId           min 1 character
 *     templateId       min 1 character
 *     text             min 1 character
 */
public class LogMessage implements LogMessageProvider {
    private static final Logger log = Logger.getLogger(LogMessage.class);

    @SuppressWarnings({"StaticVariableMayNotBeInitialized"})
    private static /*readonly*/ FastDateFormat dateTimeFormat = FastDateFormat.getInstance("yyyy-MM-dd", "HH:mm:ss", TimeZoneUtils.GMT, Locale.US, null);

    /**
     * Returned by createFromXmlText on every failure and recognised by identity in getXmlText and
     * toString; a message built with new LogMessage("none") is equal to it by equals but is not
     * treated as NONE.
     */
    public static final LogMessage NONE = new LogMessage();

    private final String userId;
    private final String topologyNodeId;
    private final String areaId;
    private final String templateId;
    private final long eventTime; // 'Long.MIN_VALUE' === not-set
    @SuppressWarnings({"UnusedDeclaration"})
    private final String text;

    /**
     * Zero means not yet computed; hashCode never stores zero, so this check stays valid.
     */
    private transient int cachedHashCode = 0;

    private LogMessage() {
        this(null, null, null, null, Long.MIN_VALUE, "none");
    }

    public LogMessage(final String text) {
        this(null, null, null, null, Long.MIN_VALUE, text);
    }

    /**
     * Null stands for an absent field and is accepted, but an empty string throws, so a parsed
     * empty attribute or empty text element ends up as NONE in createFromXmlText; eventTime is not
     * checked, and Long.MIN_VALUE means unset.
     */
    public LogMessage(final String userId, final String topologyNodeId, final String areaId, final String templateId, final long eventTime, final String text) {
        if (userId != null && userId.isEmpty())
            throw new IllegalArgumentException("userId is empty string");

        if (topologyNodeId != null && topologyNodeId.isEmpty())
            throw new IllegalArgumentException("topologyNodeId is empty string");

        if (areaId != null && areaId.isEmpty())
            throw new IllegalArgumentException("areaId is empty string");

        if (templateId != null && templateId.isEmpty())
            throw new IllegalArgumentException("templateId is empty string");

        if (text != null && text.isEmpty())
            throw new IllegalArgumentException("text is empty string");

        this.userId = userId;
        this.topologyNodeId = topologyNodeId;
        this.areaId = areaId;
        this.templateId = templateId;
        this.eventTime = eventTime;
        this.text = text;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getTopologyNodeId() {
        return topologyNodeId;
    }

    @Override
    public String getAreaId() {
        return areaId;
    }

    @Override
    public String getTemplateId() {
        return templateId;
    }

    @Override
    public long getEventTime() {
        return eventTime;
    }

    @Override
    public String getText() {
        return text;
    }

    //<editor-fold defaultstate="collapsed" desc="XML schema">
    public static boolean isValidXmlText(String xmlText) {
        if (xmlText == null)
            throw new IllegalArgumentException("xmlText == null");

        // Only tests for a leading XML declaration after trimming whitespace; the content itself
        // is checked later by parse.
        return xmlText.trim().startsWith("<?xml");
    }

    public static LogMessage createFromXmlText(String xmlText) {
        if (xmlText == null)
            throw new IllegalArgumentException("xmlText == null");

        if (!isValidXmlText(xmlText)) {
            // Logs at most the first 50 characters: a 30-character input is shown whole, an
            // 80-character one is cut to 50.
            final int Num = 50;
            int numChar = (xmlText.length() < Num + 1) ? xmlText.length() : Num;
            log.error("This is not logMessage.xsd text:" + xmlText.substring(0, numChar) + " ...");
            return NONE;
        }

        try {
            XMLStreamReader xmlReader = XmlUtils.createStreamReader(new StringReader(xmlText), "logMessage.xml");
            try {
                // The schema name is read from the raw text before parsing, so parse is told in
                // advance which layout to expect.
                return parse(xmlReader, isOldSchema(xmlText));
            } finally {
                xmlReader.close();
            }
        } catch (Exception e) {
            // Any exception from reading, layout checks, date parsing or the constructor ends here
            // and is turned into NONE.
            log.error(e);
            return NONE;
        }
    }

    private static boolean isOldSchema(String xmlText) {
        // The old schema is referenced as logMessage.xsd in the schema location
        String schemaName = XmlUtils.getSchemaName(xmlText);
        // Case is ignored, so "LOGMESSAGE.XSD" also selects the old layout; a missing or different
        // name selects the flat layout that LogMessageWriter produces.
        return schemaName != null && schemaName.equalsIgnoreCase("logMessage.xsd");
    }

    private static LogMessage parse(XMLStreamReader reader, boolean isOldSchema) throws Exception {
        reader.require(XMLStreamConstants.START_DOCUMENT, null, null);
        // nextTag skips whitespace and comments up to the root element.
        reader.nextTag();

        reader.require(XMLStreamConstants.START_ELEMENT, null, "message");
        // The old layout nests a second message element inside the root and carries the attributes
        // on that inner element.
        if (isOldSchema) {
            reader.nextTag();
            reader.require(XMLStreamConstants.START_ELEMENT, null, "message");
        }

        String userId = reader.getAttributeValue(null, "userId");
        String topologyNodeId = reader.getAttributeValue(null, "topologyNodeId");
        String areaId = reader.getAttributeValue(null, "areaId");
        String templateId = reader.getAttributeValue(null, "templateId");
        long eventTime = parseEventDateTime(reader.getAttributeValue(null, "eventDate"), reader.getAttributeValue(null, "eventTime"));

        // In the old layout the text sits in a child text element; in the flat layout it is the
        // root's own content.
        if (isOldSchema) {
            reader.nextTag();
            reader.require(XMLStreamConstants.START_ELEMENT, null, "text");
        }

        String text = reader.getElementText();
        if (text != null) {
            // Undoes the writer's encoding, turning each two-character backslash-n sequence back
            // into a line break.
            text = TextUtils.replaceAll(text, "\\n", "\n");
        }

        return new LogMessage(userId, topologyNodeId, areaId, templateId, eventTime, text);
    }

    private static long parseEventDateTime(String dateText, String timeText) throws Exception {
        // A date alone or both values may be given; a time without a date is rejected, and a date
        // without a time means midnight GMT.
        if (dateText == null && timeText == null) {
            // No date-time set --> ok
            return Long.MIN_VALUE;
        } else if (dateText == null) {
            throw new Exception("If eventTime is present, also eventDate should be available ! eventTime was: " + timeText);
        }

        if (timeText == null) {
            timeText = "00:00:00";  // Set this to midnight instead of showing an error !
        }

        try {
            // A ParseException is rethrown as a plain Exception so createFromXmlText logs it and
            // returns NONE.
            return dateTimeFormat.parseToMillis(dateText, timeText);
        } catch (ParseException e) {
            throw new Exception("Can not parse " + dateText + ' ' + timeText);
        }
    }

    public String getXmlText() {
        if (this == NONE) {
            log.error("Cannot get xml text from LogMessage.NONE");
            return null;
        }
        try {
            StringWriter stringWriter = new StringWriter();
            LogMessageWriter writer = new LogMessageWriter(stringWriter);
            writer.write(this);
            // Closing ends the document and flushes before the buffer is read; without it the XML
            // would be incomplete.
            writer.close();
            return stringWriter.toString();
        } catch (Exception e) {
            log.error(e);
            return null;
        }
    }
    //</editor-fold>

    public int hashCode() {
        int h = cachedHashCode;
        if (h != 0)
            return h;

        // Combines the five strings with the 31 multiplier and folds the event time in as the XOR
        // of its high and low 32 bits.
        h = userId != null ? userId.hashCode() : 0;
        h = 31 * h + (topologyNodeId != null ? topologyNodeId.hashCode() : 0);
        h = 31 * h + (areaId != null ? areaId.hashCode() : 0);
        h = 31 * h + (templateId != null ? templateId.hashCode() : 0);
        h = 31 * h + (text != null ? text.hashCode() : 0);
        h = 31 * h + (int) (eventTime ^ (eventTime >>> 32));

        // A real hash of zero is stored as 1 so it is not taken for "not computed" and
        // recalculated on every call.
        if (h == 0) h = 1;

        cachedHashCode = h;
        return h;
    }

    public boolean equals(Object o) {
        if (this == o)
            return true;

        // Using getClass rather than instanceof means a subclass instance is never equal to a
        // LogMessage.
        if (o == null || getClass() != o.getClass())
            return false;

        // The cached hashes give a quick reject before the fields are compared one by one.
        if (hashCode() != o.hashCode())
            return false;

        //noinspection CastToConcreteClass
        final LogMessage that = (LogMessage) o;
        if (eventTime != that.eventTime)
            return false;

        if (!TextUtils.equals(userId, that.userId))
            return false;
        if (!TextUtils.equals(topologyNodeId, that.topologyNodeId))
            return false;
        if (!TextUtils.equals(areaId, that.areaId))
            return false;
        if (!TextUtils.equals(templateId, that.templateId))
            return false;
        return TextUtils.equals(text, that.text);
    }

    public String toString() {
        if (this == NONE)
            return "none";

        StringBuilder res = new StringBuilder(200);

        // Only set fields are printed, so a message without userId starts with a space.
        if (userId != null)
            res.append("userId:" + userId);
        if (topologyNodeId != null)
            res.append(" topologyNodeId:" + topologyNodeId);
        if (areaId != null)
            res.append(" areaId:" + areaId);
        if (templateId != null)
            res.append(" templateId:" + templateId);
        if (eventTime != Long.MIN_VALUE)
            res.append(" eventTime:" + (new Date(eventTime)).toString());

        // The text is always appended, and shows as "null" when no text was given.
        res.append("   text: " + text);
        return res.toString();
    }

}
