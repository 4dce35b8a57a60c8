/*
 * Lets one gzip reader and its inflater decode many streams in turn. setInputStream points it at a
 * new source and reads that source's header, and close closes only the current source. dispose
 * ends the inflater once the reader is no longer needed.
 */
package nl.ixvodex.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

import nl.ixvodex.util.io.ChunkedByteArrayOutputStream;
import nl.ixvodex.util.io.FastByteArrayInputStream;

public class ReusableGZipInputStream extends SafeGZipInputStream {

    /**
     * A complete gzip stream of ten zero bytes, so the constructor has a valid header to read
     * before any real source is set.
     */
    private static final byte[] DUMMY_GZ_BYTES;
    static {
        try {
            ChunkedByteArrayOutputStream buffer = new ChunkedByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(buffer)) {
                gzip.write(new byte[10]);
            }
            DUMMY_GZ_BYTES = buffer.toByteArray();
        } catch (IOException e) {
            throw new Error(e.getMessage(), e);
        }
    }

    public ReusableGZipInputStream() throws IOException {
        super(new FastByteArrayInputStream(DUMMY_GZ_BYTES),32768);
    }

    /**
     * Clears end-of-stream, checksum, inflater and length before reading the new header, so
     * nothing from the previous stream carries over.
     */
    public final void setInputStream(InputStream in) throws IOException {
        this.in = in;
        this.eos = false;
        crc.reset();
        inf.reset();
        len = 0;
        readHeader(in);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    public final void dispose() {
        inf.end();
    }

}
