/*
 * Writes a diagnostics XML document: a Diag root with a header, then one empty line element per
 * log event. The constructors write the header at once. writeLogEvent appends lines, and close
 * writes the end tags. Only versions 1.2 and 1.28 are accepted. Versions above 1.2 also write a
 * time zone element before the first line, and write date and time attributes whenever an event
 * time is given.
 */
package nl.ixvodex.fews.pi;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.XmlUtils;

public class PiDiagnosticsWriter implements Closeable {
    private final XMLStreamWriter xmlWriter;
    /**
     * Date and time are formatted separately because they go into separate attributes. Both start
     * in GMT and are switched to timeZone on the first event for versions above 1.2.
     */
    private final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd", TimeZoneUtils.GMT, Locale.US, null);
    private final FastDateFormat timeFormat = FastDateFormat.getInstance("HH:mm:ss", TimeZoneUtils.GMT, Locale.US, null);
    private final PiVersion version;
    private TimeZone timeZone = TimeZoneUtils.GMT;
    /**
     * This records whether the first event has been written. The time zone element and the format
     * switch happen only once, at that point.
     */
    private boolean logEventWritten = false;

    /**
     * File and stream constructors without a version default to 1.2, which writes neither
     * date/time attributes nor a time zone element.
     */
    PiDiagnosticsWriter(File file) throws IOException {
        this(PiUtils.newOutputStream(file), file.getPath(), PiVersion.VERSION_1_2);
    }

    PiDiagnosticsWriter(File file, PiVersion version) throws IOException {
        this(PiUtils.newOutputStream(file), file.getPath(), version);
    }

    public PiDiagnosticsWriter(Writer writer, String systemId) throws IOException {
        this(writer, systemId, PiVersion.VERSION_1_2);
    }

    PiDiagnosticsWriter(OutputStream outputStream, String systemId) throws IOException {
        this(outputStream, systemId, PiVersion.VERSION_1_2);
    }

    public PiDiagnosticsWriter(Writer writer, String systemId, PiVersion version) throws IOException {
        Arguments.require.notNull(writer).notNull(version);
        checkVersion(version);
        this.version = version;
        try {
            this.xmlWriter = XmlUtils.createStreamWriter(writer, systemId);
            writeHeader();
        } catch (Exception e) {
            try {
                // On failure the writer is closed and the error is rethrown as an IOException.
                // Close errors are ignored so they don't hide the first error.
                writer.close();
            } catch (IOException ignore) {
            }
            throw new IOException(e.getMessage(), e);
        }
    }

    PiDiagnosticsWriter(OutputStream outputStream, String systemId, PiVersion version) throws IOException {
        Arguments.require.notNull(outputStream).notNull(version);
        checkVersion(version);
        this.version = version;
        try {
            this.xmlWriter = XmlUtils.createStreamWriter(outputStream, systemId);
            writeHeader();
        } catch (Exception e) {
            outputStream.close();
            throw new IOException(e.getMessage(), e);
        }
    }

    private static void checkVersion(PiVersion version) throws IOException {
        // Versions are compared by their integer id. Any version other than 1.2 or 1.28 is
        // rejected before output is created.
        if (version.getIntId() != PiVersion.VERSION_1_2.getIntId() && version.getIntId() != PiVersion.VERSION_1_28.getIntId()) {
            throw new IOException(version + " is not supported. Use version 1.2 (default) or 1.28");
        }
    }

    private void writeHeader() throws XMLStreamException {
        xmlWriter.writeStartDocument();
        xmlWriter.writeStartElement("Diag");
        xmlWriter.setDefaultNamespace("http://www.ixvodex.nl/fews/PI");
        xmlWriter.writeNamespace("", "http://www.ixvodex.nl/fews/PI");
        xmlWriter.writeAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        xmlWriter.writeAttribute("xsi:schemaLocation", PiSchemaLocations.get("pi_diag.xsd"));
        xmlWriter.writeAttribute("version", version.toString());
        // Flushing here puts the header into the output before any event is written.
        xmlWriter.flush();
    }

    public PiVersion getVersion() {
        return version;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * A new zone only has an effect if it is set before the first writeLogEvent, because the zone
     * is written and applied to the formats just once.
     */
    public void setTimeZone(TimeZone timeZone) {
        Arguments.require.notNull(timeZone);
        this.timeZone = timeZone;
    }

    public void writeLogEvent(
        final PiLogLevel level,
        final String eventCode,
        final String message) throws IOException {
        // Long.MIN_VALUE means there is no event time, so no date or time attributes are written.
        writeLogEvent(level, eventCode, Long.MIN_VALUE, message);
    }

    public void writeLogEvent(
        final PiLogLevel level,
        final String eventCode,
        final long eventTime,
        final String message
    ) throws IOException {

        if (!logEventWritten) {
            // The time zone element has to come before the first line, so it is written here,
            // inside the first-event branch.
            if (version.getIntId() > PiVersion.VERSION_1_2.getIntId()) {
                writeTimeZone();
                dateFormat.setTimeZone(timeZone);
                timeFormat.setTimeZone(timeZone);
            }
            logEventWritten = true;
        }

        try {
            xmlWriter.writeEmptyElement("line");

            // For example, event time 0 in GMT gives date "1970-01-01" and time "00:00:00".
            // Milliseconds are never written, so the reader's plain-time format reads these back.
            if (eventTime != Long.MIN_VALUE && version.getIntId() > PiVersion.VERSION_1_2.getIntId()) {
                final String date = dateFormat.format(eventTime);
                xmlWriter.writeAttribute("date", date);

                final String time = timeFormat.format(eventTime);
                xmlWriter.writeAttribute("time", time);
            }

            xmlWriter.writeAttribute("level", level.getLevelAsString());

            if (eventCode != null)
                xmlWriter.writeAttribute("eventCode", eventCode);

            // Line breaks are escaped as a backslash followed by n, keeping the attribute on one
            // line. PiDiagnosticsReader reverses this.
            final String description = TextUtils.replaceAll(message, "\n", "\\n");
            xmlWriter.writeAttribute("description", description);
            // A flush after each event keeps the output current even if close is never reached.
            xmlWriter.flush();
        } catch (XMLStreamException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * A zone that uses daylight saving is written by its ID. Otherwise only its fixed offset in
     * hours is written.
     */
    private void writeTimeZone() throws IOException {
        try {
            if (timeZone.useDaylightTime()) {
                PiSerializerUtils.writeElement(xmlWriter, "daylightSavingObservingTimeZone", timeZone.getID());
            } else {
                PiSerializerUtils.writeElement(xmlWriter, "timeZone", String.valueOf(TimeZoneUtils.getTimeZoneOffsetHours(timeZone)));
            }
        } catch (XMLStreamException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public void close() throws IOException {
        try {
            try {
                // This ends the Diag root opened in writeHeader. The finally block closes the StAX
                // writer even if ending the document fails.
                xmlWriter.writeEndElement();
                xmlWriter.writeEndDocument();
            }
            finally {
                xmlWriter.close();
            }
        } catch (XMLStreamException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

}
