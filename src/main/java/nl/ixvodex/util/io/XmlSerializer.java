package nl.ixvodex.util.io;

import javax.xml.stream.XMLStreamWriter;

/**
 * Serializer of content as XML, written through a StAX stream writer.
 *
 * @param <C> the type of the content
 */
public interface XmlSerializer<C> extends Serializer<C> {

    /**
     * Serializes the content to the writer.
     *
     * @param content         content to be serialized
     * @param writer          XML stream writer
     * @param virtualFileName name of the target, for messages
     * @throws Exception on serialization error
     */
    void serialize(C content, XMLStreamWriter writer, String virtualFileName) throws Exception;
}
