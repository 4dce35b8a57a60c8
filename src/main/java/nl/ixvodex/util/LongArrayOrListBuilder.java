/*
 * Collects long values into a chain of growing arrays and flattens them into one array or an
 * unmodifiable list. add fills the current array; when it is full, the array is pushed onto chunks
 * and a larger one replaces it. buildArray joins the chunks and then the filled prefix of the
 * current array, and marks the builder consumed when chunks existed. After that, clear() must run
 * before size() or a further flattening of chunks, which would otherwise throw.
 */
package nl.ixvodex.util;

import javax.annotation.Nullable;

import static java.lang.Math.min;
import static nl.ixvodex.util.Clasz.longArrays;
import static nl.ixvodex.util.Clasz.longs;
import static nl.ixvodex.util.ExceptionUtils.illegalStateWhen;

public abstract class LongArrayOrListBuilder {
    /**
     * Current partly filled array; null until the first add, and clear() keeps it while resetting
     * pos.
     */
    @Nullable private long[] array = null;
    private long[][] chunks = longArrays.emptyArray();
    /**
     * Number of used slots in array; chunks hold only full arrays.
     */
    private int pos = 0;
    /**
     * Count of full arrays stored in chunks; -1 after buildArray means consumed.
     */
    private int chunkCount = 0;

    public final void clear() {
        pos = 0;
        chunkCount = 0;
        chunks = longArrays.emptyArray();
    }

    public final void add(final long value) {
        long[] array = this.array;
        if (array == null) this.array = array = longs.newArray(10);
        if (pos == array.length) {
            chunks = longArrays.ensureCapacity(this.chunks, getChunkCount() + 1);
            chunks[chunkCount++] = array;
            // New capacity is 1.5 times the old, capped at 131072: 10 gives 15, then 22, then 33.
            this.array = array = longs.newArray((int) min(((long) array.length) * 3L / 2L, 128 * 1024));
            pos = 0;
        }
        array[pos++] = value;
    }

    public final void addAll(long[] values) {
        for (long value : values) add(value);
    }

    protected final LongUnmodifiableList buildList() {
        if (array == null) return longs.list(longs.emptyArray());
        // A single value avoids copying into a new array.
        if (chunkCount == 0 && pos == 1) return new LongUnmodifiableSingle(array[0]);
        return new LongUnmodifiableArray(buildArray());
    }

    public final boolean isEmpty() {
        return pos == 0 && getChunkCount() == 0;
    }

    public final int size() {
        final int chunkCount = getChunkCount();
        int r = pos;
        if (r == 0 && chunkCount == 0) return 0;
        long[][] chunks = this.chunks;
        // Every stored chunk is full, so its whole length counts.
        for (int i = 0; i < chunkCount; i++) r += chunks[i].length;
        return r;
    }

    private int getChunkCount() {
        final int chunkCount = this.chunkCount;
        illegalStateWhen(chunkCount == -1, "First call clear() before reusing this builder");
        return chunkCount;
    }

    protected final long[] buildArray() {
        final long[] array = this.array;
        if (array == null) return longs.emptyArray();
        final int chunkCount = getChunkCount();
        final int pos = this.pos;
        // With no full chunks, only the first pos slots are copied and the consumed mark is not
        // set.
        if (chunkCount == 0) return longs.copyOfArrayRange(array, 0, pos);

        int n = 0;
        for (int i = 0; i < chunkCount; i++) n += chunks[i].length;
        final long[] result = longs.newArray(n + pos);
        int p = 0;
        for (int i = 0; i < chunkCount; i++) {
            final long[] chunk = chunks[i];
            System.arraycopy(chunk, 0, result, p, chunk.length);
            p += chunk.length;
            chunks[i] = null; //gc not needed but good hygiene practice
        }
        if (pos > 0) LongArrayUtils.arraycopy(array, 0, result, p, pos);
        this.chunkCount = -1; // marks the builder as consumed until clear() is called
        this.chunks = longArrays.emptyArray();
        return result;
    }

    @Override public final String toString() {
        // Checked directly because size() would throw once consumed.
        if (chunkCount == -1) return "long";
        else return String.format("long[%d]", size());
    }
}
