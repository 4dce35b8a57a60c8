/*
 * Reads a diagnostics XML document, which is a Diag root holding line elements, one event at a
 * time through StAX. Each constructor checks the header and moves the reader to the first child.
 * Each call to next then loads one line into the level, event code, time and message fields, and
 * the getters return those fields until the next call. next returns false once it has checked the
 * closing Diag tag and the document end. close releases the XML reader, and releases the input
 * stream only when this reader opened that stream from a File.
 */
package nl.ixvodex.fews.pi;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.text.ParseException;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.XmlUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PiDiagnosticsReader implements Closeable {
    private static final Logger log = LogManager.getLogger();
    private final XMLStreamReader xmlReader;
    /**
     * Two formats are kept because time attributes may or may not carry milliseconds. Both start
     * in GMT, and readHeader switches both to the document's time zone.
     */
    private FastDateFormat fastDateFormat = FastDateFormat.getInstance("yyyy-MM-dd", "HH:mm:ss", TimeZoneUtils.GMT, Locale.US, null);
    private FastDateFormat fastDateFormatWithMillies = FastDateFormat.getInstance("yyyy-MM-dd", "HH:mm:ss.SSS", TimeZoneUtils.GMT, Locale.US, null);

    /**
     * These fields hold the event most recently read by next. They stay null, or MIN_VALUE for the
     * time, until the first successful next.
     */
    private PiLogLevel level = null;
    private String eventCode = null;
    private long eventTime = Long.MIN_VALUE;
    private String message = null;

    private InputStream inputStream = null;
    /**
     * This is set only by the File constructor. Streams passed in by the caller are left for the
     * caller to close.
     */
    private boolean ownsInputStream = false;

    /**
     * The given reader must already be at the start of the document, because readHeader requires
     * START_DOCUMENT.
     */
    public PiDiagnosticsReader(XMLStreamReader xmlStreamReader) throws IOException {
        Arguments.require.notNull(xmlStreamReader);
        try {
            xmlReader = xmlStreamReader;
            readHeader();
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public PiDiagnosticsReader(final File file) throws IOException {
        this(PiUtils.newInputStream(file), file.getPath());
        // The flag is set after the delegating constructor returns. If the header fails, that
        // constructor has already closed the stream itself.
        ownsInputStream = true;
    }

    public PiDiagnosticsReader(final InputStream inputStream, String systemId) throws IOException {
        Arguments.require.notNull(inputStream);
        this.inputStream = inputStream;
        try {
            xmlReader = XmlUtils.createStreamReader(inputStream, systemId);
            readHeader();
        } catch (Exception e) {
            // The stream is closed on failure, so a failed construction leaves nothing open.
            try {
                inputStream.close();
            } catch (IOException ignore) {
            }
            throw new IOException(e.getMessage(), e);
        }
    }

    public PiDiagnosticsReader(Reader reader, String systemId) throws IOException {
        Arguments.require.notNull(reader);
        try {
            xmlReader = XmlUtils.createStreamReader(reader, systemId);
            readHeader();
        } catch (Exception e) {
            reader.close();
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * This requires START_DOCUMENT, then the root element Diag, then moves to its first child tag.
     * PiParserUtils.parseTimeZone is given the reader at that position, and a non-null result
     * replaces GMT in both formats.
     */
    private void readHeader() throws Exception {
        xmlReader.require(XMLEvent.START_DOCUMENT, null, null);
        xmlReader.nextTag();
        xmlReader.require(XMLEvent.START_ELEMENT, null, "Diag");
        xmlReader.nextTag();
        TimeZone timeZone = PiParserUtils.parseTimeZone(xmlReader);
        if (timeZone != null) {
            fastDateFormat.setTimeZone(timeZone);
            fastDateFormatWithMillies.setTimeZone(timeZone);
        }
    }

    /**
     * The reader must sit on a tag. A start tag other than comment is taken to be a line element.
     * A comment or an end tag starts the end-of-document check. After a line has been read, the
     * reader is left on the following tag.
     */
    public boolean next() throws IOException {
        boolean comment = TextUtils.equals(xmlReader.getLocalName(), "comment");
        if (comment || xmlReader.getEventType() != XMLEvent.START_ELEMENT) {
            try {
                if (comment) {
                    xmlReader.require(XMLEvent.START_ELEMENT, null, "comment");
                    String comment1 = xmlReader.getElementText();
                    if (log.isDebugEnabled())
                        log.debug("Comment in diagnostic file:" + comment1);
                    xmlReader.require(XMLEvent.END_ELEMENT, null, "comment");
                    xmlReader.nextTag();
                }

                // After at most one comment, the reader must be at the closing Diag tag followed
                // by the document end. Anything else, such as a second comment, is reported as an
                // IOException.
                xmlReader.require(XMLEvent.END_ELEMENT, null, "Diag"); //Normally only 1 comment is expected at the end
                xmlReader.next();
                xmlReader.require(XMLEvent.END_DOCUMENT, null, null);
            } catch (XMLStreamException e) {
                throw new IOException("End of document expected " + xmlReader.getLocation());
            }
            return false;
        }
        //  Read log event
        try {
            xmlReader.require(XMLEvent.START_ELEMENT, null, "line");
        } catch (XMLStreamException e) {
            throw new IOException(e.getMessage(), e);
        }

        // When both date and time are missing, the time becomes MIN_VALUE.
        eventTime = parseTime();

        String levelString = xmlReader.getAttributeValue(null, "level");
        if (levelString == null) throw new IOException("Attribute level is missing " + xmlReader.getLocation());
        int levelInt;
        try {
            levelInt = TextUtils.parseInt(levelString);
        } catch (NumberFormatException e) {
            throw new IOException("Can not parse level " + levelString + " " + xmlReader.getLocation());
        }
        // The level attribute is a number, so "2" gives WARN. An out-of-range value such as "7"
        // makes PiLogLevel.get return null, which is reported below.
        level = PiLogLevel.get(levelInt);
        if (level == null) throw new IOException("Unknown level " + levelString + " " + xmlReader.getLocation());

        eventCode = xmlReader.getAttributeValue(null, "eventCode");
        message = xmlReader.getAttributeValue(null, "description");
        if (message == null)
            throw new IOException("Attribute description is missing " + xmlReader.getLocation());
        // This reverses the writer's escaping: a backslash followed by n in the attribute becomes
        // a real line break.
        message = TextUtils.replaceAll(message, "\\n", "\n");

        try {
            // The line element must be empty: the next tag has to be its own end tag.
            xmlReader.nextTag();
            xmlReader.require(XMLEvent.END_ELEMENT, null, "line");
            xmlReader.nextTag();
        } catch (XMLStreamException e) {
            throw new IOException(e.getMessage(), e);
        }
        return true;
    }

    /**
     * Both attributes missing gives MIN_VALUE, and only one of them missing is an error. A dot in
     * the time picks the millisecond format, so "12:30:05.250" uses the SSS pattern and "12:30:05"
     * uses the plain one.
     */
    private long parseTime() throws IOException {
        final String dateString = xmlReader.getAttributeValue(null, "date");
        final String timeString = xmlReader.getAttributeValue(null, "time");
        if (dateString == null && timeString == null) {
            return Long.MIN_VALUE;
        }
        if (dateString == null)
            throw new IOException("Invalid pi_diag format. Attribute date is missing");
        if (timeString == null)
            throw new IOException("Invalid pi_diag format. Attribute time is missing");
        try {
            final long eventTime;
            if (timeString.contains(".")) {
                eventTime = fastDateFormatWithMillies.parseToMillis(dateString, timeString);
            } else {
                eventTime = fastDateFormat.parseToMillis(dateString, timeString);
            }
            return eventTime;
        } catch (ParseException e) {
            throw new IOException("Invalid date or time detected:  " + dateString + " " + timeString);
        }
    }

    public PiLogLevel getLevel() {
        if (level == null)
            throw new IllegalStateException("First call next()");
        return level;
    }

    /**
     * The check is on message, not eventCode, because eventCode may be null for a valid event.
     */
    public String getEventCode() {
        if (message == null)
            throw new IllegalStateException("First call next()");
        return eventCode;
    }


    /**
     * This has no guard. Before next, or for a line without date and time, it returns
     * Long.MIN_VALUE.
     */
    public long getEventTime() {
        return eventTime;
    }

    public String getMessage() {
        if (message == null)
            throw new IllegalStateException("First call next()");
        return message;
    }

    @Override
    public void close() throws IOException {
        // The finally block makes sure an owned stream is closed even when closing the XML reader
        // fails.
        try {
            xmlReader.close();
        } catch (XMLStreamException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            if (ownsInputStream) inputStream.close();
        }
    }
}
