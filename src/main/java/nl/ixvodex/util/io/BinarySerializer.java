package nl.ixvodex.util.io;

import java.io.BufferedOutputStream;

/**
 * Each default serialize overload calls the other. An implementation must override at least one,
 * or it recurses endlessly.
 */
public interface BinarySerializer<C> extends Serializer<C>
{
    /**
     * Serialize given object to given buffered binary output stream.
     *
     * @param object                container to be serialized
     * @param bufferedOutputStream  buffered output stream
     * @param name                  output stream name
     * @throws Exception generic error
     */
    default void serialize(final C object, BufferedOutputStream bufferedOutputStream, String name) throws Exception
    {
        // The stream is wrapped through FastBufferedOutputStream.create instead of cast.
        serialize(object, FastBufferedOutputStream.create(bufferedOutputStream), name);
    }

    /**
     * Serialize given object to given buffered binary output stream.
     *
     * @param object                     container to be serialized
     * @param fastBufferedOutputStream   buffered output stream
     * @param name                       output stream name
     * @throws Exception generic serialization error
     */
    default void serialize(final C object, FastBufferedOutputStream fastBufferedOutputStream, String name) throws Exception
    {
        serialize(object, (BufferedOutputStream) fastBufferedOutputStream, name);
    }

}
