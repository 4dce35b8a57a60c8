/*
 * Reads text from a FastBufferedInputStream either as whole lines (raw byte slices or decoded
 * strings, optionally split into fields) or as decoded characters through the Reader API. The
 * charset is chosen on first access from a byte order mark, from a guess on the leading bytes, or
 * from a default. Line reads work directly on the stream's buffer, pos and count; a line that
 * crosses a buffer refill is gathered in a private line buffer. Both the line and the character
 * paths update the shared lineNumber and skipLF state, which mark and reset save and restore, so
 * interleaved calls keep CRLF handling and line counts consistent.
 */
package nl.ixvodex.util.io;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.ArrayBuilder;
import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.ReflectionUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.output.IntegerOutput;
import nl.ixvodex.util.output.Output;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_16BE;
import static java.nio.charset.StandardCharsets.UTF_16LE;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class LineReader extends Reader {
    static {
        // Refuses to load on big-endian hosts; the String constructor reads non-Latin string
        // contents as UTF_16LE.
        if (ByteOrder.nativeOrder() != ByteOrder.LITTLE_ENDIAN) throw new UnsupportedOperationException();
    }


    /**
     * Source of bytes; this class reads and moves the stream's pos, count and buffer directly, so
     * the stream position is the reader position.
     */
    private final FastBufferedInputStream in;

    /**
     * When true, line reads drop lines that are blank after trimming; on by default.
     */
    private boolean skipEmptyLines = true;
    /**
     * Zero, the default, disables comment filtering in the line reads.
     */
    private char commentLinePrefix;

    /**
     * Counts physical lines; incremented per line read in readLine and per line break seen by the
     * character read and skip paths.
     */
    private int lineNumber = 0;
    private int markedLineNumber = 0;

    /**
     * Set after a CR so that an LF directly following it is taken as part of a CRLF pair, even
     * when the LF only arrives after a buffer refill or in a later call.
     */
    private boolean skipLF = false;
    private boolean markedSkipLF = false;

    /**
     * Null until detectCharset picks one; a BOM found at the start replaces a charset given to the
     * constructor.
     */
    @Nullable private Charset charset;

    /**
     * Created lazily in decodeNonAscii and kept for later calls.
     */
    @Nullable private CharsetDecoder decoder = null;

    /**
     * Holds a line whose bytes span more than one buffer fill; the byte after the line is set to
     * '\n', and a '\r' at index 0 tells getCurrentLine that the last line was returned from the
     * stream buffer instead.
     */
    private byte[] lineBuffer = Clasz.bytes.emptyArray();

    public LineReader(FastBufferedInputStream in) {
        // A null charset lets detectCharset choose one from the data.
        this(in, null);
    }

    public LineReader(String s, String virtualFileName) {
        // Reads the String's internal bytes through the field offset; Latin strings are decoded as
        // ISO_8859_1 and others as UTF_16LE, matching how those bytes are laid out.
        this(
            new FastByteArrayInputStream(ReflectionUtils.get(s, TextUtils.STRING_VALUE_FIELD_OFFSET), virtualFileName),
            TextUtils.isLatin(s) ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_16LE);
    }

    public LineReader(FastBufferedInputStream in, Charset charset) {
        this.in = in;
        this.charset = charset;
    }

    public boolean isSkipEmptyLines() {
        return skipEmptyLines;
    }

    public void setSkipEmptyLines(boolean skipEmptyLines) {
        this.skipEmptyLines = skipEmptyLines;
    }

    public char getCommentLinePrefix() {
        return commentLinePrefix;
    }

    public void setCommentLinePrefix(char commentLinePrefix) {
        this.commentLinePrefix = commentLinePrefix;
    }

    @Nullable
    public String readLine() throws IOException {
        // The holders receive the offset and length of the line inside the shared array returned
        // below.
        IntegerOutput offsetHolder = Output.of(0);
        IntegerOutput lengthHolder = Output.of(0);
        byte[] line = readLine(offsetHolder, lengthHolder);
        return line == null ? null : IOUtils.toString(line, offsetHolder.get(), lengthHolder.get(), charset);
    }

    /**
     * Collects lines until end of input; lines removed by the empty-line or comment filters are
     * not included.
     */
    public String[] readAllLines() throws IOException {
        ArrayBuilder<String> lines = Clasz.strings.newArrayBuilder();
        String line;
        while ((line = readLine()) != null) lines.add(line);
        return lines.build();
    }

    public String readAll() throws IOException {
        // Line terminators are normalised to a single '\n' with no trailing newline, and filtered
        // lines are absent.
        return TextUtils.join(readAllLines(), '\n');
    }

    /**
     * Returns as soon as max lines have been collected, or fewer at end of input.
     */
    public String[] readLines(int max) throws IOException {
        ArrayBuilder<String> lines = Clasz.strings.newArrayBuilder();
        String line;
        while ((line = readLine()) != null) {
            lines.add(line);
            if (lines.size() == max) return lines.build();
        }
        return lines.build();
    }

    @Nullable
    public byte[] readLine(IntegerOutput offsetHolder, IntegerOutput lengthHolder) throws IOException {
        while (true) { // loop until empty line or comment is ignored
            byte[] buffer = readSingleLine(offsetHolder, lengthHolder);
            if (buffer == null) return null;
            // for first line encoding is already detected as readSingleLine detects charset
            lineNumber++;
            if (skipEmptyLines && TextUtils.isEmptyAfterTrim(buffer, offsetHolder.get(), lengthHolder.get())) continue;
            // A zero-length line can only get here when skipEmptyLines is off, and it is returned
            // before buffer[offset] is read.
            if (commentLinePrefix == 0 || lengthHolder.get() <= 0) return buffer;

            byte firstChar = buffer[offsetHolder.get()];
            // Example with prefix '#': "   # note" is skipped because the first non-space byte is
            // '#', while "   " (kept only when empty lines are not skipped) finds no non-space
            // byte and is returned.
            if (commentLinePrefix != ' ' && firstChar == ' ') {
                // use first non space char to detect comment
                int nonSpaceIndex = ByteArrayUtils.indexOfNotEquals(buffer, offsetHolder.get()+1, lengthHolder.get(), (byte)' ');
                if (nonSpaceIndex != -1) firstChar = buffer[nonSpaceIndex];
            }
            if (firstChar != commentLinePrefix) return buffer; // return line if not starting with commentLinePrefix
        }
    }

    /**
     * Same filtering as readLine(offsetHolder, lengthHolder), but lines are read through
     * readLineHandleQuotedEndOfLines with the separator as its pairing character.
     */
    public byte[] readLine(char separator, IntegerOutput offsetHolder, IntegerOutput lengthHolder) throws IOException {
        while (true) { // loop until empty line or comment is ignored
            byte[] buffer = readLineHandleQuotedEndOfLines(separator, offsetHolder, lengthHolder);
            if (buffer == null) return null;
            lineNumber++;
            if (skipEmptyLines && TextUtils.isEmptyAfterTrim(buffer, offsetHolder.get(), lengthHolder.get())) continue;
            if (commentLinePrefix == 0 || lengthHolder.get() <= 0) return buffer;

            byte firstChar = buffer[offsetHolder.get()];
            if (commentLinePrefix != ' ' && firstChar == ' ') {
                // use first non space char to detect comment
                int nonSpaceIndex = ByteArrayUtils.indexOfNotEquals(buffer, offsetHolder.get()+1, lengthHolder.get(), (byte)' ');
                if (nonSpaceIndex != -1) firstChar = buffer[nonSpaceIndex];
            }
            if (firstChar != commentLinePrefix) return buffer; // return line if not starting with commentLinePrefix
        }
    }

    /**
     * Either returns a slice of the stream buffer, when the whole line lies in one fill, or copies
     * pieces into lineBuffer across refills and returns that with offset 0; the stream position is
     * left just past the line terminator.
     */
    private @Nullable byte[] readSingleLine(IntegerOutput offsetHolder, IntegerOutput lengthHolder) throws IOException {
        detectCharset();
        int pos = in.getPos();
        byte[] buffer = in.getBuffer();
        int count = in.getCount();
        int result;
        int bufferUsed = 0;
        while (true) {
            if (pos >= count) {
                // At end of input, bytes already gathered in lineBuffer form the final,
                // unterminated line.
                if (in.eofReached) {
                    if (bufferUsed == 0) return null;
                    offsetHolder.set(0);
                    lengthHolder.set(bufferUsed);
                    // terminate the line in the line buffer
                    lineBuffer[bufferUsed] = '\n';
                    return ObjectUtils.<byte[]>unsafe(lineBuffer);
                }
                // The position is handed back before fastFill, which may move or replace the
                // buffer, so all three values are read again afterwards.
                in.setPos(pos);
                in.fastFill();
                pos = in.getPos();
                buffer = in.getBuffer();
                count = in.getCount();
                // An empty fill loops back so the end-of-input test runs again.
                if (pos == count) continue;
            }
            // An LF pending from a CR that ended the previous line is consumed here; in UTF_16BE
            // the ASCII byte is the second of the pair, and in both UTF-16 forms a unit is two
            // bytes wide.
            if (skipLF && buffer[pos + (charset == StandardCharsets.UTF_16BE ? 1 : 0)] == '\n')
                pos += charset == StandardCharsets.UTF_16LE || charset == StandardCharsets.UTF_16BE ? 2 : 1;
            skipLF = false;
            result = indexOfEol(buffer, pos, count - pos);
            // At end of input with no terminator, the rest of the buffer becomes the last line.
            if (result != -1 || in.eofReached) break;

            // The extra byte reserves room for the '\n' written after the line.
            lineBuffer = Clasz.bytes.ensureCapacity(lineBuffer, bufferUsed + count - pos + 1);
            ByteArrayUtils.arraycopy(buffer, pos, lineBuffer, bufferUsed, count - pos);
            bufferUsed += count - pos;
            pos = count;
        }

        // EOL has been found at result which is offset of EOL in buffer, or result is -1
        int len;
        // Example in ASCII "ab\r\ncd" from pos 0: indexOfEol returns 2 and sets skipLF, so len is
        // 2 and pos moves to 3; the next call skips the LF at 3 and returns "cd".
        if (result == -1) {
            len = count - pos;
            in.setPos(count);
        } else {
            len = result - pos;
            in.setPos(result + (charset == StandardCharsets.UTF_16LE || charset == StandardCharsets.UTF_16BE ? 2 : 1));
        }
        if (bufferUsed == 0) {
            // Nothing gathered and nothing left at end of input means no further line.
            if (len == 0 && result == -1) return null;
            // mark the line buffer as not holding the current line
            if (pos == 0 && lineBuffer.length > 0) lineBuffer[0] = '\r';
            offsetHolder.set(pos);
            lengthHolder.set(len);
            return ObjectUtils.<byte[]>unsafe(buffer);
        }
        // The line started in an earlier fill, so its tail is appended and lineBuffer is returned.
        lineBuffer = Clasz.bytes.ensureCapacity(lineBuffer, bufferUsed + len + 1);
        ByteArrayUtils.arraycopy(buffer, pos, lineBuffer, bufferUsed, len);
        bufferUsed += len;
        // terminate the line in the line buffer
        lineBuffer[bufferUsed] = '\n';
        offsetHolder.set(0);
        lengthHolder.set(bufferUsed);
        return ObjectUtils.<byte[]>unsafe(lineBuffer);
    }

    /**
     * Returns the offset where the terminator's code unit starts; a CR also sets skipLF so a
     * following LF is consumed by the next read. For UTF_16BE the matched byte is the second of
     * the unit, hence the minus one.
     */
    private int indexOfEol(byte[] buffer, int pos, int len) {
        for (int i = pos, end = pos + len; i < end; i++) {
            byte b = buffer[i];
            if (b == '\r') {
                skipLF = true;
                return i - (charset == StandardCharsets.UTF_16BE ? 1 : 0);
            } else if (b == '\n')
                return i - (charset == StandardCharsets.UTF_16BE ? 1 : 0);
        }
        return -1;
    }

    /**
     * Each line has already passed the empty-line and comment filters.
     */
    public <E extends Throwable>void forEachLine(Consumer<String, E> consumer) throws IOException, E {
        String line;
        while ((line = readLine()) != null) consumer.accept(line);
    }

    /**
     * Each element is the array of fields that readLine(separator) returns for one line.
     */
    public <E extends Throwable>void forEachLine(char separator, Consumer<String[], E> consumer) throws IOException, E {
        String[] line;
        while ((line = readLine(separator)) != null) consumer.accept(line);
    }

    /**
     * Returns how many leading bytes were copied one-to-one as chars; zero sends the caller to the
     * decoder. Charsets other than ISO_8859_1 and UTF-16 are treated as matching ASCII for bytes
     * below 0x80, and copying stops at the first byte with the high bit set.
     */
    private int tryCopyAsciiDetectLineBreaks(byte[] buffer, int pos, char[] cbuf, int off, int len) {
        if (charset == ISO_8859_1) return copyLatinDetectLineBreaks(buffer, pos, cbuf, off, len);
        if (charset == UTF_16BE || charset == UTF_16LE) return 0;
        for (int end = pos + len, i = pos, j = off; i < end;) {
            byte b = buffer[i];
            if (b < 0) return i - pos;
            // A CR counts a line and sets skipLF; an LF while skipLF is set only clears it, so
            // CRLF counts as one line.
            if (b == '\r') {
                skipLF = true;
                lineNumber++;
            }
            if (b == '\n') {
                if (skipLF) {
                    skipLF = false;
                } else
                    lineNumber++;
            }
            cbuf[j] = (char) b;
            i++;
            j++;
        }
        return len;
    }

    /**
     * Every byte maps to one char; & 0xFF turns a signed byte such as -23 (0xE9) into U+00E9
     * rather than a negative value.
     */
    private int copyLatinDetectLineBreaks(byte[] buffer, int pos, char[] cbuf, int off, int len) {
        for (int end = pos + len, i = pos, j = off; i < end; ) {
            byte b = buffer[i];
            if (b == '\r') {
                skipLF = true;
                lineNumber++;
            }
            if (b == '\n') {
                if (skipLF) {
                    skipLF = false;
                } else
                    lineNumber++;
            }
            cbuf[j] = (char) (b & 0xFF);
            i++;
            j++;
        }
        return len;
    }

    /**
     * Rebuilds the text of the line most recently passed by searching back in the stream buffer
     * for the previous CR or LF; if none is found and lineBuffer is not marked with '\r', the line
     * is taken from lineBuffer up to its '\n' terminator.
     */
    public String getCurrentLine() {
        byte[] buffer = in.getBuffer();
        int bufferPos = in.getPos();
        if (bufferPos < in.getCount()) bufferPos--; // Move one back to get possible CR LF at end of line
        int startPos = bufferPos == -1 ? -1 :
            Math.max(
                ByteArrayUtils.lastIndexOf(buffer, 0, bufferPos, (byte)'\n'),
                ByteArrayUtils.lastIndexOf(buffer, 0, bufferPos, (byte)'\r'));

        byte[] str; int offset, length;
        if (startPos != -1 || lineBuffer.length <= 0 || lineBuffer[0] == '\r') {
            str = buffer;
            offset = startPos + 1;
            length = bufferPos - startPos - 1;
        } else {
            str = lineBuffer;
            offset = 0;
            // Math.max turns a missing terminator (-1) into an empty result.
            length = Math.max(0, ByteArrayUtils.indexOf(lineBuffer, (byte)'\n'));
        }
        return IOUtils.toString(str, offset, length, charset);
    }

    /**
     * May read ahead into the stream to detect the charset when called before any data has been
     * consumed.
     */
    public Charset getCharset() throws IOException {
        detectCharset();
        return charset;
    }

    public String getVirtualFileName() {
        return in.getVirtualFileName();
    }

    public String getFileAndLineNumber() {
        return "file: " + getVirtualFileName() + " at line: " + lineNumber;
    }

    /**
     * Returns how many lines were actually skipped, fewer than n at end of input; lines removed by
     * the filters do not count toward n.
     */
    public int skipLines(int n) throws IOException {
        for (int i=0; i<n; i++) if (readLine() == null) return i;
        return n;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        // Only changes the number reported; the input position is unaffected.
        this.lineNumber = lineNumber;
    }

    public void readFully(char[] cbuf) throws IOException {
        readFully(cbuf, 0, cbuf.length);
    }

    /**
     * Throws EOFException if input ends before len chars arrive; chars read before that remain in
     * cbuf.
     */
    public void readFully(char[] cbuf, int off, int len) throws IOException {
        if (len < 0) throw new IndexOutOfBoundsException();
        for (int n = 0, count; n < len; n += count) {
            count = read(cbuf, off + n, len - n);
            if (count < 0) throw new EOFException();
        }
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        for (int n = 0, count; n < len; n += count) {
            count = readChars(cbuf, off + n, len - n);
            assert count != 0; // because cbuf[offset .. offset + len -1] exists
            if (count == -1) return n == 0 ? -1 : n;
        }
        return len;
    }

    /**
     * Produces at most one chunk from the bytes currently buffered: detect the charset, ensure
     * bytes are available, drop a pending LF, then copy ASCII or Latin bytes directly or fall back
     * to the decoder.
     */
    private int readChars(char[] cbuf, int off, int len) throws IOException {
        detectCharset();
        int pos = in.getPos();
        int count = in.getCount();
        if (pos >= count) {
            if (in.eofReached) return -1;
            in.fastFill();
            pos = in.getPos();
            count = in.getCount();
            if (pos >= count) return -1;
        }
        byte[] buffer = in.getBuffer();
        // Only an LF left pending by a CR that ended an earlier chunk or line read is dropped;
        // within a single chunk both CR and LF are copied to the output.
        if (skipLF) {
            if (charset == UTF_16BE) {
                if (buffer[pos + 1] == '\n') in.setPos(pos += 2);
            } else if (charset == UTF_16LE) {
                if (buffer[pos] == '\n') in.setPos(pos += 2);
            } else {
                if (buffer[pos] == '\n') in.setPos(pos += 1);
            }
            skipLF = false;
            if (pos >= count) {
                if (in.eofReached) return -1;
                in.fastFill();
                pos = in.getPos();
                count = in.getCount();
                if (pos >= count) return -1;
                buffer = in.getBuffer();
            }
        }

        // copyCount limits both the bytes examined and the chars written, so one byte at most
        // becomes one char on the fast path.
        int copyCount = Math.min(count - pos, len);
        int n = tryCopyAsciiDetectLineBreaks(buffer, pos, cbuf, off, copyCount);
        // A partial ASCII prefix is returned alone; the non-ASCII byte that stopped the copy is
        // handled on the next call, where the copy returns zero.
        if (n > 0) {
            in.setPos(pos + n);
            return n;
        }
        in.setPos(pos);
        return decodeNonAscii(cbuf, off, copyCount);
    }

    /**
     * First decodes the buffered bytes in place; if nothing is consumed, up to four bytes are
     * copied out (refilling to complete a sequence split by the buffer end) and decoded again, and
     * if that also yields nothing the bytes are passed through as Latin-1 chars so every call
     * makes progress.
     */
    private int decodeNonAscii(char[] cbuf, int off, int copyCount) throws IOException {
        byte[] buffer = in.getBuffer();
        int pos = in.getPos();
        int count = in.getCount();

        ByteBuffer src = ByteBuffer.wrap(buffer, pos, count - pos);
        assert src.position() == pos;
        CharBuffer dst = CharBuffer.wrap(cbuf, off, copyCount);
        if (decoder == null) decoder = charset.newDecoder();
        // The end-of-input flag follows eofReached, so an incomplete trailing sequence is held
        // back until more bytes can arrive.
        decoder.decode(src, dst, in.eofReached);
        int n;
        if (src.position() > pos) { // if decoder has successfully decoded at least one byte
            in.setPos(src.position());
            n = dst.position() - off;
            detectNonAsciiLines(cbuf, off, n);
            return n;
        }

        byte[] srcArray = new byte[4];
        int slen, tlen = 0;
        // Four bytes cover the longest UTF-8 sequence.
        ByteArrayUtils.arraycopy(buffer, pos, srcArray, 0, slen = Math.min(4, count - pos));
        int posAfterModifiedByteArray = pos + slen;
        // The stream is moved past the copied bytes before refilling, so the refill does not need
        // to keep them.
        in.setPos(posAfterModifiedByteArray);
        if (in.eofReached) {
            // do nothing
        } else if (slen < 4) {
            in.fastFill();
            posAfterModifiedByteArray = in.getPos();
            count = in.getCount();
            buffer = in.getBuffer();
            tlen = Math.min(4 - slen, count - posAfterModifiedByteArray);
            if (tlen > 0) ByteArrayUtils.arraycopy(buffer, posAfterModifiedByteArray, srcArray, slen, tlen);
        }
        src = ByteBuffer.wrap(srcArray, 0, slen + tlen);
        dst = CharBuffer.wrap(cbuf, off, copyCount);
        decoder.decode(src, dst, in.eofReached);
        n = dst.position() - off;
        if (n == 0) {
            // decoding failed, chars are added as bytes
            n = Math.min(slen + tlen, copyCount);
            for (int i=0; i<n; i++) cbuf[off + i] = (char)(srcArray[i] & 0xFF);
            // Positions are rebased to the refilled buffer: with 2 bytes left before the refill
            // (slen 2) and 1 borrowed after it at p, decoding 3 bytes sets pos to p + 3 - 2 = p +
            // 1, just past the borrowed byte.
            in.setPos(posAfterModifiedByteArray + n - slen);
        } else
            in.setPos(posAfterModifiedByteArray + src.position() - slen);
        detectNonAsciiLines(cbuf, off, n);
        return n;
    }

    /**
     * Applies the same CR, LF and CRLF counting as the byte paths, but on decoded chars.
     */
    private void detectNonAsciiLines(char[] cbuf, int off, int n) {
        for (int end = off + n, i = off; i < end; i++) {
            char c = cbuf[i];
            if (c == '\r') {
                skipLF = true;
                lineNumber++;
            }
            if (c == '\n') {
                if (skipLF) {
                    skipLF = false;
                } else
                    lineNumber++;
            }
        }
    }

    @Override
    public void reset() throws IOException {
        in.reset();
        lineNumber = markedLineNumber;
        skipLF = markedSkipLF;
    }

    @Override
    public long skip(long n) throws IOException {
        detectCharset();
        int pos = in.getPos();
        int count = in.getCount();
        if (pos >= count) {
            if (in.eofReached) return 0;
            in.fastFill();
            pos = in.getPos();
            count = in.getCount();
            if (pos >= count) return 0;
        }
        byte[] buffer = in.getBuffer();
        if (skipLF && buffer[pos] == '\n') {
            in.setPos(++pos);
            skipLF = false;
            if (pos >= count) {
                if (in.eofReached) return 0;
                in.fastFill();
                pos = in.getPos();
                count = in.getCount();
                if (pos >= count) return 0;
            }
        }
        int len = (int) Math.min(count - pos, n);
        boolean oldSkipLF = skipLF;
        int oldLineNumber = lineNumber;
        if (isOnlyAsciiAndDetectLineBreaks(buffer, pos, len)) {
            in.setPos(pos + len);
            return len;
        }
        // The scan already counted line breaks in bytes that are not being skipped, so its changes
        // are undone before decoding.
        skipLF = oldSkipLF;
        lineNumber = oldLineNumber;
        // so we try with variant based on decode()
        char[] cbuf = new char[(int)Math.min(10, n)];
        return read(cbuf, 0, cbuf.length);
    }

    /**
     * Scans the whole range even after a non-ASCII byte, updating line state throughout, so
     * callers must roll back when the result is false.
     */
    private boolean isOnlyAsciiAndDetectLineBreaks(byte[] buffer, int pos, int len) {
        boolean onlyAscii = true;
        for (int end = pos + len, i = pos; i < end; i++) {
            byte b = buffer[i];
            if (b < 0) onlyAscii = false;
            if (b == '\r') {
                skipLF = true;
                lineNumber++;
            }
            if (b == '\n') {
                if (skipLF) {
                    skipLF = false;
                } else
                    lineNumber++;
            }
        }
        return onlyAscii;
    }

    /**
     * Runs only while the stream reports no bytes read, so detection happens once at the start. A
     * BOM is checked even when a charset was given; when found it is skipped and overrides that
     * charset.
     */
    private void detectCharset() throws IOException {
        if (in.getBytesRead() > 0) return;
        int pos = in.getPos();
        int count = in.getCount();
        if (pos == count) {
            if (in.eofReached) {
                // Empty input keeps a given charset, otherwise the default applies.
                if (charset != null) return;
                charset = getDefaultCharset();
                return;
            }
            in.fastFill();
            pos = in.getPos();
            count = in.getCount();
        }
        byte[] buffer = in.getBuffer();
        // Guessing probes up to 300 bytes; when a charset is already known only 3 bytes are needed
        // for the BOM checks.
        int bom = charset == null ? 300 : 3;
        if (count < bom && !in.eofReached) {
            buffer = new byte[bom];
            pos = 0;
            // The probe goes into a temporary array under mark and reset, so the stream position
            // is unchanged.
            in.mark(bom);
            count = in.readNBytes(buffer, 0, bom);
            in.reset();
        }
        // The UTF-8 BOM (EF BB BF) and the UTF-16 BOMs (FE FF, FF FE) start differently, so at
        // most one of these three checks matches.
        if (count >= 3 && IOUtils.startsWithUtf8ByteOrderMark(buffer)) {
            in.skipNBytes(3L);
            charset = UTF_8;
        }
        if (count >= 2 && IOUtils.startsWithUtf16BEByteOrderMark(buffer)) {
            in.skipNBytes(2L);
            charset = UTF_16BE;
        }
        if (count >= 2 && IOUtils.startsWithUtf16LEByteOrderMark(buffer)) {
            in.skipNBytes(2L);
            charset = UTF_16LE;
        }
        if (charset != null) return;

        charset = IOUtils.getCharset(buffer, pos, count - pos, getDefaultCharset());
    }

    private Charset getDefaultCharset() {
        String virtualFileName = getVirtualFileName();
        // Names ending in "xml", in any case, default to UTF-8; everything else uses the platform
        // default.
        if (TextUtils.endsWithIgnoreCase(virtualFileName, "xml")) return UTF_8;
        return Charset.defaultCharset();
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public void mark(int readLimit) {
        // readLimit is passed to the stream; the line count and pending-LF state are saved for
        // reset.
        in.mark(readLimit);
        markedSkipLF = skipLF;
        markedLineNumber = lineNumber;
    }

    @Override
    public void close() {
        in.close();
    }

    @Nullable
    public String[] readLine(char separator) throws IOException {
        return readLine(separator, (char) 0);
    }

    // null end of line has no effect
    public String[] readLine(char separator, char endOfLine) throws IOException {
        IntegerOutput offsetHolder = Output.of(0);
        IntegerOutput lengthHolder = Output.of(0);
        byte[] buffer = readLineHandleQuotedEndOfLines(endOfLine, offsetHolder, lengthHolder);
        if (buffer == null) return ObjectUtils.ignoreSonarNullable(null);
        String[] strings = new String[ByteArrayUtils.count(buffer, offsetHolder.get(), lengthHolder.get(), (byte)separator) + 1];
        int count = TextUtils.split(buffer, offsetHolder.get(), lengthHolder.get(), charset, separator, (char) 0, '\"', separator == ' ', strings);
        return Clasz.strings.resizeArray(strings, count);
    }

    public int readLine(char separator, String[] offsets) throws IOException {
        return readLine(separator, (char) 0, offsets);
    }

    // null end of line has no effect, return -1 when end of file is reached
    public int readLine(char separator, char endOfLine, String[] offsets) throws IOException {
        IntegerOutput offsetHolder = Output.of(0);
        IntegerOutput lengthHolder = Output.of(0);
        byte[] buffer = readLineHandleQuotedEndOfLines(endOfLine, offsetHolder, lengthHolder);
        if (buffer == null) return -1;
        return TextUtils.split(buffer, offsetHolder.get(), lengthHolder.get(), charset, separator, (char) 0, endOfLine, separator == ' ', offsets);
    }

    /* package */ @Nullable byte[] readLineHandleQuotedEndOfLines(char endOfLine, IntegerOutput offsetHolder, IntegerOutput lengthHolder) throws IOException {
        byte[] buffer = readLine(offsetHolder, lengthHolder);
        if (buffer == null) return null;
        if (endOfLine == 0) return buffer;

        int n = ByteArrayUtils.count(buffer, offsetHolder.get(), lengthHolder.get(), (byte)endOfLine);
        if (n % 2 == 0) return buffer;

        ArrayBuilder<byte[]> builder = Clasz.byteArrays.newArrayBuilder();
        // The slice is copied because the array from readLine is reused by the next read.
        builder.add(Clasz.bytes.copyOfArrayRange(buffer, offsetHolder.get(), lengthHolder.get()));
        while (true) {
            // Continuation lines go through readLine, so blank or comment-like lines inside a
            // quoted value are dropped when those filters are on.
            buffer = readLine(offsetHolder, lengthHolder);
            if (buffer == null) {
                byte[]  array = Clasz.bytes.join(builder.build());
                offsetHolder.set(0);
                lengthHolder.set(array.length);
                return array;
            }
            if (!builder.isEmpty()) builder.add(new byte[] {'\n'});
            builder.add(Clasz.bytes.copyOfArrayRange(buffer, offsetHolder.get(), lengthHolder.get()));
            n += ByteArrayUtils.count(buffer, offsetHolder.get(), lengthHolder.get(), (byte)endOfLine);
            if (n % 2 == 0) {
                byte[]  array = Clasz.bytes.join(builder.build());
                offsetHolder.set(0);
                lengthHolder.set(array.length);
                return array;
            }
        }
    }

    @Override
    public String toString() {
        return getVirtualFileName();
    }

    public static <E extends Throwable> void read(File file, Charset charset, Consumer<LineReader, E> consumer) throws IOException, E {
        // try-with-resources closes the reader after the consumer returns or throws.
        try (LineReader reader = FileUtils.newLineReader(file, charset)) {
            consumer.accept(reader);
        }
    }

    @Override
    public boolean ready() throws IOException {
        // Reports only what the stream says is available; bytes already in the buffer may not be
        // counted.
        return in.available() > 0;
    }

    /**
     * Repeats skip; when it makes no progress, one byte is read straight from the stream to keep
     * moving, and end of stream ends the loop with the count so far.
     */
    public long trySkipFully(long n) throws IOException {
        if (n == 0L) return 0L;
        long r = 0L;
        while (r < n) {
            long nc = Math.max(0, skip(n));
            r += nc;
            if (nc > 0) continue;
            if (in.read() == -1) return r;
            r++;
        }
        return r;
    }

    /**
     * Like readFully but returns the count read so far at end of input instead of throwing.
     */
    public int tryReadFully(char[] cbuf, int off, int len) throws IOException {
        if (len == 0) return 0;
        try {
            for (int n = 0, count; n < len; n += count) {
                count = read(cbuf, off + n, len - n);
                assert count != 0; // because cbuf[offset .. offset + len -1] exists
                if (count == -1) return n;
            }
            return len;
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            // On an index or null error, validates the arguments so a bad argument gets its own
            // exception; otherwise the original exception is rethrown.
            Arguments.require.notNullArrayWithValidPosLength(cbuf, off, len);
            throw e;
        }
    }

    /**
     * Lines are read lazily as the stream is consumed, and an IOException surfaces as
     * UncheckedIOException; the stream registers no close handler, so the reader must be closed
     * separately.
     */
    public Stream<String> lines() {
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(new Iterator<String>() {
            @Nullable String nextLine = null;
            @Override
            public boolean hasNext() {
                // The looked-ahead line is cached so that repeated hasNext calls do not consume
                // further lines.
                if (nextLine != null) return true;
                try {
                    return (nextLine = readLine()) != null;
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public String next() {
                if (nextLine == null && !hasNext()) throw new NoSuchElementException();
                String result = nextLine;
                nextLine = null;
                return result;
            }
        }, Spliterator.NONNULL | Spliterator.ORDERED), false);
    }
}
