package nl.ixvodex.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Writes characters as ISO-8859-1 bytes and every character above 0xFF as a Java unicode escape
 * (backslash u followed by four hex digits), the encoding that Properties.load reads.
 */
public final class EscapeUnicodeWriter extends Writer {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private final OutputStream out;

    public EscapeUnicodeWriter(OutputStream out) {
        this.out = out;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        for (int i = off, n = off + len; i < n; i++) {
            char c = cbuf[i];
            if (c <= 0xFF) {
                out.write(c);
                continue;
            }
            out.write('\\');
            out.write('u');
            out.write(HEX_DIGITS[(c >> 12) & 0xF]);
            out.write(HEX_DIGITS[(c >> 8) & 0xF]);
            out.write(HEX_DIGITS[(c >> 4) & 0xF]);
            out.write(HEX_DIGITS[c & 0xF]);
        }
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
