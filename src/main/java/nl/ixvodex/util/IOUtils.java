/*
 * Static helpers for byte and text streams: copying, exact reads and skips, chunked reads, charset
 * detection, decoding with newline normalization, map-backed virtual directories, gzip sniffing,
 * and handing a stream to a parser or serializer chosen by the interface it implements. The
 * readText overloads funnel into the byte-array version. That version calls getCharset, which
 * tries byte order marks, then isXml with getXmlCharSet, then isHtml with getHtmlCharSet. parse
 * and write each take one branch per parser or serializer type and wrap failures in IOException.
 * The gzip checks mark and reset the buffered stream, so callers keep reading from where they
 * were.
 */
package nl.ixvodex.util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.util.Map;

import nl.ixvodex.util.io.AsynchronousInputStream;
import nl.ixvodex.util.io.AutoCloseableXMLStreamReader;
import nl.ixvodex.util.io.AutoCloseableXMLStreamWriter;
import nl.ixvodex.util.io.BinaryParser;
import nl.ixvodex.util.io.BinarySerializer;
import nl.ixvodex.util.io.ChunkedByteArrayInputStream;
import nl.ixvodex.util.io.ChunkedByteArrayOutputStream;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.FastBufferedOutputStream;
import nl.ixvodex.util.io.FastByteArrayInputStream;
import nl.ixvodex.util.io.FileParser;
import nl.ixvodex.util.io.FileSerializer;
import nl.ixvodex.util.io.IORecoverableException;
import nl.ixvodex.util.io.LimitedInputStream;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.LineWriter;
import nl.ixvodex.util.io.MonitorOutputStream;
import nl.ixvodex.util.io.Parser;
import nl.ixvodex.util.io.Serializer;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.io.TextSerializer;
import nl.ixvodex.util.io.UncloseableInputStream;
import nl.ixvodex.util.io.VirtualInputDir;
import nl.ixvodex.util.io.VirtualInputDirConsumer;
import nl.ixvodex.util.io.VirtualOutputDir;
import nl.ixvodex.util.io.VirtualOutputDirConsumer;
import nl.ixvodex.util.io.XmlParser;
import nl.ixvodex.util.io.XmlSerializer;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
@SuppressWarnings("WeakerAccess")
public final class IOUtils {

    /**
     * Shared by every call to isGZipStream, which takes a decompressing stream from it for each
     * probe.
     */
    private static final GZipInputStreamPool gZipInputStreamPool=new GZipInputStreamPool();

    private IOUtils() {
    }

    /**
     * Copies until read returns no more bytes and returns the count copied. A
     * FastBufferedInputStream hands the work to its own transferTo and never touches the buffer.
     * The interrupt check runs once per chunk, so a long copy can be stopped between writes.
     * Neither stream is closed here.
     */
    public static long copy(final InputStream input, final OutputStream output, final byte[] buffer) throws IOException {
        if (input instanceof FastBufferedInputStream) return ((FastBufferedInputStream) input).transferTo(output);
        Arguments.require
                .notNull(input)
                .notNull(output)
                .notNull(buffer)
                .notEquals(0, buffer.length);

        long written = 0;
        // If each read fills a 4096-byte buffer, 10000 input bytes are written as 4096, 4096 and
        // 1808, and 10000 is returned.
        for (int n; (n = input.read(buffer)) > 0; ) {
            ThreadUtils.checkInterrupted();
            output.write(buffer, 0, n);
            written += n;
        }
        return written;
    }

    /**
     * Throws EOFException when the stream ends before n bytes are skipped.
     */
    public static void skipFully(final InputStream in, final long n) throws IOException {
        // When skip makes no progress, one byte is read instead, so each pass either advances or
        // detects the end. For n = 10 on a 4-byte stream whose skip returns 0, four single-byte
        // reads succeed and the fifth throws with 4 in the message.
        for (long remaining = n; remaining > 0; ) {
            final long skipped = in.skip(remaining);
            if (skipped > 0) {
                remaining -= skipped;
                continue;
            }
            // skip may return 0 (or -1) before the end, so one byte is read to tell.
            if (in.read() == -1)
                throw new EOFException("Can not skip " + n + " bytes, end of stream after " + (n - remaining));
            remaining--;
        }
    }

