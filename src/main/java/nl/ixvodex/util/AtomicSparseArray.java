/*
 * Holds a growable array of references for concurrent use, split into 60-slot chunks. A chunk is
 * allocated only when a non-null value is first written into it, so untouched ranges cost no
 * memory and read as null. Accessors read and write slots through Unsafe volatile operations, and
 * a missing chunk is installed with compare-and-swap. Length and the chunk table grow under the
 * instance monitor, while bulk readers snapshot both once and then walk them chunk by chunk.
 */
package nl.ixvodex.util;

import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.function.Predicate;
import nl.ixvodex.util.function.ToIntFunction;
import nl.ixvodex.util.function.ToLongFunction;

import sun.misc.Unsafe;

public final class AtomicSparseArray<T> {
  public static final Clasz<AtomicSparseArray<?>> clasz = Clasz.get(AtomicSparseArray.class);
  /**
   * Unsafe is read from its private static theUnsafe field by reflection.
   */
  private static final Unsafe UNSAFE = ExceptionUtils.uncheck(() -> (Unsafe) ReflectionUtils.getStatic(Unsafe.class.getDeclaredField("theUnsafe")));
  private final Clasz<T> elementClasz;
  private final Clasz<T[]> chunkClasz;
  private final int chunkArrayOffset;
  private final int chunkArrayIndexScale;
  private final int chunksArrayOffset;
  private final int chunksArrayIndexScale;
  private static final int CHUNK_SIZE = 60;
  private volatile T[][] chunks;
  /**
   * Logical length, separate from capacity; it only grows, through ensureLength, and bounds every
   * read and iteration.
   */
  private volatile int length;

  AtomicSparseArray(Clasz<T> elementClasz, int initialLength) {
    this.elementClasz = elementClasz;
    this.chunkClasz = ObjectUtils.unchecked(Clasz.get(elementClasz.emptyArray().getClass()));
    // The table starts with ceil(initialLength / 60) empty slots (130 gives 3), but length stays 0
    // until elements are set.
    this.chunks = chunkClasz.newArray(MathUtils.divideAndCeil(initialLength, CHUNK_SIZE));

    // Slot j of an array lives at base offset + index scale * j; these four values feed the Unsafe
    // helpers below.
    this.chunkArrayOffset = UNSAFE.arrayBaseOffset(elementClasz.emptyArray().getClass());
    this.chunkArrayIndexScale = UNSAFE.arrayIndexScale(elementClasz.emptyArray().getClass());
    this.chunksArrayOffset = UNSAFE.arrayBaseOffset(chunkClasz.emptyArray().getClass());
    this.chunksArrayIndexScale = UNSAFE.arrayIndexScale(chunkClasz.emptyArray().getClass());
    this.length = 0;
  }

  public void set(int index, T element) {
    // Length is extended first so that get(index) later passes its range check. Index 125 goes to
    // chunk 2, slot 5. Writing null into an absent chunk is skipped, since that slot already reads
    // null.
    ensureLength(index + 1);
    T[] chunk = getChunk(index / CHUNK_SIZE, element != null);
    if (chunk == null) return;
    setVolatile(chunk, index % CHUNK_SIZE, element);
  }

  /**
   * Synchronized so two adds cannot read the same length; ensureLength re-enters the same monitor.
   */
  public synchronized void add(T element) {
    set(this.length, element);
  }

  public T getAndSet(int index, T element) {
    ensureLength(index + 1);
    T[] chunk = getChunk(index / CHUNK_SIZE, element != null);
    // With no chunk and a null element, the slot already read null, so null is returned and
    // nothing is allocated.
    if (chunk == null) return null;
    return getAndSet(chunk, index % CHUNK_SIZE, element);
  }

  public T get(int index) {
    Arguments.require.inRange(0, length - 1, index);
    T[] chunk = getVolatile(this.chunks, index / CHUNK_SIZE);
    return chunk == null ? null : getVolatile(chunk, index % CHUNK_SIZE);
  }

  public T getNonNull(int index) {
    T r = get(index);
    if (r != null) return r;
    throw new IllegalStateException("null detected");
  }

