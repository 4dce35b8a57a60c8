package nl.ixvodex.util;

import java.util.Arrays;

import javax.annotation.Nullable;

/**
 * For building large arrays without copying elements while growing.
 */
public final class BooleanArrayBuilder {
    /**
     * Filled array.
     */
    @Nullable private boolean[] array = null;

    /**
     * Optional array of chunks that will be concatenated at build.
     * Only filled up to chunkCount.
     */
    private boolean[][] chunks = Clasz.booleanArrays.emptyArray();

    /**
     * Position of next array element.
     */
    private int pos = 0;

    /**
     * Filled chunks in array.
     */
    private int chunkCount = 0;

    /**
     * Creates a BooleanArrayBuilder.
     */
    public BooleanArrayBuilder() {
    }

    /**
     * Clears resources of this builder.
     */
    public void clear() {
        // Only the first chunk is kept for reuse, and the later chunks are dropped. The kept array
        // is zeroed below, so values from before the clear are not seen again.
        if (chunkCount > 0) {
            array = chunks[0];
            chunks = Clasz.booleanArrays.emptyArray();
            chunkCount = 0;
        }
        if (array != null) Arrays.fill(array, false);
        pos = 0;
    }

    /**
     * Adds a boolean value.
     * @param boolean1 the boolean item.
     */
    public void add(final boolean boolean1) {
        boolean[] ar = array;
        if (ar == null) array = ar = Clasz.booleans.newArray(10);
        // When the current array is full, it is parked as a chunk and a fresh one is started.
        // Filled elements are therefore never copied before build.
        if (pos == ar.length) {
            chunks = Clasz.booleanArrays.ensureCapacity(chunks, chunkCount + 1);
            chunks[chunkCount++] = ar;
            // Each new array is 1.5 times the previous one, capped at 1 << 19 (524288) elements.
            // Starting from 10, the sizes are 15, 22, 33, and so on.
            array = ar = Clasz.booleans.newArray(Math.min(ar.length * 3 / 2, 1 << 19));
            pos = 0;
        }
        ar[pos++] = boolean1;
    }

    /**
     * Adds all values from supplied array.
     * @param values the items.
     */
    @SuppressWarnings("BooleanParameter")
    public void addAll(final boolean[] values) {
        for (boolean v : values) add(v);
    }

    /**
     * Returns boolean array containing all filled elements.
     * @return array
     */
    public boolean[] build() {
        boolean[] ar = array;
        if (ar == null)
            return Clasz.booleans.emptyArray();

        final int chunkCount = this.chunkCount;
        final int lastLength = pos;

        // With no chunks, only the filled prefix of pos elements is copied out.
        if (chunkCount == 0)
            return Clasz.booleans.copyOfArrayRange(ar, 0, lastLength);

        int len = 0;
        // A chunk is only parked when it is completely full, so the full chunk lengths add up to
        // the number of elements before the current array.
        for (int i = 0; i < chunkCount; i++) len += chunks[i].length;
        boolean[] arr = Clasz.booleans.newArray(len + lastLength);
        int index = 0;
        for (int i = 0; i < chunkCount; i++) {
            boolean[] ar2 = chunks[i];
            System.arraycopy(ar2, 0, arr, index, ar2.length);
            index += ar2.length;
        }
        if (lastLength > 0) BooleanArrayUtils.arraycopy(ar, 0, arr, index, lastLength);
        return arr;
    }
}