    /**
     * Throws EOFException when the stream ends before the array is filled.
     */
    public static void readFully(final InputStream in, final byte[] bytes) throws IOException {
        // tryReadFully returns -1 for an empty stream, which Math.max turns into 0 for the
        // message.
        final int n = tryReadFully(in, bytes, 0, bytes.length);
        if (n != bytes.length)
            throw new EOFException("Can not read " + bytes.length + " bytes, end of stream after " + Math.max(n, 0));
    }

    /**
     * Reads until len bytes are in or the stream ends. Returns the number of bytes read, or -1
     * when the stream ended before the first byte.
     */
    public static int tryReadFully(final InputStream in, final byte[] bytes, final int off, final int len) throws IOException {
        int n = 0;
        // A short read does not stop the loop; only a negative count does. So 10 bytes arriving as
        // 3, 3 and 4 fill len = 10 in three calls.
        while (n < len) {
            final int count = in.read(bytes, off + n, len - n);
            if (count < 0) return n == 0 ? -1 : n;
            n += count;
        }
        return n;
    }

    /**
     * The stream comes from the factory and is closed when reading finishes or fails.
     */
    public static byte[] readBytes(final InputStreamFactory factory) throws IOException {
        try (final FastBufferedInputStream in = factory.createInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Encodes the whole text in the given charset and writes it in one call; out is left open.
     */
    public static void writeText(final OutputStream out, final Charset charSet, final String text) throws IOException {
        out.write(text.getBytes(charSet));
    }

    /**
     * The charset is chosen from the leading 200 characters: an XML encoding declaration or an
     * HTML doctype sets it, and anything else falls back to the platform default.
     */
    public static void writeText(final OutputStream out, final String text) throws IOException {
        out.write(text.getBytes(getCharset(TextUtils.left(text, 200), Charset.defaultCharset())));
    }

    /**
     * Writes the text to the specified writer after
     * replacing all LF characters with the system line separator,
     * unless the text already contains the system line separator.
     */
    public static void writeText(final Writer writer, final String text) throws IOException {
        writer.write(text.contains(System.lineSeparator()) ? text : TextUtils.replaceAll(text, "\n", System.lineSeparator()));
    }

    /**
     * Try to figure out the char set and read text from the stream.
     * CR/LF is replaced by LF.
     * Trailing NUL characters are ignored.
     */
    public static String readText(final InputStream inputStream, final String sourceName) throws IOException {
        // Reads the stream to its end into memory; the stream is not closed here.
        final byte[] bytes = inputStream.readAllBytes();
        return readText(bytes, sourceName);
    }

    public static String readText(final InputStream inputStream, final String sourceName, final Charset charset) throws IOException {
        final byte[] bytes = inputStream.readAllBytes();
        return readText(bytes, sourceName, charset, true);
    }

    /**
     * Uses the platform default charset when no byte order mark, XML declaration or HTML doctype
     * names one, and trims one trailing line break.
     */
    public static String readText(final byte[] bytes, final String sourceName) throws IOException {
        return readText(bytes, sourceName, Charset.defaultCharset(), true);
    }

    /**
     * Decodes in one pass, drops trailing NULs and, when trim is set, one trailing line break,
     * then turns CR LF and lone CR into LF. For the ASCII bytes of "a\r\nb\r\n", trimming removes
     * the final LF and then the CR, leaving "a\r\nb", which the replacements turn into "a\nb".
     */
    public static String readText(final byte[] bytes, final String sourceName, final Charset defaultCharSet, final boolean trim) throws IOException {
        final Charset charset = getCharset(bytes, defaultCharSet);
        // A UTF-8 or UTF-16 byte order mark is skipped so that it does not appear as a leading character.
        int offset = startsWithUtf8ByteOrderMark(bytes) ? 3 : startsWithUtf16BEByteOrderMark(bytes) || startsWithUtf16LEByteOrderMark(bytes) ? 2 : 0;
        final CharsetDecoder decode = charset.newDecoder();
        // The buffer holds one char per input byte, and allocate zero-fills it, so positions the
        // decoder never writes stay NUL.
        final CharBuffer charBuffer = CharBuffer.allocate(bytes.length);
        final CoderResult coderResult = decode.decode(ByteBuffer.wrap(bytes, offset, bytes.length - offset), charBuffer, false);
        // Malformed or unmappable input for the chosen charset is reported with the source name
        // and charset name.
        if (coderResult.isError())
            throw new IOException(coderResult + " in " + sourceName + " using charset encoding " + charset.name());

        final char[] array = charBuffer.array();
        int endIndex = 0;
        // Scanning back from the end removes both the unfilled tail and real trailing NUL
        // characters. An all-NUL buffer leaves endIndex at 0.
        for (int i = array.length - 1; i >= 0; i--) {
            if (array[i] != 0) {
                endIndex = i + 1;
                break;
            }
        }
        int startIndex = 0;
        if (trim) {
            // Only one LF and then one CR are removed, so "x\n\n" keeps one LF while "x\r\n" loses
            // both.
            if (endIndex > startIndex && array[endIndex - 1] == '\n') endIndex--;
            if (endIndex > startIndex && array[endIndex - 1] == '\r') endIndex--;
        }

        // CR LF is replaced first so that it becomes one LF rather than two.
        return TextUtils.replaceAll(TextUtils.replaceAll(new String(array, startIndex, endIndex - startIndex), "\r\n", "\n"), "\r", "\n");
    }

    public static Charset getCharset(final byte[] bytes, final Charset defaultCharSet) {
        return getCharset(bytes, 0, bytes.length, defaultCharSet);
    }

    /**
     * A byte order mark wins over any declaration, and XML is tested before HTML; the default is
     * used only when none of these applies. An encoding name that Charset.forName rejects
     * propagates as its exception here, unlike in the String overload.
     */
    public static Charset getCharset(final byte[] bytes, final int start, final int len, final Charset defaultCharSet) {
        Arguments.require.notNull(bytes);
        if (startsWithUtf8ByteOrderMark(bytes)) return StandardCharsets.UTF_8;
        if (startsWithUtf16BEByteOrderMark(bytes)) return StandardCharsets.UTF_16BE;
        if (startsWithUtf16LEByteOrderMark(bytes)) return StandardCharsets.UTF_16LE;
        if (isXml(bytes, start, len)) return getXmlCharSet(bytes, start, len);
        if (isHtml(bytes, start, len)) return getHtmlCharSet(bytes, start, len);
        return defaultCharSet;
    }

    /**
     * Any exception during detection, such as Charset.forName rejecting the declared encoding
     * name, yields the default charset.
     */
    public static Charset getCharset(final String text, final Charset defaultCharSet) {
        Arguments.require.notNull(text);
        try {
            if (isXml(text)) return getXmlCharSet(text);
            if (isHtml(text)) return getHtmlCharSet(text);
        } catch (Exception e) {
            return defaultCharSet;
        }

        return defaultCharSet;
    }

    /**
     * The reader is wrapped and then closed by the BufferedReader overload.
     */
    public static String readText(final Reader in) throws IOException {
        return readText(new BufferedReader(in));
    }

    /**
     * Every line, the last one included, is followed by '\n'. So "a\r\nb" gives "a\nb\n" and empty
     * input gives an empty string. The reader is closed even when reading fails.
     */
    public static String readText(final BufferedReader in) throws IOException {
        try {
            final StringBuilder sb = new StringBuilder(16);
            String line;
            while ((line = in.readLine()) != null) sb.append(line).append('\n');
            return sb.toString();
        } finally {
            in.close();
        }
    }

    /**
     * Takes ownership of the stream: it is closed after the chunks are written, also on failure.
     */
    public static void writeChunks(final OutputStream outputStream, final byte[][] chunks) throws IOException {
        try (final OutputStream out = outputStream) {
            for (byte[] chunk : chunks)
                out.write(chunk);
        }
    }

    /**
     * A new stream is made from the factory for each attempt. An IORecoverableException is retried
     * up to 10 times, so at most 11 attempts are made before the last exception is thrown; other
     * exceptions propagate at once.
     */
    public static byte[][] readChunks(final InputStreamFactory factory, final int chunkSize) throws IOException {
        for (int retry = 0; ; ) {
            try (final FastBufferedInputStream in = factory.createInputStream()) {
                return in.readChunks(chunkSize);
            } catch (IORecoverableException e) {
                if (retry < 10) {
                    retry++;
                    continue;
                }
                throw e;
            }
        }
    }

    /**
     * Each full chunk is kept as is, and only the final partial chunk is shrunk to its length.
     * With chunkSize 4, 10 bytes give chunks of 4, 4 and 2. 8 bytes give two chunks, the third
     * read returning 0. Empty input gives the empty array of arrays.
     */
    public static byte[][] readChunks(final InputStream inputStream, final int chunkSize) throws IOException {
        if (inputStream instanceof FastBufferedInputStream) return ((FastBufferedInputStream) inputStream).readChunks(chunkSize);

        Arguments.require.notNull(inputStream);
        int n;
        ArrayBuilder chunks = null;
        for (; ; ) {
            byte[] buffer = new byte[chunkSize];
            // readNBytes blocks until chunkSize bytes are read or the stream ends, so a short
            // count means the end was reached.
            n = inputStream.readNBytes(buffer, 0, chunkSize);
            if (n != chunkSize) {
                if (n == 0)
                    return chunks == null ? Clasz.byteArrays.emptyArray() : (byte[][]) chunks.build();

                buffer = Clasz.bytes.resizeArray(buffer, n);
                if (chunks == null) return new byte[][]{buffer};
                chunks.add(buffer);
                return (byte[][]) chunks.build();
            }
            // The builder is created lazily, so a single short chunk is returned without one.
            if (chunks == null) chunks = Clasz.byteArrays.newArrayBuilder();
            chunks.add(buffer);
        }
    }

    /**
     * Checks for the UTF-8 signature EF BB BF at index 0.
     */
    public static boolean startsWithUtf8ByteOrderMark(final byte[] bytes) {
        if (bytes.length < 3) return false;
        return bytes[0] == (byte) 0xef
                && bytes[1] == (byte) 0xbb
                && bytes[2] == (byte) 0xbf;
    }

    /**
     * FE FF at the start marks big-endian UTF-16.
     */
    public static boolean startsWithUtf16BEByteOrderMark(final byte[] bytes) {
        if (bytes.length < 2) return false;
        return bytes[0] == (byte) 0xfe && bytes[1] == (byte) 0xff;
    }

    /**
     * FF FE at the start marks little-endian UTF-16.
     */
    public static boolean startsWithUtf16LEByteOrderMark(final byte[] bytes) {
        if (bytes.length < 2) return false;
        return bytes[0] == (byte) 0xff && bytes[1] == (byte) 0xfe;
    }

    /**
     * Bytes are mapped one to one to chars, so the ASCII prefix can be tested without knowing the
     * charset; fewer than 5 bytes cannot hold "<?xml".
     */
    public static boolean isXml(final byte[] bytes, final int start, final int len) {
        if (len < 5) return false;
        return isXml(toStringFromLatinBytes(bytes, start, len));
    }

    public static boolean isXml(final String text) {
        // An SVG start tag without an XML declaration also counts as XML.
        return text != null && (text.startsWith("<?xml") || text.startsWith("<svg "));
    }

    public static boolean isHtml(final byte[] bytes, final int start, final int len) {
        // Only the first 15 bytes are decoded, enough for the 14 characters of "<!DOCTYPE html"
        // plus one.
        if (len < 15) return false;
        return isHtml(new String(bytes, start, 15));
    }

    public static boolean isHtml(final String text) {
        return text != null && TextUtils.startsWithIgnoreCase(text, "<!DOCTYPE html");
    }

    /**
     * Decodes at most 200 bytes of the prefix to look for the declaration; fewer than 5 bytes
     * gives the platform default.
     */
    public static Charset getXmlCharSet(final byte[] bytes, final int start, final int len) {
        if (len < 5) return Charset.defaultCharset();
        String s = new String(bytes, start, Math.min(200, len - start));
        return getXmlCharSet(s);
    }

    public static Charset getXmlCharSet(final String text) {
        return getXmlCharSet(text, StandardCharsets.UTF_8);
    }

    /**
     * Searches between the first "<?" and the first "?>" for "encoding" and reads the
     * double-quoted value after it, via TextUtils.getTextBetweenChars. For <?xml version="1.0"
     * encoding="ISO-8859-1"?> that value is ISO-8859-1. No declaration, no encoding attribute or
     * no quoted value gives the default, while an unknown name makes Charset.forName throw.
     */
    public static Charset getXmlCharSet(final String text, final Charset defaultCharset) {
        final int startIndex = text.indexOf("<?");
        final int endIndex = text.indexOf("?>");
        if (startIndex > -1 && endIndex > -1) {
            final String s = text.substring(startIndex, endIndex);
            final int encodingIndex = s.indexOf("encoding");
            if (encodingIndex == -1) return defaultCharset;
            final String s2 = TextUtils.getTextBetweenChars(s, '"', '"', encodingIndex + 1);
            if (s2 == null) return defaultCharset;
            return Charset.forName(s2);
        }
        return defaultCharset;
    }

    /**
     * Up to 300 bytes are decoded one byte per char for the search.
     */
    public static Charset getHtmlCharSet(final byte[] bytes, final int start, final int len) {
        if (len < 15) return Charset.defaultCharset();
        return getHtmlCharSet(toStringFromLatinBytes(bytes, start, Math.min(300, len)));
    }

    /**
     * UTF-8 is chosen when the lowercased text contains charset=utf-8, quoted or not, or starts
     * with a bare <!doctype html> and mentions no charset. Every other case, including other
     * declared charsets, gives the platform default.
     */
    public static Charset getHtmlCharSet(final String text) {
        final String lowerCase = text.toLowerCase();
        if (lowerCase.contains("charset=utf-8")) return StandardCharsets.UTF_8;
        if (lowerCase.contains("charset=\"utf-8\"")) return StandardCharsets.UTF_8;
        if (lowerCase.startsWith("<!doctype html>") && !lowerCase.contains("charset"))
            return StandardCharsets.UTF_8;
        return Charset.defaultCharset();
    }

    /**
     * Reads the reader to its end; the reader is not closed.
     */
    public static String readAll(final Reader reader) throws IOException {
        final StringWriter writer = new StringWriter(10);
        reader.transferTo(writer);
        return writer.toString();
    }

    /**
     * The map is read on every call rather than copied, so entries added or removed later are
     * seen. Names must match keys exactly, and each getInputStream returns a new stream over the
     * stored array.
     */
    public static VirtualInputDir createVirtualInputDir(final Map<String, byte[]> contents) {
        return new VirtualInputDir() {
            public String getName() {
                return "virtual";
            }

            public boolean exists(final String fileName) {
                return contents.containsKey(fileName);
            }

            public LineReader getReader(String fileName) throws IOException {
                return new LineReader(getInputStream(fileName), null);
            }

            public FastBufferedInputStream getInputStream(String fileName) throws IOException {
                final byte[] bytes = contents.get(fileName);
                // A missing name raises NoSuchFileException, a subclass of IOException, so callers
                // can tell it apart from read errors.
                if (bytes == null) throw new NoSuchFileException("File not found " + fileName);
                return new FastByteArrayInputStream(bytes, fileName);
            }

            // Nothing to release; the map stays with the caller.
            public void close() {
            }
        };
    }

    /**
     * Each getOutputStream collects bytes in a chunked buffer, whose callback stores the collected
     * bytes in the map under the file name through CollectionUtils.replace. delete removes the
     * entry from the same map.
     */
    public static VirtualOutputDir createVirtualOutputDir(final Map<String, byte[]> contents) {
        return new VirtualOutputDir() {
            public String getName() {
                return "virtual";
            }

            public LineWriter getWriter(final String fileName) {
                return new LineWriter(getOutputStream(fileName), null);
            }

            public FastBufferedOutputStream getOutputStream(final String fileName) {
                return new ChunkedByteArrayOutputStream(1028, 10 * 1024, fileName,
                        content -> CollectionUtils.replace(contents, fileName, content.toByteArray()));
            }

            public void delete(final String fileName) {
                contents.remove(fileName);
            }

            public void close() {
            }
        };
    }

    /**
     * Reads actual in blocks of up to 1024 bytes and asks expected for the same count. A shorter
     * read from expected makes the ranges differ in length and returns false. After actual ends,
     * expected must be at its end too, so "ab" against "abc" is false. Neither stream is closed.
     */
    public static boolean binaryEquals(final InputStream actual, final InputStream expected) throws IOException {
        Arguments.require.notNull(actual).notNull(expected);
        int n;
        final byte[] b0 = new byte[1024];
        final byte[] b1 = new byte[1024];
        while ((n = actual.read(b0)) != -1)
            if (!ByteArrayUtils.equals(b0, 0, n, b1, 0, expected.readNBytes(b1, 0, n)))
                return false;
        return expected.read(b1, 0, 1) == -1;
    }

    /**
     * Parses without a virtual directory, so a VirtualInputDirConsumer is given none.
     */
    public static <H> void parse(final InputStream in, final String fileName, final Parser<H> parser, final H holder) throws IOException {
        parse(in, fileName, parser, holder, null);
    }

    /**
     * Picks one branch by the parser's interface, tested in the order XML, text, binary, file; the
     * first match runs and returns. Checks before the try throw unwrapped. Any exception inside a
     * branch becomes an IOException whose message adds a position: the XML reader location, the
     * line reader's file and line, or just the file name when no reader was recorded. A parser
     * matching no branch gets UnsupportedOperationException.
     */
    public static <H> void parse(final InputStream in, final String fileName, final Parser<H> parser, final H holder, final VirtualInputDir dir) throws IOException {
        if (parser instanceof MultiPass)
            throw new IllegalArgumentException("Multi pass parsers not supported by IOUtils");
        if (parser instanceof FileFilter && !((FileFilter) parser).accept(new File(fileName)))
            throw new IOException(fileName + " is not accepted by " + parser.getClass().getName());

        // The directory is set only when one is given; otherwise the parser is left as is.
        if (parser instanceof VirtualInputDirConsumer)
            if (dir != null) {
                ((VirtualInputDirConsumer) parser).setVirtualInputDir(dir);
            }

        // Set once a reader exists, so the catch block can report where parsing stopped; it only
        // ever holds an XML stream reader or a LineReader.
        Object resource = null;
        try {
            if (parser instanceof XmlParser) {
                // Fast Infoset input, detected from the file name, goes straight to the stream
                // reader; other XML is read as UTF-8 through a LineReader.
                if (XmlUtils.isFastInfoset(fileName))
                    try (AutoCloseableXMLStreamReader xsr = XmlUtils.createStreamReader(in, fileName)) {
                        resource = xsr;
                        ((XmlParser<H>) parser).parse(xsr, fileName, holder);
                    }
                else
                    try (AutoCloseableXMLStreamReader xsr = XmlUtils.createStreamReader(new LineReader(FastBufferedInputStream.create(in, fileName), StandardCharsets.UTF_8))) {
                        resource = xsr;
                        ((XmlParser<H>) parser).parse(xsr, fileName, holder);
                    }
                return;
            } else if (parser instanceof TextParser) {
                try (LineReader lineReader = new LineReader(FastBufferedInputStream.create(in, fileName))) {
                    resource = lineReader;
                    ((TextParser<H>) parser).parse(lineReader, fileName, holder);
                }
                return;
            } else if (parser instanceof BinaryParser) {
                // The try closes the caller's stream once the parser returns or fails.
                try (InputStream inputStream = in) {
                    ((BinaryParser<H>) parser).parse(FastBufferedInputStream.create(in, fileName), fileName, holder);
                }
                return;
            } else if (parser instanceof FileParser) {
                // The stream is copied to a file with the same base name inside a fresh temporary
                // directory, so the parser sees the original name. The file and then the directory
                // are deleted afterwards, even when parsing fails.
                final File tmpDir = FileUtils.createTempDirectory("temp");
                try {
                    final File file = new File(tmpDir, new File(fileName).getName());
                    try {
                        try (Transaction tr = new Transaction(); InputStream inputStream = in; MonitorOutputStream out = FileUtils.newOutputStream(file, tr)) {
                            in.transferTo(out);
                            // Commit is reached only after a complete copy, and the output is
                            // closed before the parser opens the file.
                            tr.commit();
                        }
                        ((FileParser<H>) parser).parse(file, holder);
                    } finally {
                        FileUtils.deleteIfExists(file);
                    }
                } finally {
                    FileUtils.deleteIfExists(tmpDir);
                }
                return;
            }
        } catch (Exception e) {
            if (resource instanceof AutoCloseableXMLStreamReader)
                throw new IOException(ExceptionUtils.getMessage(e) + " at " + XmlUtils.getXmlStreamReaderLocationInfo((AutoCloseableXMLStreamReader) resource), e);
            else if (resource != null)
                throw new IOException(ExceptionUtils.getMessage(e) + " at " + ((LineReader) resource).getFileAndLineNumber(), e);
            else
                throw new IOException(ExceptionUtils.getMessage(e) + " at " + fileName, e);
        }
        // Reached only when no branch matched; it is thrown outside the try, so it is not wrapped.
        throw new UnsupportedOperationException("Not supported for " + parser.getClass().getName());
    }

    /**
     * Uses the String constructor that sets each char's high byte to 0, so each byte maps to the
     * char of the same value from 0 to 255, as in ISO-8859-1.
     */
    public static String toStringFromLatinBytes(final byte[] bytes) {
        return new String(bytes, 0);
    }

    public static String toStringFromLatinBytes(final byte[] bytes, final int start, final int len) {
        if (len == 0) return "";
        return new String(bytes, 0, start, len);
    }

    public static String toString(final byte[] bytes, final Charset charset) {
        return toString(bytes, 0, bytes.length, charset);
    }

    /**
     * Skips the charset decoder for ISO-8859-1 and, outside UTF-16, for all-ASCII bytes, building
     * one char per byte. For UTF-16 an odd length is made even: big-endian drops the last byte and
     * little-endian skips the first. So 5 little-endian bytes from 0 decode bytes 1 to 4.
     */
    public static String toString(final byte[] bytes, final int start, final int len, final Charset charset) {
        if (len == 0) return "";
        if (charset == StandardCharsets.ISO_8859_1) return new String(bytes, 0, start, len);
        if (charset != StandardCharsets.UTF_16LE && charset != StandardCharsets.UTF_16BE && TextUtils.isAscii(bytes, start, len)) return new String(bytes, 0, start, len);
        int l = len;
        int st = start;
        if (charset == StandardCharsets.UTF_16BE && l % 2 == 1) l--;
        if (charset == StandardCharsets.UTF_16LE && l % 2 == 1) {
            st++;
            l--;
        }
        return new String(bytes, st, l, charset);
    }

    /**
     * US-ASCII writes one byte per char through TextUtils.copyLatinBytes; other charsets use
     * String.getBytes.
     */
    public static byte[] toBytes(final String text, final Charset charset) {
        if (charset == StandardCharsets.US_ASCII) {
            byte[] result = new byte[text.length()];
            TextUtils.copyLatinBytes(text, 0, text.length(), result, 0);
            return result;
        }
        return text.getBytes(charset);
    }

    /**
     * Writes without a virtual directory, so a serializer that needs one is refused.
     */
    public static <C> void write(final OutputStream out, final String fileName, final C content, final Serializer<C> serializer) throws IOException {
        write(out, fileName, content, serializer, null);
    }

    /**
     * Unlike parse, this refuses a VirtualOutputDirConsumer that has no directory. The branch is
     * chosen by interface in the order XML, text, binary, file. Inside the try every failure ends
     * as an IOException, including the UnsupportedOperationException for an unknown serializer,
     * which gets wrapped.
     */
    public static <C> void write(final OutputStream out, final String fileName, final C content, final Serializer<C> serializer, final VirtualOutputDir dir) throws IOException {
        if (serializer instanceof FileFilter && !((FileFilter) serializer).accept(new File(fileName)))
            throw new IOException(fileName + " is not accepted by " + serializer.getClass().getSimpleName());
        if (serializer instanceof VirtualOutputDirConsumer)
            if (dir != null)
                ((VirtualOutputDirConsumer) serializer).setVirtualOutputDir(dir);
            else
                throw new UnsupportedOperationException("VirtualOutputDirConsumer not supported");

        try {
            if (serializer instanceof XmlSerializer) {
                // Fast Infoset is detected from the file name and written straight to out; other
                // XML goes through a LineWriter with a null charset argument.
                if (XmlUtils.isFastInfoset(new File(fileName)))
                    try (AutoCloseableXMLStreamWriter xsw = XmlUtils.createStreamWriter(out, fileName)) {
                        ((XmlSerializer<C>) serializer).serialize(content, xsw, fileName);
                    }
                else
                    try (AutoCloseableXMLStreamWriter xsw = XmlUtils.createStreamWriter(new LineWriter(FastBufferedOutputStream.create(out, fileName), null))) {
                        ((XmlSerializer<C>) serializer).serialize(content, xsw, fileName);
                    }
            } else if (serializer instanceof TextSerializer)
                try (LineWriter lineWriter = new LineWriter(FastBufferedOutputStream.create(out, fileName), null)) {
                    ((TextSerializer<C>) serializer).serialize(content, lineWriter, fileName);
                }
            else if (serializer instanceof BinarySerializer)
                try (final FastBufferedOutputStream bufferedOut = FastBufferedOutputStream.create(out)) {
                    ((BinarySerializer<C>) serializer).serialize(content, bufferedOut, fileName);
                }
            else if (serializer instanceof FileSerializer) {
                // The serializer writes to a temporary file, whose bytes are then copied to out.
                // The finally block deletes the file whether serializing or copying fails.
                final File file = File.createTempFile("temp", "");
                try {
                    ((FileSerializer<C>) serializer).serialize(content, file);
                    try (final AsynchronousInputStream stream = FileUtils.newBufferedInputStream(file)) {
                        stream.transferTo(out);
                    }
                } finally {
                    FileUtils.delete(file);
                }
            } else
                throw new UnsupportedOperationException("Unknown serializer interface " + serializer.getClass().getName());

        } catch (IOException e) {
            ThreadUtils.checkInterrupted();
            throw e;
        } catch (Exception e) {
            ThreadUtils.checkInterrupted();
            // Any other exception keeps its message and becomes the cause of the IOException.
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Looks at the two gzip magic bytes without consuming them: mark, with reset in finally,
     * restores the position even if reading throws. At end of stream read gives -1, which 0xff &
     * turns into 255, so a stream shorter than two bytes yields false.
     */
    public static boolean hasGZipHeader(final FastBufferedInputStream bufferedInputStream) throws IOException {
        Arguments.require.notNull(bufferedInputStream);
        boolean hasZippedHeader;
        bufferedInputStream.mark(2);
        try {
            // gzip magic number 0x1f 0x8b
            hasZippedHeader = ((0xff & bufferedInputStream.read()) == 31
                    && (0xff & bufferedInputStream.read()) == 139);
        } finally {
            bufferedInputStream.reset();
        }
        return hasZippedHeader;
    }

    /**
     * Since the header bytes can occur in other data, this also decompresses 5 bytes from at most
     * 200 compressed bytes, and any IOException means false. LimitedInputStream keeps the probe
     * within the 200-byte mark, and UncloseableInputStream stops closing the pooled stream from
     * closing the caller's stream. reset then restores the position either way.
     */
    public static boolean isGZipStream(final FastBufferedInputStream bufferedInputStream) throws IOException {
        Arguments.require.notNull(bufferedInputStream);
        if (!hasGZipHeader(bufferedInputStream)) return false;

        bufferedInputStream.mark(200);
        try {
            final byte[] bytes = new byte[5];
            try (SafeGZipInputStream gZipInputStream = gZipInputStreamPool.get(new LimitedInputStream(new UncloseableInputStream(bufferedInputStream), 200))) {
                gZipInputStream.readNBytes(bytes, 0, bytes.length);
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            bufferedInputStream.reset();
        }
    }

    /**
     * Every resource is closed even if an earlier one fails; nulls are skipped.
     */
    public static void closeAll(final Closeable... resources) {
        for (final Closeable resource : resources)
            close(resource);
    }

    /**
     * Any Exception from close is swallowed; Errors still propagate.
     */
    public static void close(final Closeable resource) {
        if (resource == null) return;
        try {
            resource.close();
        } catch (Exception ignore) {
        }
    }

    /**
     * The gzip stream is pointed at a fresh chunked buffer, fed every chunk and closed before
     * getChunks is called. The returned stream then reads the compressed bytes.
     */
    public static ChunkedByteArrayInputStream toGzipBytes(final byte[][] chunks, final ReusableGZipOutputStream zipOutputStream) throws IOException {
        try (ChunkedByteArrayOutputStream chunkedByteArrayOutputStream = new ChunkedByteArrayOutputStream()) {
            zipOutputStream.setOutputStream(chunkedByteArrayOutputStream);
            for (byte[] chunk : chunks)
                zipOutputStream.write(chunk);
            zipOutputStream.close();
            return new ChunkedByteArrayInputStream(chunkedByteArrayOutputStream.getChunks());
        }
    }

    /**
     * Returns bis unchanged when the magic bytes are absent. Otherwise it wraps bis in a
     * decompressing stream and probes by reading 50 decompressed bytes and then resetting, so the
     * caller starts at the first decompressed byte. If the probe throws, bis is reset to its mark
     * and returned as raw bytes.
     */
    public static FastBufferedInputStream decompressWhenGZ(final FastBufferedInputStream bis) throws IOException {
        if (!hasGZipHeader(bis)) return bis;

        try {
            bis.mark(100);
            final FastBufferedInputStream inputStream = ObjectUtils.ignoreCloseable(FastBufferedInputStream.create(new SafeGZipInputStream(bis), bis.getVirtualFileName()));
            inputStream.mark(50);
            inputStream.readNBytes(new byte[50], 0, 50);
            inputStream.reset();
            return inputStream;
        } catch (IOException e) {
            bis.reset();
            return bis;
        }
    }
}
