package nl.ixvodex.util.io;

import java.io.BufferedInputStream;

/**
 * Each default parse overload calls the other. An implementation must override at least one, or
 * parsing recurses until StackOverflowError.
 */
public interface BinaryParser<H> extends Parser<H>
{
    /**
     * Parse data from given binary input stream decorator as an object of
     * given type <code>H</code> header type.
     *
     * @param bufferedInputStream buffered binary input stream decorator
     * @param name                display name of input stream
     * @param object              output object or container
     * @throws Exception on parsing error
     */
    default void parse(BufferedInputStream bufferedInputStream, final String name, final H object) throws Exception
    {
        // A stream that is not already a FastBufferedInputStream is wrapped in one by create.
        parse(FastBufferedInputStream.create(bufferedInputStream), name, object);
    }

    /**
     * Parse data from given binary input stream decorator as an object of
     * given type <code>H</code> header type.
     *
     * @param fastBufferedInputStream buffered binary input stream decorator
     * @param name                    display name of input stream
     * @param object                  output object or container
     * @throws Exception on parsing error
     */
    default void parse(FastBufferedInputStream fastBufferedInputStream, final String name, final H object) throws Exception
    {
        parse((BufferedInputStream) fastBufferedInputStream, name, object);
    }

}
