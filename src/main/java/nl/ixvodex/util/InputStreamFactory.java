package nl.ixvodex.util;

import java.io.IOException;

import nl.ixvodex.util.io.FastBufferedInputStream;

/**
 * Each call supplies a new stream, so the same source can be read more than once.
 */
public interface InputStreamFactory {

    /**
     * @return a new InputStream, which the caller should close on conclusion.
     */
    FastBufferedInputStream createInputStream() throws IOException;

}
