package nl.ixvodex.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Interface till a collection of bytes.
 */
public interface Resource
{
    /**
     * @return a new input stream
     */
    public InputStream createInputStream() throws IOException;

    /**
     * @return the size of the resource
     */
    public long size() throws IOException;

    /**
     * @return te bytes of the resource. The call will wait for data, use
     *         {@link #getBytesNonBlocking()}}
     */
    public byte[] getBytes() throws IOException;

    /**
     * @return the bytes or null no data already available, Useful for showing
     *         immediate information to user
     */
    public byte[] getBytesNonBlocking( );

    /**
     * @return File or URL used to retrieve data from
     */
    public String getLocation();
}
