/*
 * Unwraps a SOAP-style response whose PI time-series payload is embedded as text or CDATA, and
 * passes that payload to a delegate parser. parse scans the outer events, noting when the element
 * named by responseMethod and a return element open. The matching text is read through
 * XmlStreamReaderWrapper as a Reader, a new stream reader is built on it, and the delegate parses
 * it into the same handler. A Fault element ends parsing with an IOException built by
 * readFaultCode.
 */
package nl.ixvodex.fews.pi;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.io.AutoCloseableXMLStreamReader;
import nl.ixvodex.util.io.XmlParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PiTimeSeriesResponseParser implements XmlParser<TimeSeriesContentHandler> {
    private static final Logger log = LogManager.getLogger();

    /**
     * Local name of the response element; it also names the request type in fault messages.
     */
    private final String responseMethod;
    private final XmlParser<TimeSeriesContentHandler> parser;
    private boolean verboseLogging = false;
    final XMLInputFactory factory;

    public PiTimeSeriesResponseParser(final String responseMethod, final XmlParser<TimeSeriesContentHandler> parser) {
        this.responseMethod = responseMethod;
        this.parser = parser;
        factory = XMLInputFactory.newInstance();
    }

    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }

    @Override
    public void parse(
        final XMLStreamReader reader,
        final String name,
        final TimeSeriesContentHandler handler)
        throws Exception {
        // inReturn is cleared after each delegated block, so later text needs another return start
        // tag; inResponse stays set for the rest of the document.
        boolean inReturn = false;
        boolean inResponse = false;

        final XMLInputFactory inputFactory = XmlUtils.getInputFactory();
        while (reader.hasNext()) {
            switch (reader.next()) {
                case XMLStreamConstants.START_ELEMENT:
                    // readFaultCode consumes the remaining outer events and always throws, so
                    // nothing after a Fault element is parsed.
                    if (reader.getLocalName().equals("Fault")) {
                        readFaultCode(reader, responseMethod);
                    } else if (reader.getLocalName().equals(responseMethod)) {
                        inResponse = true;
                    } else if (reader.getLocalName().equals("return")) {
                        inReturn = true;
                    }
                    break;
                // CDATA is delegated once the response element has been seen, with or without an
                // open return element.
                case XMLStreamConstants.CDATA:
                    if (inResponse) {
                        log("Start parsing CDATA block");
                        // The wrapper advances the outer reader past this text and any directly
                        // following character events; when the text is read to its end, the event
                        // that stopped it is skipped by this loop's next call to next().
                        try (final Reader stream = new XmlStreamReaderWrapper(reader)) {
                            // Closing the wrapper does nothing, so the outer reader stays open for
                            // this loop after the nested reader is closed.
                            try (final AutoCloseableXMLStreamReader reader1 = new AutoCloseableXMLStreamReader(inputFactory.createXMLStreamReader(stream), stream)) {
                                parser.parse(reader1, name, handler);
                            }
                        }
                        log("Finished parsing CDATA block");
                        inReturn = false;
                    }
                    break;
                case XMLStreamConstants.CHARACTERS:
                    // Plain text needs both flags, so whitespace outside a return element inside
                    // the response is ignored.
                    if (inReturn && inResponse) {
                        log("Start parsing Text block");
                        try (final Reader stream = new XmlStreamReaderWrapper(reader)) {
                            try (final AutoCloseableXMLStreamReader reader1 = new AutoCloseableXMLStreamReader(inputFactory.createXMLStreamReader(stream), stream)) {
                                parser.parse(reader1, name, handler);
                            }
                        }
                        log("Finished parsing Text block");
                        inReturn = false;
                    }
                    break;
            }
        }
    }

    /**
     * Reads to the end of the stream gathering faultcode and faultstring text, then always throws
     * an IOException with both, where a missing element leaves null. Any end tag clears both
     * flags, and each text event replaces the last, so text split over several events keeps only
     * its final piece.
     */
    private void readFaultCode(
        final XMLStreamReader reader,
        final String requestType)
        throws XMLStreamException, IOException {
        String faultCode = null;
        String faultString = null;
        boolean inFaultCode = false;
        boolean inFaultString = false;
        while (reader.hasNext()) {
            switch (reader.next()) {
                case XMLStreamConstants.START_ELEMENT:
                    if (reader.getLocalName().equals("faultcode")) {
                        inFaultCode = true;
                    } else if (reader.getLocalName().equals("faultstring")) {
                        inFaultString = true;
                    }
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    inFaultCode = false;
                    inFaultString = false;
                    break;
                case XMLStreamConstants.CHARACTERS:
                    if (inFaultCode) {
                        faultCode = new String(reader.getTextCharacters(), reader.getTextStart(), reader.getTextLength());
                    } else if (inFaultString) {
                        faultString = new String(reader.getTextCharacters(), reader.getTextStart(), reader.getTextLength());
                    }
                    break;
            }
        }
        throw new IOException(String.format("Error returned for request type %s: code=%s, message=%s", requestType, faultCode, faultString));
    }

    /**
     * Uses info only when verbose logging is on and info is enabled; otherwise it uses debug if
     * that is enabled.
     */
    private void log(String s) {
        if (log.isInfoEnabled() && verboseLogging) {
            log.info(s);
        } else if (log.isDebugEnabled()) {
            log.debug(s);
        }
    }

    // Exposes the text of the current and directly following character events as a reader, so
    // characters outside Latin-1 pass unchanged
    private class XmlStreamReaderWrapper extends Reader {
        private final XMLStreamReader reader;
        /**
         * One refill copies at most 1024 chars of the current event's text.
         */
        private final char[] textBuffer = new char[1024];
        /**
         * Starts at -1 so the first read() always fetches text before returning a char.
         */
        private int bufferIndex = -1;
        /**
         * Offset into the current event's text already copied; reset to 0 when the outer reader
         * advances.
         */
        private int totalReadCount = 0;
        private int readCount = 0;
        /**
         * Cleared once the event after the text is not CHARACTERS, ending the stream when the
         * buffer is used up.
         */
        private boolean hasNext = true;

        public XmlStreamReaderWrapper(final XMLStreamReader reader) {
            // The reader must be on a character or CDATA event, because read() takes its text from
            // the current event.
            Arguments.require.notNull(reader).isTrue(reader.isCharacters() || reader.getEventType() == XMLStreamConstants.CDATA);
            this.reader = reader;
        }

        @Override
        public int read() throws IOException {
            // Example: a 2500-char event refills with 1024, 1024 and 452 chars; after the third,
            // totalReadCount hits 2500, the outer reader advances, and hasNext records whether a
            // further CHARACTERS event continues the text.
            if (bufferIndex == -1 || bufferIndex >= readCount) {
                if (!hasNext) return -1;
                try {
                    readCount = reader.getTextCharacters(totalReadCount, textBuffer, 0, textBuffer.length);
                    totalReadCount += readCount;
                    if (totalReadCount >= reader.getTextLength()) {
                        // A following CDATA event ends the stream, even when a CDATA block started
                        // it.
                        hasNext = reader.hasNext() && reader.next() == XMLStreamConstants.CHARACTERS;
                        totalReadCount = 0;
                    }
                    // An event with no text left ends the stream.
                    if (readCount <= 0) return -1;
                } catch (XMLStreamException e) {
                    throw new IOException(e);
                }
                bufferIndex = 0;
            }
            return textBuffer[bufferIndex++];
        }

        @Override
        public int read(char[] chars, int offset, int length) throws IOException {
            // Returns -1 only when no char was read, otherwise the count, which can be less than
            // length at the end; a length of 0 returns 0.
            for (int i = 0; i < length; i++) {
                final int c = read();
                if (c == -1) return i == 0 ? -1 : i;
                chars[offset + i] = (char) c;
            }
            return length;
        }

        /**
         * Empty on purpose: the outer reader belongs to the caller's parse loop, which continues
         * after the nested parse.
         */
        @Override
        public void close() {
        }
    }
}
