/*
 * Serialises a LogMessage as XML onto a character writer, in the flat layout that LogMessage.parse
 * reads when the schema is not the old one. The constructor wraps the writer in a stream writer,
 * and write emits the declaration, the message element with its set attributes and the encoded
 * text. close must follow to end the document and close both writers. The event time is split into
 * separate GMT date and time attributes.
 */
package nl.ixvodex.util.logmessage;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.XmlUtils;

public class LogMessageWriter implements Closeable {
    @SuppressWarnings({"StaticVariableMayNotBeInitialized"})
    private static /*readonly*/ FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd", TimeZoneUtils.GMT, Locale.US, null);

    @SuppressWarnings({"StaticVariableMayNotBeInitialized"})
    private static /*readonly*/ FastDateFormat timeFormat = FastDateFormat.getInstance("HH:mm:ss", TimeZoneUtils.GMT, Locale.US, null);

    private final XMLStreamWriter xmlWriter;
    private final Closeable closeable;

    public LogMessageWriter(final Writer writer) throws Exception {
        if (writer == null)
            throw new IllegalArgumentException("writer == null");

        try {
            this.xmlWriter = XmlUtils.createStreamWriter(writer, "logMessage.xml");
        } catch (XMLStreamException e) {
            // If the stream writer cannot be created, the given writer is closed here because no
            // close() call will follow, and the error is rethrown as IOException.
            writer.close();
            throw new IOException(e);
        }
        this.closeable = writer;
    }

    public void write(final LogMessage message) throws Exception {
        if (message == null)
            throw new IllegalArgumentException("message == null");

        xmlWriter.writeStartDocument();
        xmlWriter.writeStartElement("message");

        try {
            if (message.getUserId() != null)
                xmlWriter.writeAttribute("userId", message.getUserId());

            if (message.getTopologyNodeId() != null)
                xmlWriter.writeAttribute("topologyNodeId", message.getTopologyNodeId());

            if (message.getAreaId() != null)
                xmlWriter.writeAttribute("areaId", message.getAreaId());

            if (message.getTemplateId() != null)
                xmlWriter.writeAttribute("templateId", message.getTemplateId());

            // Long.MIN_VALUE marks an unset time, so both attributes are left out together,
            // matching the both-absent case in parseEventDateTime.
            if (message.getEventTime() != Long.MIN_VALUE) {
                xmlWriter.writeAttribute("eventDate", dateFormat.format(message.getEventTime()));
                xmlWriter.writeAttribute("eventTime", timeFormat.format(message.getEventTime()));
            }

            // Encode all '\n' line breaks into the two characters '\\n'; LogMessage.parse decodes them again
            String text = TextUtils.replaceAll(message.getText(), "\n", "\\n");
            xmlWriter.writeCharacters(text);

            // Only the message element is ended here; the document itself is ended in close.
            xmlWriter.writeEndElement();
        } catch (final XMLStreamException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public void close() throws IOException {
        try {
            try {
                xmlWriter.writeEndDocument();
                xmlWriter.close();
            } finally {
                // The finally closes the underlying writer even when ending the document fails.
                closeable.close();
            }
        } catch (XMLStreamException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
