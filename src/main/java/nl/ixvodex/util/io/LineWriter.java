/*
 * Encodes characters, strings and delimited lines straight into the byte buffer of a
 * FastBufferedOutputStream: ASCII chars are copied as bytes and other chars go through a
 * CharsetEncoder. When no charset is given, output is written as ASCII until 200 bytes are
 * buffered, and then IOUtils.getCharset guesses a charset from those bytes, falling back to the
 * platform default. Every char path goes through tryWriteAscii for the ASCII prefix and
 * writeNonAscii for the rest, and both empty a full buffer through protectedFlushBuffer. A high
 * surrogate at the end of one write is held in leftOverChar and encoded together with the first
 * char of the next write.
 */
package nl.ixvodex.util.io;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.Transaction;

/**
 * Writes characters and lines to a {@link FastBufferedOutputStream}.
 * <p/>
 * Operations on this type are not thread-safe.
 */
public final class LineWriter extends Writer {
    private final FastBufferedOutputStream outputStream;
    private String lineSeparator = System.lineSeparator(); // cannot be final, it is changed in setLineSeparator
    /**
     * Once set, by the constructor, writeBOM or a guess, it is never guessed again.
     */
    private Charset charset; // null means unknown
    private CharsetEncoder encoder = null; // initialized on demand
    /**
     * Holds a high surrogate whose low half has not arrived yet; flushLeftOverChar pairs it with
     * the next char given to writeNonAscii.
     */
    private char leftOverChar = (char) 0; // zero means no left over

    public LineWriter(File path, Charset charset, Transaction transaction) throws IOException {
        // A null charset starts detection on the first bytes written.
        this(FileUtils.newBufferedOutputStream(path, -1L, transaction), charset);
    }

    public LineWriter(FastBufferedOutputStream outputStream, Charset charset) {
        this.outputStream = outputStream;
        this.charset = charset;
    }


    public void setLineSeparator(String lnSep) {
        this.lineSeparator = lnSep;
    }

    /**
     * Must come before any other output: it fails with an illegal state once the stream holds
     * bytes. It writes the three preamble bytes and fixes the charset to UTF-8, so no guess is
     * made.
     */
    void writeBOM() throws IOException {
        ExceptionUtils.illegalStateWhen(outputStream.size() > 0, "should be first call");
        byte[] preamble = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
        outputStream.write(preamble);
        charset = StandardCharsets.UTF_8;
    }

    // *****************************************************
    // Writer decorations
    // *****************************************************

    @Override
    public void write(String str) throws IOException {
        write(str, 0, str.length());
    }

    public void writeLine(CharSequence seq) throws IOException {
        writeLine(seq.toString());
    }

    public void writeLine(String str) throws IOException {
        write(str);
        newLine();
    }

    /**
     * Quotes with the double quote char.
     */
    public void writeLine(String[] tokens, char separator) throws IOException {
        writeLine(tokens, separator, '"');
    }

    /**
     * Joins tokens with separator and ends with newLine. A null token leaves an empty field. A
     * token is quoted only when it contains the separator, and any quote chars inside it are
     * doubled; e.g. with ',' the tokens a,"b then c then null give "a,""b",c, and a quote of 0
     * turns quoting off.
     */
    public void writeLine(String[] tokens, char separator, char quote) throws IOException {
        for (int i = 0; i < tokens.length; i++) {
            if (i != 0) {
                write(separator);
            }
            String token = tokens[i];
            if (token == null) {
                continue;
            }
            if (quote != 0 && token.indexOf(separator) != -1) {
                write(quote);
                if (token.indexOf(quote) != -1) { // avoid string building
                    token = TextUtils.replaceAll(token, Character.toString(quote), Character.toString(quote) + Character.toString(quote));
                }
                write(token);
                write(quote);
            } else {
                write(token);
            }
        }
        newLine();
    }

    public void writeLine(byte[] bytes, int off, int len) throws IOException {
        write(bytes, off, len);
        newLine();
    }

    /**
     * Raw bytes skip encoding. While the charset is unknown, bytes up to offset 200 are written
     * first so the guess sees exactly 200 bytes; e.g. with 150 buffered and len 80, 50 bytes go
     * in, the charset is guessed, then the other 30 follow.
     */
    public void write(byte[] bytes, int off, int len) throws IOException {
        if (charset == null && outputStream.getCount() + len > 200) {
            int n = 200 - outputStream.getCount();
            outputStream.write(bytes, off, n);
            off += n;
            len -= n;
            // guess
            charset = IOUtils.getCharset(outputStream.getBuf(), 0, outputStream.getCount(), Charset.defaultCharset());
        }
        outputStream.write(bytes, off, len);
    }

