/*
 * Reads a sequence of byte arrays as one continuous stream without joining them into one array.
 * The position is the pair chunkIndex and pos. Reads and skips advance within the current chunk
 * and move to the start of the next chunk when the current one is used up, so read(byte[], int,
 * int) and skip never cross a chunk boundary. mark and reset save and restore that pair with no
 * read limit, and close does nothing.
 */
package nl.ixvodex.util.io;

import java.io.IOException;
import java.io.InputStream;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.ObjectUtils;

public final class ChunkedByteArrayInputStream extends InputStream {
    private final byte[][] chunks;
    private int chunkIndex = 0;
    private int pos = 0;
    private int markChunkIndex = 0;
    private int markPos = 0;

    public ChunkedByteArrayInputStream(byte[][] chunks) {
        this.chunks = ObjectUtils.unsafe(chunks);
        pos = 0;
    }

    /**
     * Sums the chunk lengths on each call; for example, chunks of 3 and 4 bytes give "7 bytes in 2
     * chunks".
     */
    @Override
    public String toString() {
        int sum = 0;
        for (byte[] chunk : chunks) {
            sum += chunk.length;
        }
        return sum + (sum == 1 ? " byte in " : " bytes in ")
                + chunks.length + (chunks.length == 1 ? " chunk" : " chunks");
    }

    /**
     * Moves to the next chunk as soon as the last byte of the current one is returned, so
     * chunkIndex == chunks.length means end of stream.
     */
    @Override
    public int read() {
        if (chunkIndex >= chunks.length) return -1;
        byte[] chunk = chunks[chunkIndex];
        int result = chunk[pos++] & 255;
        if (pos < chunk.length) return result;
        ++chunkIndex;
        pos = 0;
        return result;
    }

    /**
     * Returns at most what remains in the current chunk. Example: with chunks of 10 and 5 bytes
     * and pos 6, a request for 8 returns 4 and moves to chunk 1 at pos 0. A zero-length request
     * returns 0, and -1 comes only at the end.
     */
    @Override
    public int read(byte[] b, int offset, int length) {
        Arguments.require.notNullArrayWithValidPosLength(b, offset, length);

        if (chunkIndex >= chunks.length) return -1;
        byte[] chunk = chunks[chunkIndex];

        if (pos + length > chunk.length) length = chunk.length - pos;
        if (length <= 0) return 0;

        System.arraycopy(chunk, pos, b, offset, length);

        pos += length;
        if (pos < chunk.length) return length;
        ++chunkIndex;
        pos = 0;
        return length;
    }

    /**
     * A whole chunk skipped from its start takes the shortcut. Otherwise n is capped at the rest
     * of the current chunk, as in read. A negative n and end of stream both give 0.
     */
    @Override
    public long skip(long n) {
        if (n < 0) return 0L;
        if (chunkIndex >= chunks.length) return 0;
        byte[] chunk = chunks[chunkIndex];
        if (pos == 0 && chunk.length == n) {
            ++chunkIndex;
            return n;
        }

        if (n > (long) chunk.length - pos) n = chunk.length - pos;
        if (n < 0) return 0L;

        pos += n;
        if (pos < chunk.length) return n;
        ++chunkIndex;
        pos = 0;
        return n;
    }

    /**
     * Counts only the bytes left in the current chunk, not those in later chunks.
     */
    @Override
    public int available() {
        if (chunkIndex >= chunks.length) return 0;
        return chunks[chunkIndex].length - pos;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    /**
     * The read limit is ignored because the chunks are kept whole.
     */
    @Override
    public void mark(int dummy) {
        markChunkIndex = chunkIndex;
        markPos = pos;
    }

    @Override
    public void reset() {
        chunkIndex = markChunkIndex;
        pos = markPos;
    }

    /**
     * Offset within the current chunk, not within the whole stream.
     */
    public int getPos() {
        return pos;
    }

    public byte[][] getChunks() {
        return ObjectUtils.unsafe(chunks);
    }

    @Override
    public void close() throws IOException {
        // Do nothing
    }

    public long size() {
        return ByteArrayUtils.countElements(chunks);
    }

    /**
     * At the start of a chunk of exactly the requested length, that chunk array itself is
     * returned, shared with this stream. Otherwise a new array is filled by readFully, which may
     * span chunks.
     */
    public byte[] readBytes(int length) throws IOException {
        byte[] chunk = chunkIndex < chunks.length ? chunks[chunkIndex] : null;
        if (chunk != null && pos == 0 && chunk.length == length) {
            ++chunkIndex;
            return chunk;
        }

        byte[] bytes = Clasz.bytes.newArray(length);
        IOUtils.readFully(this, bytes);
        return bytes;
    }
}
