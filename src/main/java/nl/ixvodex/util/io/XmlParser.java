package nl.ixvodex.util.io;

import javax.xml.stream.XMLStreamReader;

/**
 * Parser of XML content, read through a StAX stream reader.
 *
 * @param <H> the type of the header
 */
public interface XmlParser<H> extends Parser<H> {

    /**
     * Parses the XML from the reader into the header.
     *
     * @param reader          reader positioned at the start of the document
     * @param virtualFileName name of the source, for messages
     * @param header          output object or container
     * @throws Exception on parsing error
     */
    void parse(XMLStreamReader reader, String virtualFileName, H header) throws Exception;
}