    @Override
    public void write(int c) throws IOException {
        // A char below 128 is stored directly when the charset is known, or while under 199 bytes
        // are buffered so this byte cannot reach the 200-byte point; otherwise the char[] path
        // handles detection and encoding.
        if (c < 128 && (charset != null || outputStream.getCount() < 199)) {
            outputStream.write(c);
        } else {
            write(new char[]{(char) c}, 0, 1);
        }
    }

    @Override
    public void write(String str, int off, int len) throws IOException {
        // Same step as the byte variant, but tryWriteAscii may stop early at a non-ASCII char, and
        // the guess then runs on fewer than 200 bytes.
        if (charset == null && outputStream.getCount() + len > 200) {
            int n = tryWriteAscii(str, off, 200 - outputStream.getCount());
            off += n;
            len -= n;
            // guess
            charset = IOUtils.getCharset(outputStream.getBuf(), 0, outputStream.getCount(), Charset.defaultCharset());
        }

        // Only the part after the first non-ASCII char reaches the encoder, so pure ASCII input
        // never builds one.
        int w = tryWriteAscii(str, off, len);
        off += w;
        len -= w;
        if (len == 0) {
            return;
        }
        // Reached when a non-ASCII char shows up before 200 bytes are buffered: the encoder needs
        // a charset, so one is guessed from the bytes buffered so far.
        if (charset == null) {
            charset = IOUtils.getCharset(outputStream.getBuf(), 0, outputStream.getCount(), Charset.defaultCharset());
        }
        writeNonAscii(CharBuffer.wrap(str, off, off + len));
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        if (charset == null && outputStream.getCount() + len > 200) {
            int n = tryWriteAscii(cbuf, off, 200 - outputStream.getCount());
            off += n;
            len -= n;
            // guess
            charset = IOUtils.getCharset(outputStream.getBuf(), 0, outputStream.getCount(), Charset.defaultCharset());
        }

        int w = tryWriteAscii(cbuf, off, len);
        off += w;
        len -= w;
        if (len == 0) {
            return;
        }
        if (charset == null) {
            charset = IOUtils.getCharset(outputStream.getBuf(), 0, outputStream.getCount(), Charset.defaultCharset());
        }
        // CharBuffer.wrap on an array takes offset and length, while the String variant takes
        // start and end, hence off + len there.
        writeNonAscii(CharBuffer.wrap(cbuf, off, len));
    }

    // writes chars directly into the buffer until the first non-ascii char, returns the number of chars written
    private int tryWriteAscii(char[] cbuf, int off, int len) throws IOException {
        int count = outputStream.getCount();
        int w = 0;
        int n = len;
        byte[] buffer = outputStream.getBuf();
        // When the buffer is full, the count is stored, protectedFlushBuffer empties it, and the
        // buffer array and count are read back afresh.
        while (w < n) {
            if (count == buffer.length) {
                outputStream.setCount(count);
                outputStream.protectedFlushBuffer();
                count = outputStream.getCount();
                buffer = outputStream.getBuf();
            }
            // m is the run that fits in the free space; len shrinks by m each round, so the last
            // run ends at the input's end.
            int m = Math.min(len, buffer.length - count);

            for (int i = off, limit = off + m; i < limit; i++) {
                char c = cbuf[i];
                // The count is stored before returning so the bytes already copied stay written,
                // and w tells the caller where the non-ASCII part begins.
                if (c > 127) {
                    outputStream.setCount(count);
                    return w;
                }
                buffer[count++] = (byte) c;
                w++;
            }

            off += m;
            len -= m;
        }
        outputStream.setCount(count);
        return w;
    }

