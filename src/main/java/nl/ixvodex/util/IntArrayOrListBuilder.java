/*
 * Collects ints into a growing series of chunk arrays and turns them into one int array or an
 * unmodifiable int list. add fills the current chunk; when that chunk is full, add moves it to
 * chunks and starts a larger one. buildArray concatenates the completed chunks with the used part
 * of the current chunk. After a build that merged chunks, the builder is marked as used, and
 * getChunkCount then throws until clear() resets it.
 */
package nl.ixvodex.util;

import javax.annotation.Nullable;

abstract class IntArrayOrListBuilder {

    /**
     * Chunk currently being filled; null until the first add.
     * It is kept by {@link #clear()} so it gets reused when the builder is filled again.
     */
    @Nullable
    private int[] array = null;
    /**
     * Completed, full chunks in fill order; only the first chunkCount entries are in use.
     */
    private int[][] chunks = Clasz.intArrays.emptyArray();
    private int pos = 0;
    /**
     * -1 marks a builder whose chunks were merged by buildArray.
     */
    private int chunkCount = 0;

    public final void clear() {
        this.pos = 0;
        this.chunkCount = 0;
        this.chunks = Clasz.intArrays.emptyArray();
    }

    public final void add(int n) {
        int[] a = this.array;
        if (a == null)
            this.array = a = Clasz.ints.newArray(10);
        else if (pos == a.length) {
            this.chunks = Clasz.intArrays.ensureCapacity(chunks, getChunkCount() + 1);
            this.chunks[chunkCount++] = a;
            a = Clasz.ints.newArray((int) Math.min(a.length * 3L / 2L, 64L * 4096L));
            this.array = a;
            this.pos = 0;
        }
        a[pos++] = n;
    }

    public final void addAll(int[] ints) {
        for (int n : ints)
            add(n);
    }

    protected final IntUnmodifiableList buildList() {
        if (array == null)
            return Clasz.ints.list(Clasz.ints.emptyArray());
        // A single value is returned as IntUnmodifiableSingle, which avoids copying an array.
        if (getChunkCount() == 0 && pos == 1) {
            assert array != null;
            return new IntUnmodifiableSingle(array[0]);
        }
        return new IntUnmodifiableArray(buildArray());
    }

    public final boolean isEmpty() {
        return pos == 0 && getChunkCount() == 0;
    }

    public final int size() {
        int chunkCount = getChunkCount();
        int pos = this.pos;
        if (pos == 0 && chunkCount == 0)
            return 0;
        int[][] chunks = this.chunks;
        // Completed chunks are always full, so their lengths plus pos give the count.
        for (int i = 0; i < chunkCount; i++) {
            pos += chunks[i].length;
        }
        return pos;
    }

    /**
     * @return number of completed chunks
     */
    private int getChunkCount() {
        int chunkCount = this.chunkCount;
        ExceptionUtils.illegalStateWhen(chunkCount == -1, "First call clear() before reusing this builder");
        return chunkCount;
    }

    protected final int[] buildArray() {
        int[] a = this.array;
        if (a == null)
            return Clasz.ints.emptyArray();
        else {
            int chunkCount = getChunkCount();
            int pos = this.pos;
            // With no completed chunk, only the filled prefix is copied and the builder keeps its
            // state.
            if (chunkCount == 0)
                return Clasz.ints.copyOfArrayRange(a, 0, pos);

            int totChunkLen = 0;
            for (int i = 0; i < chunkCount; i++) {
                totChunkLen += chunks[i].length;
            }

            int[] dst = Clasz.ints.newArray(totChunkLen + pos);
            int n = 0;
            for (int i = 0; i < chunkCount; i++) {
                int[] src = chunks[i];
                System.arraycopy(src, 0, dst, n, src.length);
                n += src.length;
                // Merged chunks are released as they are copied.
                chunks[i] = null;
            }
            if (pos > 0)
                IntArrayUtils.arraycopy(a, 0, dst, n, pos);

            // Marks the builder as used; getChunkCount throws until clear() sets the count back to
            // 0.
            this.chunkCount = -1;
            this.chunks = Clasz.intArrays.emptyArray();
            return dst;
        }
    }

    @Override
    public final String toString() {
        // Reads the field directly, so toString does not throw on a used builder.
        if (chunkCount == -1)
            return int.class.getSimpleName();
        return String.format("int[%d]", size());
    }

}
