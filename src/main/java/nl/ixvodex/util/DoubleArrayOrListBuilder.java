/*
 * Accumulates doubles without recopying on growth. Values go into a current array, and when it is
 * full that array is moved to a chunk list and a larger one is started. buildArray or buildList
 * joins the chunks and the current array into one result. Once chunks have been joined, the
 * builder is marked consumed and needs clear() before it is used again.
 */
package nl.ixvodex.util;

import javax.annotation.Nullable;

abstract class DoubleArrayOrListBuilder {
    @Nullable
    private double[] array = null;
    /**
     * Full earlier arrays in fill order; only the first chunkCount slots are used.
     */
    private double[][] chunks = Clasz.doubleArrays.emptyArray();
    private int pos = 0;
    /**
     * Set to -1 by buildArray after joining chunks; getChunkCount then throws until clear() resets
     * it.
     */
    private int chunkCount = 0;

    /**
     * The current array is kept for reuse; only the fill position and chunks are reset.
     */
    public final void clear() {
        pos = 0;
        chunkCount = 0;
        chunks = Clasz.doubleArrays.emptyArray();
    }

    @SuppressWarnings("ForLoopReplaceableByForEach")
    public final void add(double value) {
        double[] a = array;
        if (a == null)
            array = a = Clasz.doubles.newArray(10);

        if (pos == a.length) {
            chunks = Clasz.doubleArrays.ensureCapacity(chunks, getChunkCount() + 1);
            chunks[chunkCount++] = a;
            // Chunk sizes grow by half, capped at 131072: 10, 15, 22, 33 and so on.
            int newChunkSize = (int) Math.min((long) a.length * 3 / 2, 128 * 1024);
            array = a = Clasz.doubles.newArray(newChunkSize);
            pos = 0;
        }
        a[pos++] = value;
    }

    public final void addAll(double[] values) {
        for (double value : values)
            add(value);
    }

    protected final DoubleUnmodifiableList buildList() {
        if (array == null)
            return Clasz.doubles.list(Clasz.doubles.emptyArray());
        if (getChunkCount() == 0 && pos == 1) {
            assert array != null;
            return new DoubleUnmodifiableSingle(array[0]);
        }
        return new DoubleUnmodifiableArray(buildArray());
    }

    public final boolean isEmpty() {
        return pos == 0 && getChunkCount() == 0;
    }

    public final int size() {
        int chunkSize = getChunkCount();
        int totalSize = pos;
        if (totalSize == 0 && chunkSize == 0)
            return 0;

        final double[][] c = chunks;
        for (int i = 0; i < chunkSize; i++)
            totalSize += c[i].length;
        return totalSize;
    }

    private int getChunkCount() {
        int n = chunkCount;
        ExceptionUtils.illegalStateWhen(n == -1, "First call clear() before reusing this builder");
        return n;
    }

    @SuppressWarnings("ForLoopReplaceableByForEach")
    protected final double[] buildArray() {
        double[] a = array;
        if (a == null)
            return Clasz.doubles.emptyArray();

        int chunkSize = getChunkCount();
        int totalSize = pos;
        // With no chunks the current array is copied, not consumed, so the builder stays usable.
        if (chunkSize == 0) {
            return Clasz.doubles.copyOfArrayRange(a, 0, totalSize);
        }

        for (int i = 0; i < chunkSize; i++)
            totalSize += chunks[i].length;
        double[] data = Clasz.doubles.newArray(totalSize);

        int index = 0;
        for (int i = 0; i < chunkSize; i++) {
            double[] chunk = chunks[i];
            System.arraycopy(chunk, 0, data, index, chunk.length);
            index += chunk.length;
            chunks[i] = null; // Clear it in case build is called a second time
        }
        if (pos > 0)
            DoubleArrayUtils.arraycopy(a, 0, data, index, pos);

        chunkCount = -1;
        chunks = Clasz.doubleArrays.emptyArray();
        return data;
    }

    @Override
    public final String toString() {
        // Checks -1 directly because size() would throw on a consumed builder.
        return chunkCount == -1 ? "double" : String.format("double[%d]", size());
    }
}