  public void fill(T el) {
    int length = this.length;
    int chunksLength = MathUtils.divideAndCeil(length, CHUNK_SIZE);
    for (int i = 0; i < chunksLength; i++) {
      // Filling with null allocates nothing and leaves absent chunks absent; only indexes below
      // the length read at the start are covered.
      T[] chunk = getChunk(i, el != null);
      if (chunk == null) continue;

      int chunkLength = getChunkSize(length, chunksLength, i);
      for (int j = 0; j < chunkLength; j++) setVolatile(chunk, j, el);
    }
  }

  public <E extends Throwable> void forEachNonNull(Consumer<T, E> c) throws E {
    // length and chunks are read once, so values set beyond that length, or into a table that
    // later replaces this one, may not be visited.
    int length = this.length;
    T[][] chunks = this.chunks;

    int chunksLength = MathUtils.divideAndCeil(length, CHUNK_SIZE);
    for (int i = 0; i < chunksLength; i++) {
      T[] chunk = getVolatile(chunks, i);
      if (chunk == null) continue;

      int chunkLength = getChunkSize(length, chunksLength, i);
      for (int j = 0; j < chunkLength; j++) {
        T el = getVolatile(chunk, j);
        if (el != null) c.accept(el);
      }
    }
  }

  public <E1 extends Throwable, E2 extends Throwable> void forEachNonNullWhere(Predicate<? super T, E1> filter, Consumer<? super T, E2> action) throws E1, E2 {
    Arguments.require.notNull(filter).notNull(action);

    int length = this.length;
    T[][] chunks = this.chunks;

    int chunksLength = MathUtils.divideAndCeil(length, CHUNK_SIZE);
    for (int i = 0; i < chunksLength; i++) {
      T[] chunk = getVolatile(chunks, i);
      if (chunk == null) continue;

      int chunkLength = getChunkSize(length, chunksLength, i);
      for (int j = 0; j < chunkLength; j++) {
        T el = getVolatile(chunk, j);
        if (el != null && filter.test(el)) action.accept(el);
      }
    }
  }

  public int indexOfReference(T el) {
    int length = this.length;
    if (length == 0) return -1;

    T[][] chunks = this.chunks;

    int chunksLength = MathUtils.divideAndCeil(length, CHUNK_SIZE);
    for (int i = 0; i < chunksLength; i++) {
      T[] chunk = getVolatile(chunks, i);
      if (chunk == null) continue;

      int chunkLength = getChunkSize(length, chunksLength, i);
      // Compares by identity and returns the first match as chunk * 60 + slot.
      for (int j = 0; j < chunkLength; j++) if (getVolatile(chunk, j) == el) return i * CHUNK_SIZE + j;
    }
    return -1;
  }

  public int countNonNull() {
    int r = 0;
    int length = this.length;
    T[][] chunks = this.chunks;

    int chunksLength = MathUtils.divideAndCeil(length, CHUNK_SIZE);
    for (int i = 0; i < chunksLength; i++) {
      T[] chunk = getVolatile(chunks, i);
      if (chunk == null) continue;

      int chunkLength = getChunkSize(length, chunksLength, i);
      for (int j = 0; j < chunkLength; j++) {
        T el = getVolatile(chunk, j);
        if (el != null) r++;
      }
    }

    return r;
  }

  public <E extends Throwable> int sumIntSkipNull(ToIntFunction<T, E> mapper) throws E {
    int sum = 0;
    int length = this.length;
    T[][] chunks = this.chunks;

    int chunksLength = MathUtils.divideAndCeil(length, CHUNK_SIZE);
    for (int i = 0; i < chunksLength; i++) {
      T[] chunk = getVolatile(chunks, i);
      if (chunk == null) continue;

      int chunkLength = getChunkSize(length, chunksLength, i);
      for (int j = 0; j < chunkLength; j++) {
        T el = getVolatile(chunk, j);
        // The int sum wraps on overflow.
        if (el != null) sum += mapper.applyAsInt(el);
      }
    }

    return sum;
  }

  public <E extends Throwable> long sumLongSkipNull(ToLongFunction<T, E> mapper) throws E {
    long sum = 0;
    int length = this.length;
    T[][] chunks = this.chunks;

    int chunksLength = MathUtils.divideAndCeil(length, CHUNK_SIZE);
    for (int i = 0; i < chunksLength; i++) {
      T[] chunk = getVolatile(chunks, i);
      if (chunk == null) continue;

      int chunkLength = getChunkSize(length, chunksLength, i);
      for (int j = 0; j < chunkLength; j++) {
        T el = getVolatile(chunk, j);
        if (el != null) sum += mapper.applyAsLong(el);
      }
    }

    return sum;
  }

