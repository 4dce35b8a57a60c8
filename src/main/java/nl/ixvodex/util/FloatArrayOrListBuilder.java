/*
 * Collects floats in a growing current array and moves each full array to a chunk list, so
 * appending never copies earlier values. buildArray joins the chunks and the current array once at
 * the end, and buildList wraps the result as an unmodifiable list. After a build that merged
 * chunks, clear must be called before the builder is used again.
 */
package nl.ixvodex.util;

import javax.annotation.Nullable;

/**
 * A replacement for {@link java.util.List} of floats which can be transformed to a float[].
 *
 */
abstract class FloatArrayOrListBuilder {
    /**
     * Array being filled up to pos, created on the first add.
     */
    private @Nullable float[] array = null;
    private float[][] chunks = Clasz.floatArrays.emptyArray();
    private int pos = 0;
    /**
     * Number of full arrays in chunks; -1 marks a builder whose chunks buildArray has merged.
     */
    private int chunkCount = 0;

    @SuppressWarnings({"ReuseOfLocalVariable"})
    public final void clear() {
        // The current array is kept, so the next add reuses its capacity.
        pos = 0;
        chunkCount = 0;
        chunks = Clasz.floatArrays.emptyArray();
    }

    @SuppressWarnings({"OverlyComplexMethod"})
    public final void add(final float value) {
        float[] array = this.array;
        if (array == null) array = this.array = Clasz.floats.newArray(10);
        if (pos == array.length) {
            chunks = Clasz.floatArrays.ensureCapacity(chunks, getChunkCount() + 1);
            chunks[chunkCount++] = array;
            // Each new array is 1.5 times the previous one, capped at 262144 floats: 10, 15, 22,
            // 33 and so on.
            array = this.array = Clasz.floats.newArray((int) Math.min((long) array.length * 3L / 2L, 256 * 1024L));
            pos = 0;
        }
        array[pos++] = value;
    }

    public final void addAll(final float[] values) {
        for (final float value : values) add(value);
    }

    protected final FloatUnmodifiableList buildList() {
        if (array == null) return Clasz.floats.list(Clasz.floats.emptyArray());
        // Exactly one value gives a single-element list without building an array.
        if (getChunkCount() == 0 && pos == 1) {
            assert array != null;
            return new FloatUnmodifiableSingle(array[0]);
        }
        return new FloatUnmodifiableArray(buildArray());
    }

    public final boolean isEmpty() {
        return pos == 0 && getChunkCount() == 0;
    }

    public final int size() {
        final int chunkCount = getChunkCount();
        int result = pos;
        if (result == 0 && chunkCount == 0) return 0;
        final float[][] chunks = this.chunks;
        for (int i = 0; i < chunkCount; i++) result += chunks[i].length;
        return result;
    }

    @SuppressWarnings({"AccessingNonPublicFieldOfAnotherObject"})
    private int getChunkCount() {
        final int chunkCount = this.chunkCount;
        ExceptionUtils.illegalStateWhen(chunkCount == -1, "First call clear() before reusing this builder");
        return chunkCount;
    }

    @SuppressWarnings({"AccessingNonPublicFieldOfAnotherObject"})
    protected final float[] buildArray() {
        @Nullable float[] array = this.array;
        if (array == null) return Clasz.floats.emptyArray();

        final int chunkCount = getChunkCount();
        final int pos = this.pos;
        // Without chunks only the filled part of the current array is copied, and the builder
        // stays usable.
        if (chunkCount == 0) return Clasz.floats.copyOfArrayRange(array, 0, pos);

        int chunkSize = 0;
        for (int i = 0; i < chunkCount; i++) chunkSize += chunks[i].length;

        final float[] result = Clasz.floats.newArray(chunkSize + pos);
        int i = 0;
        for (int chunkPos = 0; chunkPos < chunkCount; chunkPos++) {
            final float[] chunk = chunks[chunkPos];
            System.arraycopy(chunk, 0, result, i, chunk.length);
            i += chunk.length;
            // Chunks are released as they are copied.
            chunks[chunkPos] = null;
        }
        if (pos > 0) FloatArrayUtils.arraycopy(array, 0, result, i, pos);
        this.chunkCount = -1;
        chunks = Clasz.floatArrays.emptyArray();

        return result;
    }

    @Override
    public final String toString() {
        // Reads the field directly, so a consumed builder prints instead of throwing.
        return chunkCount == -1 ? "float" : String.format("float[%d]", size());
    }
}
