package nl.ixvodex.util.io;

/**
 * Serializer of content as text, written line by line.
 *
 * @param <C> the type of the content
 */
public interface TextSerializer<C> extends Serializer<C> {

    /**
     * Serializes the content to the writer.
     *
     * @param content         content to be serialized
     * @param writer          line writer of the target
     * @param virtualFileName name of the target, for messages
     * @throws Exception on serialization error
     */
    void serialize(C content, LineWriter writer, String virtualFileName) throws Exception;
}
