package nl.ixvodex.util;

import java.util.Arrays;

import javax.annotation.Nullable;

/**
 * Accumulates chars in a list of fixed chunks instead of one growing array, so growing never
 * copies earlier data. A full chunk is kept as is and a new chunk 1.5 times its length is started,
 * capped at 524288, for example 10, 15, 22, 33. build() joins the full chunks and the filled part
 * of the current chunk into one array.
 */
public final class CharArrayBuilder {
    private static final int INITIAL_ARRAY_LENGTH = 10;
    private static final long LARGEST_ARRAY_LENGTH = 524288L;

    @Nullable
    private char[] array;
    private char[][] chunks;
    private int pos;
    private int chunkCount;

    public CharArrayBuilder() {
        array = null;
        chunks = Clasz.charArrays.emptyArray();
        pos = 0;
        chunkCount = 0;
    }

    /**
     * Keeps the first chunk, the smallest at 10 chars, as the working array for reuse, drops the
     * rest, and zero-fills what is kept.
     */
    public void clear() {
        if (chunkCount > 0) {
            array = chunks[0];
            chunks = Clasz.charArrays.emptyArray();
            chunkCount = 0;
        }
        if (array != null) Arrays.fill(array, '\0');
        pos = 0;
    }

    public void add(char ch) {
        char[] array = this.array;
        if (array == null) {
            array = Clasz.chars.newArray(INITIAL_ARRAY_LENGTH);
            this.array = array;
        }
        if (pos == array.length) {
            chunks = Clasz.charArrays.ensureCapacity(chunks, chunkCount + 1);
            chunks[chunkCount++] = array;
            // The multiplication is done in long so a large length can't overflow before the cap
            // is applied.
            array = Clasz.chars.newArray((int) Math.min(array.length * 3L / 2, LARGEST_ARRAY_LENGTH));
            this.array = array;
            pos = 0;
        }
        array[pos++] = ch;
    }

    public void addAll(char[] chs) {
        for (char ch : chs) {
            add(ch);
        }
    }

    public char[] build() {
        char[] array = this.array;
        if (array == null) {
            return Clasz.chars.emptyArray();
        }
        int chunkCount = this.chunkCount;
        int pos = this.pos;
        if (chunkCount == 0) {
            return Clasz.chars.copyOfArrayRange(array, 0, pos);
        }
        // Every stored chunk is full, so its whole length counts; only the current array is partly
        // filled, up to pos.
        int totalLength = 0;
        for (int i = 0; i < chunkCount; i++) {
            totalLength += chunks[i].length;
        }
        char[] copy = Clasz.chars.newArray(totalLength + pos);
        int index = 0;
        for (int i = 0; i < chunkCount; i++) {
            char[] chunk = chunks[i];
            System.arraycopy(chunk, 0, copy, index, chunk.length);
            index += chunk.length;
        }
        if (pos > 0) CharArrayUtils.arraycopy(array, 0, copy, index, pos);
        return copy;
    }
}
