/*
 * Stores a growable array of T split into chunks of 60 slots, allocating a chunk only when a
 * non-null value is written to it, so long runs of nulls cost one empty outer slot. length, not
 * chunk capacity, bounds reads: set and ensureLength raise it, get checks against it, and the bulk
 * methods walk ceil(length / 60) chunks, trimming the last with getChunkSize. Missing chunks read
 * as all-null, which is why null writes skip them.
 */
package nl.ixvodex.util;

import java.util.Arrays;

import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.function.Predicate;
import nl.ixvodex.util.function.ToIntFunction;
import nl.ixvodex.util.function.ToLongFunction;

import static nl.ixvodex.util.Arguments.require;

public final class SparseArray<T> {

	public static final Clasz<SparseArray<?>> clasz = Clasz.get(SparseArray.class);

	private final Clasz<T> elementClasz;
	private final Clasz<T[]> arrayClasz;

	private final static int CHUNK_SIZE = 60;

	/**
	 * Outer array of lazily allocated 60-slot chunks; a null entry stands for 60 null elements.
	 */
	private T[][] chunks;
	private int length;

	SparseArray(Clasz<T> elementClasz, int capacity) {
		this.elementClasz = elementClasz;
		// The runtime class of an empty T[] gives the class of T[], so arrayClasz can build and
		// grow the outer T[][].
		arrayClasz = ObjectUtils.unchecked(Clasz.get(((Object) elementClasz.emptyArray()).getClass()));
		// Reserves chunk slots for the initial capacity, e.g. 100 gives ceil(100 / 60) = 2 slots,
		// while length still starts at 0.
		chunks = arrayClasz.newArray(MathUtils.divideAndCeil(capacity, CHUNK_SIZE));
		length = 0;
	}

	public void set(int index, T value) {
		// Raises length first, so an index at or past the end extends the array; a null set into a
		// missing chunk then stops, leaving it unallocated.
		ensureLength(index + 1);
		Object[] chunk = getChunk(chunks, index / CHUNK_SIZE, value != null);
		if (chunk == null) return;
		chunk[index % CHUNK_SIZE] = value;
	}

	public T get(int index) {
		require.inRange(0, length - 1, index);

		Object[] chunk = chunks[index / CHUNK_SIZE];
		// An unallocated chunk means every index in it is null.
		if (chunk == null) return null;
		return (T) chunk[index % CHUNK_SIZE];
	}

	public void fill(T value) {
		final int length = this.length;
		Object[][] chunks = this.chunks;
		final int chunkCount = MathUtils.divideAndCeil(length, CHUNK_SIZE);
		for (int i = 0; i < chunkCount; i++) {
			Object[] chunk = getChunk((T[][]) chunks, i, value != null);
			if (chunk == null) continue;
			// Only the first length slots are filled, e.g. length 130 writes 60, 60, then 10 slots
			// in the third chunk.
			Arrays.fill(chunk, 0, getChunkSize(length, chunkCount, i), value);
		}
	}

	/**
	 * Fills indexes from to from + count - 1 without changing length, over chunks from / 60 up to
	 * ceil((from + count) / 60); e.g. from 50, count 20 writes slots 50..59 of chunk 0 and 0..9 of
	 * chunk 1.
	 */
	public void fill(int from, int count, T value) {
		int firstChunk = from / CHUNK_SIZE;
		int lastChunk = MathUtils.divideAndCeil(from + count, CHUNK_SIZE);
		final Object[][] chunks = this.chunks;
		for (int i = firstChunk; i < lastChunk; i++) {
			Object[] chunk = getChunk((T[][]) chunks, i, value != null);
			if (chunk == null) continue;
			int _from = i == firstChunk ? from % CHUNK_SIZE : 0;
			Arrays.fill(chunk, _from, getChunkSize(from + count, lastChunk, i), value);
		}
	}

	public <E extends Throwable> void forEachNonNull(Consumer<T, E> consumer) throws E {
		final int length = this.length;
		final Object[][] chunks = this.chunks;
		final int chunkCount = MathUtils.divideAndCeil(length, CHUNK_SIZE);
		for (int i = 0; i < chunkCount; i++) {
			Object[] chunk = chunks[i];
			if (chunk == null) continue;
			final int chunkSize = getChunkSize(length, chunkCount, i);
			for (int j = 0; j < chunkSize; j++) {
				Object o = chunk[j];
				if (o != null) consumer.accept((T) o);
			}
		}
	}