    private int tryWriteAscii(String str, int off, int len) throws IOException {
        // Strings for which TextUtils.isLatin holds are copied in bulk. Other strings are scanned
        // char by char only while the charset is unknown; with a known charset this returns 0 and
        // the whole string goes to the encoder.
        boolean isLatin = TextUtils.isLatin(str);
        if (!isLatin && charset != null) {
            return 0;
        }
        int count = outputStream.getCount();
        int w = 0;
        int n = len;
        byte[] buffer = outputStream.getBuf();
        while (w < n) {
            if (count == buffer.length) {
                outputStream.setCount(count);
                outputStream.protectedFlushBuffer();
                count = outputStream.getCount();
                buffer = outputStream.getBuf();
            }
            int m = Math.min(len, buffer.length - count);

            if (isLatin) { // first copy the chars, then loop through the bytes
                TextUtils.copyLatinBytes(str, off, off + m, buffer, count);

                // validate
                for (int i = count, limit = count + m; i < limit; i++) {
                    // A copied byte is negative when its char was 128 or higher; the count is cut
                    // back to that byte so it is overwritten later, and the w chars before it stay
                    // written.
                    int c = buffer[i];
                    if (c < 0) {
                        outputStream.setCount(i);
                        return w;
                    }
                    w++;
                }
                count += m;
            } else {
                for (int i = off, limit = off + m; i < limit; i++) {
                    char c = str.charAt(i);
                    if (c > 127) {
                        outputStream.setCount(count);
                        return w;
                    }
                    buffer[count++] = (byte) c;
                    w++;
                }
            }

            off += m;
            len -= m;
        }
        outputStream.setCount(count);
        return w;
    }

    /**
     * Encodes in chunks straight into the stream's buffer, with endOfInput false, so that a high
     * surrogate at the end of the input is left unconsumed instead of being replaced.
     */
    private void writeNonAscii(CharBuffer chars) throws IOException {
        if (encoder == null) {
            // Built once, from the charset in force at that time; unmappable chars become the
            // encoder's replacement bytes.
            encoder = charset.newEncoder().onUnmappableCharacter(CodingErrorAction.REPLACE);
        }

        // make sure left-over char is written
        flushLeftOverChar(chars);

        CoderResult result;
        while (chars.hasRemaining()) {
            int count = outputStream.getCount();
            byte[] buffer = outputStream.getBuf();
            int length = buffer.length - count;
            if (length < 4) { // a char can be 4 bytes
                outputStream.setCount(count); // reset to old position to not have duplicates
                // Flushing when fewer than 4 bytes are free leaves each encode call room for at
                // least one char's bytes.
                outputStream.protectedFlushBuffer();
                count = outputStream.getCount();
                buffer = outputStream.getBuf();
                length = buffer.length - count;
            }
            ByteBuffer bytes = ByteBuffer.wrap(buffer, count, length);
            result = encoder.encode(chars, bytes, false);
            assert result != null;
            if (bytes.position() == count) { // left-over char, the only case when position did not advance
                // 4 byte unicode characters are split into 2 chars when encoding which are independently not encodeable
                leftOverChar = chars.get();
                return;
            }

            // a character may be mapped to sequence of output bytes --> hence cannot asserted: assert chars.remaining()==0;
            //  in case of a high+low surrogate with overflow, the charBuffer point to the high block, loop will repair this.

            // tally number of bytes encoded
            int position = bytes.position();
            // The stream count moves to the end of the encoded bytes, and the CharBuffer keeps its
            // own position, so the next round resumes where encoding stopped.
            outputStream.setCount(position);
        }
    }

    /**
     * Runs before the main loop of writeNonAscii, so the held high surrogate and the first new
     * char are encoded as one pair. The assertions expect more than 4 free bytes and a pair that
     * encodes in full.
     */
    private void flushLeftOverChar(CharBuffer chars) {
        if (leftOverChar == 0) {
            return;
        }

        // combine the left-over char with the next char
        CharBuffer both = CharBuffer.wrap(new char[]{leftOverChar, chars.get()});
        // Cleared before encoding so the pair is never written twice.
        leftOverChar = 0;

        int count = outputStream.getCount();
        byte[] buffer = outputStream.getBuf();
        int length = buffer.length - count;
        assert length > 4;
        ByteBuffer bytes = ByteBuffer.wrap(buffer, count, length);
        CoderResult result = encoder.encode(both, bytes, false);
        assert result != null;
        assert bytes.position() > count : "must advance position";
        assert !both.hasRemaining();

        // tally number of bytes encoded
        int position = bytes.position();
        outputStream.setCount(position);
    }

    @Override
    public void flush() {
        // the underlying stream is flushed by flushNow
    }

    public void flushNow() throws IOException {
        outputStream.flush();
    }

    /**
     * Goes through write(String), so the separator counts toward the 200-byte detection window and
     * uses whatever setLineSeparator last set.
     */
    public void newLine() throws IOException {
        write(lineSeparator);
    }

    public String getVirtualFileName() {
        return outputStream.getVirtualFileName();
    }

    @Override
    public String toString() {
        return getVirtualFileName();
    }

    @Override
    public void close() throws IOException {
        outputStream.close();
    }

    /**
     * Returns null while no charset has been given, set or guessed.
     */
    public Charset getCharset() {
        return charset;
    }
}