  public <E extends Throwable> void replaceNonNullWhere(T newEl, Predicate<T, E> predicate) throws E {
    int length = this.length;
    int chunksLength = MathUtils.divideAndCeil(length, CHUNK_SIZE);
    T[][] chunks = this.chunks;

    for (int i = 0; i < chunksLength; i++) {
      T[] chunk = getVolatile(chunks, i);
      if (chunk == null) continue;

      int chunkLength = getChunkSize(length, chunksLength, i);
      for (int j = 0; j < chunkLength; j++) {
        T oldEl = getVolatile(chunk, j);
        // The read and the write are separate volatile operations, not one atomic step.
        if (oldEl != null && predicate.test(oldEl)) setVolatile(chunk, j, newEl);
      }
    }
  }

  public void ensureLength(int length) {
    // Unlocked fast path for lengths already covered; the check is repeated under the monitor
    // because another thread may have grown the array in between.
    if (length <= this.length) return;

    synchronized (this) {
      if (length <= this.length) return;
      // The table grows only when length needs more than chunks.length * 60 slots; for example,
      // length 121 with 2 chunks asks ensureCapacity for 3.
      if (length > chunks.length * CHUNK_SIZE) chunks = chunkClasz.ensureCapacity(chunks, MathUtils.divideAndCeil(length, CHUNK_SIZE));
      this.length = length;
    }
  }

  public int length() {
    return length;
  }

  public boolean isEmpty() {return this.length == 0;}

  /**
   * Counts the chunk table and each chunk array, not the elements they reference.
   */
  public long getShallowMemorySize() {
    long memSize = clasz.getShallowMemorySize() + MemorySizeUtils.getShallowSizeOf(this.chunks);
    T[][] chunks = this.chunks;
    for (T[] chunk : chunks) memSize += MemorySizeUtils.getShallowSizeOf(chunk);
    return memSize;
  }

  private static int getChunkSize(int length, int chunksLength, int i) {
    // Every chunk but the last counts 60 slots; length 130 gives 3 chunks, and the last counts 130
    // - 120 = 10.
    return i == chunksLength - 1 ? length - i * CHUNK_SIZE : CHUNK_SIZE;
  }

  /**
   * Returns chunk i if present, or null when absent and addIfNecessary is false. Otherwise it
   * swaps a fresh chunk in for null and keeps it only if the swap succeeded and the table was not
   * replaced since it was read. On failure it loops, picking up any chunk another thread
   * installed.
   */
  private T[] getChunk(int i, boolean addIfNecessary) {
    while (true) {
      T[][] oldChunks = this.chunks;
      T[] r = getVolatile(oldChunks, i);
      if (r != null) return r;
      if (!addIfNecessary) return null;
      T[] newChunk = this.elementClasz.newArray(CHUNK_SIZE);
      if (compareAndSet(this.chunks, i, newChunk) && oldChunks == this.chunks) return newChunk;
    }
  }

  /**
   * Offsets are computed in long, so a large index times the scale cannot overflow int.
   */
  private T[] getVolatile(T[][] chunks, int i) {
    //noinspection unchecked
    return (T[]) UNSAFE.getObjectVolatile(chunks, (long) this.chunksArrayOffset + ((long) this.chunksArrayIndexScale * i));
  }

  private boolean compareAndSet(T[][] chunks, int i, T[] newChunk) {
    return UNSAFE.compareAndSwapObject(chunks, (long) this.chunksArrayOffset + ((long) this.chunksArrayIndexScale * i), null, newChunk);
  }

  private T getVolatile(T[] chunk, int j) {
    //noinspection unchecked
    return (T) UNSAFE.getObjectVolatile(chunk, (long) this.chunkArrayOffset + ((long) this.chunkArrayIndexScale * j));
  }

  private void setVolatile(T[] chunk, int j, T el) {
    UNSAFE.putObjectVolatile(chunk, (long) this.chunkArrayOffset + ((long) this.chunkArrayIndexScale * j), el);
  }

  private T getAndSet(T[] chunk, int j, T el) {
    //noinspection unchecked
    return (T) UNSAFE.getAndSetObject(chunk, (long) this.chunkArrayOffset + ((long) this.chunkArrayIndexScale * j), el);
  }
}
