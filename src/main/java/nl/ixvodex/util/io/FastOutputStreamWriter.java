/*
 * Lets callers mix encoded character writes and raw byte writes on one OutputStream and keep them
 * in call order. It does this by flushing the writer's encoder before any raw bytes go out.
 */
package nl.ixvodex.util.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;

/**
 * An OutputStreamWriter variant that allows writing directly to the underlying OutputStream in addition to writing
 * through this Writer.
 *
 * Any chars written through this writer are flushed before writing to the OutputStream directly.
 */
public class FastOutputStreamWriter extends OutputStreamWriter {

    private final OutputStream out;
    /**
     * Starts true, so the first raw byte write flushes first; string and char-array writes set it
     * again.
     */
    private boolean unflushedChars = true;
    private final boolean ascii;

    public FastOutputStreamWriter(final OutputStream out) {
        super(out);
        this.out = out;
        this.ascii = false;
    }

    public FastOutputStreamWriter(final OutputStream out, final Charset cs) {
        super(out, cs);
        this.out = out;
        // Compared by reference, so ascii is true only for the StandardCharsets.US_ASCII instance
        // itself.
        this.ascii = cs == StandardCharsets.US_ASCII;
    }

    public FastOutputStreamWriter(final OutputStream out, final CharsetEncoder enc) {
        super(out, enc);
        this.out = out;
        this.ascii = false;
    }

    @Override
    public void write(final String str) throws IOException {
        super.write(str);
        unflushedChars = true;
    }

    @Override
    public void write(final char[] cbuf, final int off, final int len) throws IOException {
        super.write(cbuf, off, len);
        unflushedChars = true;
    }

    public void write(final byte[] buf, final int off, final int len) throws IOException {
        // Without this flush, chars still buffered in the encoder would reach the stream after
        // these bytes.
        if (unflushedChars) flush();
        out.write(buf, off, len);
    }

    @Override
    public void flush() throws IOException {
        unflushedChars = false;
        super.flush();
    }

    public boolean isAscii() {
        return ascii;
    }
}
