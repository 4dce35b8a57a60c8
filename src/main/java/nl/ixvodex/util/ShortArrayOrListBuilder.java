/*
 * Collects shorts in full chunks plus one partly filled current array and joins them into a single
 * array on build. add writes into the current array; once that array is full, the next add moves
 * it into chunks and allocates a new one about 1.5 times larger. A build that joins chunks marks
 * the builder with chunkCount -1, and most later calls then throw until clear() resets that state.
 */
package nl.ixvodex.util;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds an array or list of shorts. Values are collected in growing chunks that are joined when building.
 */
abstract class ShortArrayOrListBuilder {
    /**
     * The current array is kept and rewritten from position 0, so its capacity is reused.
     */
    public final void clear() {
        pos = 0;
        chunkCount = 0;
        chunks = Clasz.shortArrays.emptyArray();
    }

    public final void add(final short item) {
        if (array == null)
            array = Clasz.shorts.newArray(10);
        if (pos == array.length) {
            chunks = Clasz.shortArrays.ensureCapacity(chunks, getChunkCount() + 1);
            chunks[chunkCount++] = array;
            // Growth is computed in long and capped at 524288; starting from 10 the sizes run 10,
            // 15, 22, 33, since 22.5 rounds down.
            array = Clasz.shorts.newArray((int) Math.min(array.length * 3L / 2L, 524288L));
            pos = 0;
        }
        array[pos++] = item;
    }

    public final void addAll(final short[] array) {
        for (short item : array)
            add(item);
    }

    protected final ShortUnmodifiableList buildList() {
        if (this.array == null)
            return Clasz.shorts.list(Clasz.shorts.emptyArray());
        else {
            // A single value that never left the first array is returned without copying it into a
            // new array.
            if (getChunkCount() == 0 && pos == 1) {
                assert array != null;
                return new ShortUnmodifiableSingle(array[0]);
            } else
                return new ShortUnmodifiableArray(buildArray());
        }
    }

    public final boolean isEmpty() {
        // When pos is nonzero this returns false without checking chunkCount, so it does not throw
        // after a chunked build.
        return pos == 0 && getChunkCount() == 0;
    }

    public final int size() {
        final int chunkCount = this.getChunkCount();
        int count = pos;
        if (count == 0 && chunkCount == 0) {
            return 0;
        } else {
            for (int i = 0; i < chunkCount; i++)
                count += chunks[i].length;
            return count;
        }
    }

    private int getChunkCount() {
        final int chunkCount = this.chunkCount;
        ExceptionUtils.illegalStateWhen(chunkCount == -1, "First call clear() before reusing this builder");
        return chunkCount;
    }

    @Nonnull
    protected final short[] buildArray() {
        if (array == null)
            return Clasz.shorts.emptyArray();

        final int chunkCount = getChunkCount();
        final int lastSize = pos;
        // With no chunks the data is copied and chunkCount stays 0, so the builder can still be
        // used without clear().
        if (chunkCount == 0)
            return Clasz.shorts.copyOfArrayRange(array, 0, lastSize);

        // Each chunk is full, so its length is its count; for chunks of 10 and 15 and pos 4 the
        // result holds 29 shorts.
        int newArraySize = 0;
        for (int i = 0; i < chunkCount; i++)
            newArraySize += chunks[i].length;
        newArraySize += lastSize;

        final short[] result = Clasz.shorts.newArray(newArraySize);
        // This local pos is the write offset into result and shadows the field.
        int pos = 0;
        for (int i = 0; i < chunkCount; i++) {
            final short[] chunk = chunks[i];
            System.arraycopy(chunk, 0, result, pos, chunk.length);
            pos += chunk.length;
            // Dropping each copied chunk lets it be garbage collected right away.
            chunks[i] = null;
        }

        if (lastSize > 0)
            ShortArrayUtils.arraycopy(array, 0, result, pos, lastSize);

        // the builder must be cleared before it can be reused
        this.chunkCount = -1;
        chunks = Clasz.shortArrays.emptyArray();

        return result;
    }

    @Override
    public final String toString() {
        // Checks the field directly rather than calling getChunkCount, so toString does not throw
        // after a chunked build.
        if (chunkCount == -1)
            return "short";
        else
            return String.format("short[%d]", size());
    }

    /**
     * Null until the first add; buildArray and buildList treat null as an empty builder.
     */
    @Nullable private short[] array = null;
    @Nonnull private short[][] chunks = Clasz.shortArrays.emptyArray();
    private int pos = 0;
    /**
     * Counts the filled entries in chunks, which may be longer than this because ensureCapacity
     * can over-allocate; -1 marks a builder that needs clear().
     */
    private int chunkCount = 0;
}
