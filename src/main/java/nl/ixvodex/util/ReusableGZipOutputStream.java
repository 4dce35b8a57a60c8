/*
 * Lets one gzip writer and its deflater produce many gzip streams in turn. setOutputStream writes
 * a gzip header to the new target and resets checksum and deflater. close finishes and closes that
 * target once, and dispose ends the deflater when the writer is done for good.
 */
package nl.ixvodex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import nl.ixvodex.util.io.ChunkedByteArrayOutputStream;
import nl.ixvodex.util.io.ExtendedGZIPOutputStream;

public class ReusableGZipOutputStream extends ExtendedGZIPOutputStream {

    private static final byte[] HEADER_BYTES;
    static {
        ChunkedByteArrayOutputStream buffer = new ChunkedByteArrayOutputStream();
        // GZIPOutputStream writes its header in its constructor, so the buffer is read before
        // close adds a trailer and holds only the header bytes.
        try (GZIPOutputStream gzip = new GZIPOutputStream(buffer)) {
            HEADER_BYTES = buffer.toByteArray();
        } catch (IOException e) {
            throw new Error(e.getMessage(), e);
        }
    }

    private boolean closed = false;

    public ReusableGZipOutputStream() throws IOException {
        super(new ByteArrayOutputStream(),8192,Deflater.DEFAULT_COMPRESSION);
    }

    public ReusableGZipOutputStream(int level, int strategy) throws IOException {
        super(new ByteArrayOutputStream(),8192,level,strategy);
    }

    public final void setOutputStream(OutputStream out) throws IOException {
        this.out = out;
        out.write(HEADER_BYTES);
        closed = false;
        crc.reset();
        def.reset();
    }

    @Override
    public void close() throws IOException {
        // The closed flag makes repeat calls do nothing until setOutputStream clears it for the
        // next target.
        if (closed) {
            return;
        }
        this.finish();
        out.close();
        closed = true;
    }

    public final void dispose() {
        def.end();
    }
}
