package nl.ixvodex.util;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

import nl.ixvodex.util.io.UncloseableInputStream;

/**
 * Reads gzip data (RFC 1952), including several members written one after the other. Unlike
 * java.util.zip.GZIPInputStream it does not ask available() whether another member follows, so a
 * source that reports 0 while more members come is still read to the end. The state (in, eos,
 * crc, inf, len) and readHeader are open to subclasses so a stream can be reused for new input.
 */
public class SafeGZipInputStream extends InflaterInputStream {
    private static final int FHCRC = 2;
    private static final int FEXTRA = 4;
    private static final int FNAME = 8;
    private static final int FCOMMENT = 16;

    protected CRC32 crc = new CRC32();
    protected boolean eos;
    private boolean closed = false;

    public SafeGZipInputStream(InputStream in, int size) throws IOException {
        super(in, new Inflater(true), size);
        try {
            readHeader(in);
        } catch (IOException e) {
            inf.end();
            throw e;
        }
    }

    public SafeGZipInputStream(InputStream in) throws IOException {
        this(in, 512);
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        if (closed) throw new IOException("Stream closed");
        if (eos) return -1;
        int n = super.read(buf, off, len);
        if (n == -1) {
            if (readTrailer())
                eos = true;
            else
                return read(buf, off, len);
        } else {
            crc.update(buf, off, n);
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        if (closed) return;
        inf.end();
        in.close();
        closed = true;
        eos = true;
    }

    /**
     * Reads a member header and returns its length in bytes. The CRC is reset for the member's
     * data.
     */
    protected int readHeader(InputStream in) throws IOException {
        CheckedInputStream headerIn = new CheckedInputStream(in, crc);
        crc.reset();
        if (readUnsignedShort(headerIn) != 0x8b1f) throw new ZipException("Not in GZIP format");
        if (readUnsignedByte(headerIn) != 8) throw new ZipException("Unsupported compression method");
        int flags = readUnsignedByte(headerIn);
        // modification time (4), extra flags (1) and operating system (1)
        skipBytes(headerIn, 6);
        int n = 10;
        if ((flags & FEXTRA) == FEXTRA) {
            int extraLength = readUnsignedShort(headerIn);
            skipBytes(headerIn, extraLength);
            n += extraLength + 2;
        }
        if ((flags & FNAME) == FNAME) n += skipZeroTerminated(headerIn);
        if ((flags & FCOMMENT) == FCOMMENT) n += skipZeroTerminated(headerIn);
        if ((flags & FHCRC) == FHCRC) {
            int expected = (int) crc.getValue() & 0xffff;
            if (readUnsignedShort(headerIn) != expected) throw new ZipException("Corrupt GZIP header");
            n += 2;
        }
        crc.reset();
        return n;
    }

    /**
     * Checks the trailer of the member just inflated. Returns true at the end of the data, false
     * when another member follows and the inflater is ready for it.
     */
    private boolean readTrailer() throws IOException {
        int remaining = inf.getRemaining();
        // The trailer may be partly in the inflater's unread input and partly still in the source.
        InputStream trailerIn = remaining > 0 ? new SequenceInputStream(new ByteArrayInputStream(buf, len - remaining, remaining), new UncloseableInputStream(in)) : in;
        if (readUnsignedInt(trailerIn) != crc.getValue() || readUnsignedInt(trailerIn) != (inf.getBytesWritten() & 0xffffffffL))
            throw new ZipException("Corrupt GZIP trailer");

        int headerLength;
        try {
            headerLength = readHeader(trailerIn);
        } catch (IOException e) {
            // Nothing more, or bytes that are not a gzip member: the data ends here.
            return true;
        }
        inf.reset();
        int used = 8 + headerLength;
        if (remaining > used) inf.setInput(buf, len - remaining + used, remaining - used);
        return false;
    }

    private static long readUnsignedInt(InputStream in) throws IOException {
        long low = readUnsignedShort(in);
        return (long) readUnsignedShort(in) << 16 | low;
    }

    private static int readUnsignedShort(InputStream in) throws IOException {
        int b = readUnsignedByte(in);
        return readUnsignedByte(in) << 8 | b;
    }

    private static int readUnsignedByte(InputStream in) throws IOException {
        int b = in.read();
        if (b == -1) throw new EOFException();
        return b;
    }

    private static int skipZeroTerminated(InputStream in) throws IOException {
        int n = 1;
        while (readUnsignedByte(in) != 0) n++;
        return n;
    }

    private static void skipBytes(InputStream in, int n) throws IOException {
        for (int i = 0; i < n; i++) readUnsignedByte(in);
    }
}