	public int countNonNull() {
		final int length = this.length;
		final Object[][] chunks = this.chunks;
		int count = 0;
		final int chunkCount = MathUtils.divideAndCeil(length, CHUNK_SIZE);
		for (int i = 0; i < chunkCount; i++) {
			Object[] chunk = chunks[i];
			if (chunk == null) continue;
			count += ObjectArrayUtils.countNonNull(chunk, 0, getChunkSize(length, chunkCount, i));
		}
		return count;
	}

	public <E extends Throwable> int sumIntSkipNull(ToIntFunction<T, E> function) throws E {
		final int length = this.length;
		final Object[][] chunks = this.chunks;
		int sum = 0;
		final int chunkCount = MathUtils.divideAndCeil(length, CHUNK_SIZE);
		for (int i = 0; i < chunkCount; i++) {
			Object[] chunk = chunks[i];
			if (chunk == null) continue;
			final int chunkSize = getChunkSize(length, chunkCount, i);
			for (int j = 0; j < chunkSize; j++) {
				Object o = chunk[j];
				if (o != null) sum += function.applyAsInt((T) o);
			}
		}
		return sum;
	}

	public <E extends Throwable> long sumLongSkipNull(ToLongFunction<T, E> function) throws E {
		final int length = this.length;
		final Object[][] chunks = this.chunks;
		long sum = 0;
		final int chunkCount = MathUtils.divideAndCeil(length, CHUNK_SIZE);
		for (int i = 0; i < chunkCount; i++) {
			Object[] chunk = chunks[i];
			if (chunk == null) continue;
			final int chunkSize = getChunkSize(length, chunkCount, i);
			for (int j = 0; j < chunkSize; j++) {
				Object o = chunk[j];
				if (o != null) sum += function.applyAsLong((T) o);
			}
		}
		return sum;
	}

	public <E extends Throwable> void replaceNonNullWhere(T value, Predicate<T, E> predicate) throws E {
		final int length = this.length;
		final Object[][] chunks = this.chunks;
		final int chunkCount = MathUtils.divideAndCeil(length, CHUNK_SIZE);
		for (int i = 0; i < chunkCount; i++) {
			Object[] chunk = chunks[i];
			if (chunk == null) continue;
			final int chunkSize = getChunkSize(length, chunkCount, i);
			for (int j = 0; j < chunkSize; j++) {
				Object o = chunk[j];
				// Null slots and missing chunks are never tested; value may be null, which clears
				// matches but keeps their chunk allocated.
				if (o != null && predicate.test((T) o))
					chunk[j] = value;
			}
		}
	}

	/**
	 * length rises even when chunk capacity already suffices; the outer array is grown only when
	 * ceil(newLength / 60) chunks would not fit, and smaller lengths return at once.
	 */
	public void ensureLength(int newLength) {
		if (newLength <= length) return;
		length = newLength;

		if (newLength <= chunks.length * CHUNK_SIZE) return;
		chunks = arrayClasz.ensureCapacity(chunks, MathUtils.divideAndCeil(newLength, CHUNK_SIZE));
	}

	public int length() {
		return length;
	}

	public long getShallowMemorySize() {
		long size = clasz.getShallowMemorySize()
				+ MemorySizeUtils.getShallowSizeOf(chunks);

		// Walks every outer slot, allocated or not, adding each chunk's shallow size.
		for (Object[] chunk : chunks) {
			size += MemorySizeUtils.getShallowSizeOf(chunk);
		}
		return size;
	}

	private static int getChunkSize(int length, int chunkCount, int index) {
		// Every chunk but the last is full; the last holds length minus the slots before it, e.g.
		// length 130, index 2 gives 10.
		return index == chunkCount - 1 ? length - index * CHUNK_SIZE : CHUNK_SIZE;
	}

	private T[] getChunk(final T[][] chunks, final int index, boolean create) {
		final Object[] chunk = chunks[index];
		if (chunk != null) return (T[]) chunk;
		if (!create) return null;
		final T[] newChunk = elementClasz.newArray(CHUNK_SIZE);
		chunks[index] = newChunk;
		return newChunk;
	}

}
