/*
 * Splits serializing into a start, a content and an end step; the default serialize calls them in
 * that order, passing the writer and location only to the start step.
 */
package nl.ixvodex.util.io;

public interface TextChunkedSerializer<C> extends TextSerializer<C> {

    void serializeStartDocument(LineWriter lineWriter, String location) throws Exception;

    void serializeContent(C content) throws Exception;

    void serializeEndDocument() throws Exception;

    @Override
    default void serialize(C content, LineWriter lineWriter, String location) throws Exception {
        serializeStartDocument(lineWriter, location);
        serializeContent(content);
        serializeEndDocument();
    }
}
