/*
 * Limits a wrapped stream to a fixed number of bytes. Each read, skip and available call is capped
 * at the bytes still left, and once length bytes are used up the stream reports end of stream even
 * if the wrapped stream holds more. Array reads that meet the wrapped stream's end first throw
 * EOFException.
 */
package nl.ixvodex.util.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class FixedLengthInputStream extends InputStreamWrapper
{
    private final long length;
    private long read = 0;

    public FixedLengthInputStream(final InputStream inputStream, final long length)
    {
        super(inputStream);
        this.length = length;
    }

    public int read() throws IOException
    {
        if(read >= length)
            return -1;
        ++read;
        return super.read();
    }

    public int read(final byte[] b) throws IOException
    {
        if(read>=length)
            return -1;
        // Asks for no more than what remains. With length 10, read 8 and a 100-byte buffer, only 2
        // bytes are requested, so the count can never pass length.
        final int count = super.read(b, 0, (int)Math.min(b.length, length-read));
        if(count == -1)
            throw new EOFException();
        read += count;
        return count;
    }

    public int read(final byte[] b, final int off, final int len) throws IOException
    {
        if(read >= length)
            return -1;
        final int count = super.read(b, off, (int)Math.min(len, length-read));
        if(count == -1)
            throw new EOFException();
        read += count;
        return count;
    }

    public long skip(final long n) throws IOException
    {
        if(read >= length)
            return 0;
        final long skipped = super.skip(Math.min(n, length-read));
        if(skipped < 0)
            throw new IOException();
        read += skipped;
        return skipped;
    }

    public int available() throws IOException
    {
        return (int)Math.min(super.available(), length-read);
    }
}
