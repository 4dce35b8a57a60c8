/*
 * Presents an int array whose logical length grows on demand, split into chunks of 60 slots that
 * are allocated lazily, with a missing chunk reading as all zeros. Writers call ensureLength
 * before touching a chunk; it extends the logical length and widens the chunk table when needed.
 * getChunk then creates the chunk only for a write that needs one. Readers walk the chunks up to
 * the logical length and use getChunkSize to stop inside the last one.
 */
package nl.ixvodex.util;

import java.util.Arrays;

import nl.ixvodex.util.function.IntConsumer;

/**
 * Int array with random access that stores its values in chunks; a chunk is only allocated once it holds a non-zero value.
 */
public final class SparseIntArray implements MemorySizeProvider
{
    public static final Clasz<SparseIntArray> clasz = Clasz.get(SparseIntArray.class);
    private static final int CHUNK_SIZE = 60;
    /**
     * The entries stay null until a non-zero value lands in them, and the table's capacity can
     * exceed the logical length.
     */
    private int[][] chunks;
    /**
     * The logical length is what get checks against and what the aggregates stop at; it only ever
     * grows.
     */
    private int length;

    SparseIntArray(int initialCapacity)
    {
        // Sizes only the chunk table, so for 100 slots 2 entries are reserved; the logical length
        // starts at 0, so get fails until a write or ensureLength extends it.
        final int length = MathUtils.divideAndCeil(initialCapacity, CHUNK_SIZE);
        chunks = Clasz.intArrays.newArray(length);
        this.length = 0;
    }

    public void increment(int index)
    {
        ensureLength(index + 1);
        // Always creates the chunk, since the increment makes the slot non-zero.
        final int[] values = getChunk(chunks, index / CHUNK_SIZE, true);
        assert values != null;
        values[index % CHUNK_SIZE]++;
    }

    public void set(int index, int newValue)
    {
        ensureLength(index + 1);
        // Writing 0 into a chunk that does not exist is skipped, since a missing chunk already
        // reads as 0.
        final int[] chunks = getChunk(this.chunks, index / CHUNK_SIZE, newValue != 0);
        if (chunks == null)
            return;
        chunks[index % CHUNK_SIZE] = newValue;
    }

    public int get(int index)
    {
        Arguments.require.inRange(0, length - 1, index);
        final int[] chunkValues = this.chunks[index / CHUNK_SIZE];
        if (chunkValues == null)
            return 0;
        return chunkValues[index % CHUNK_SIZE];
    }

    public void fill(int value)
    {
        final int[][] chunks = this.chunks;
        final int length = this.length;
        final int lengthChunks = MathUtils.divideAndCeil(length, CHUNK_SIZE);
        for (int i = 0; i < lengthChunks; i++)
        {
            int[] values = getChunk(chunks, i, value != 0);
            if (values == null)
                continue;
            // Only the used part of the last chunk is filled, so with length 130 the third chunk
            // gets 10 slots; filling with 0 leaves missing chunks absent.
            Arrays.fill(values, 0, getChunkSize(length, lengthChunks, i), value);
        }
    }

    public int countNonZero()
    {
        return length - count(0);
    }

    public int count(int value)
    {
        final int length = this.length;
        final int[][] chunks = this.chunks;
        final int lengthChunks = MathUtils.divideAndCeil(length, CHUNK_SIZE);
        int c = 0;
        for (int i = 0; i < lengthChunks; i++)
        {
            final int[] chunk = chunks[i];
            if (chunk == null)
            {
                // When counting zeros, a missing chunk contributes all of its slots.
                if (value == 0)
                    c += getChunkSize(length, lengthChunks, i);
                continue;
            }
            c += IntArrayUtils.count(chunk, 0, getChunkSize(length, lengthChunks, i), value);
        }
        return c;
    }

    public int sum()
    {
        final int length = this.length;
        final int[][] chunks = this.chunks;
        final int lengthChunks = MathUtils.divideAndCeil(length, CHUNK_SIZE);
        int sum = 0;
        for (int i = 0; i < lengthChunks; i++)
        {
            final int[] chunk = chunks[i];
            if (chunk == null)
                continue;
            sum += IntArrayUtils.sum(chunk, 0, getChunkSize(length, lengthChunks, i));
        }
        return sum;
    }

    public <E extends Throwable> void forEach(IntConsumer<E> consumer) throws E
    {
        final int length = this.length;
        final int[][] chunks = this.chunks;
        final int lengthChunks = MathUtils.divideAndCeil(length, CHUNK_SIZE);
        for (int i = 0; i < lengthChunks; i++)
        {
            final int[] chunk = chunks[i];
            final int chunkSize = getChunkSize(length, lengthChunks, i);
            if (chunk == null)
                for (int c = 0; c < chunkSize; c++)
                    consumer.accept(0);
            else
                for (int c = 0; c < chunkSize; c++)
                    consumer.accept(chunk[c]);
         }
    }

    public void ensureLength(int length)
    {
        if (length <= this.length)
            return;

        this.length = length;
        // The table already has room when length fits in chunks.length * 60 slots; for example, 2
        // entries cover a length of up to 120.
        if (length <= chunks.length * CHUNK_SIZE)
            return;

        chunks = Clasz.intArrays.ensureCapacity(chunks, MathUtils.divideAndCeil(length, CHUNK_SIZE));
    }

    public int length()
    {
        return length;
    }

    @Override
    public long getMemorySize()
    {
        if (MemorySizeUtils.isAlreadyCounted(this))
            return 0;
        long size = clasz.getShallowMemorySize() + MemorySizeUtils.getShallowSizeOf(chunks);
        for (int[] chunk : chunks)
            size += MemorySizeUtils.sizeOf(chunk);
        return size;
    }

    private static int getChunkSize(int totalSize, int nChunks, int i)
    {
        // The last chunk holds the remainder, so a total of 130 with 3 chunks gives 130 - 2*60 =
        // 10; every other chunk holds 60.
        return i == nChunks - 1 ? totalSize - i * CHUNK_SIZE : CHUNK_SIZE;
    }

    private static int[] getChunk(int[][] chunks, int i, boolean createIfNecessary)
    {
        final int[] chunk = chunks[i];
        if (chunk != null)
            return chunk;
        if (!createIfNecessary)
            return null;
        final int[] array = Clasz.ints.newArray(CHUNK_SIZE);
        chunks[i] = array;
        return array;
    }
}
