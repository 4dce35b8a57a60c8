/*
 * Collects elements into a current array. When that array fills, it is parked whole in chunks and
 * a larger one is started, so nothing is copied until build time. buildArray concatenates the
 * chunks and the used part of the current array into one exact-size array. After a non-empty build
 * it marks the builder consumed, a state getChunkCount rejects until clear() resets it.
 */
package nl.ixvodex.util;

import java.util.ArrayList;
import java.util.Arrays;

import javax.annotation.Nullable;

/**
 * Temporary mutable builder used to gather an unknown number of elements into an array or an array-backed {@link UnmodifiableList}.
 * <p>
 * Full arrays are kept as chunks until the result is built.
 */
public abstract class ArrayOrListBuilder<T> {
  private final Clasz<T> elementClasz;
  @Nullable private T[] array = null;
  /**
   * Only full arrays are stored here, so each chunk's whole length counts toward size().
   */
  private T[][] chunks = (T[][]) Clasz.objectArrays.emptyArray();
  private int pos = 0;
  private int chunkCount = 0;

  ArrayOrListBuilder(Clasz<T> elementClasz) {
    this.elementClasz = elementClasz;
  }

  public final void clear() {
    // Nulls only the used slots so the current array can be reused without holding old references;
    // parked chunks are simply dropped.
    if (this.array != null) Arrays.fill(this.array, 0, this.pos, null);
    this.pos = 0;
    this.chunkCount = 0;
    this.chunks = (T[][]) Clasz.objectArrays.emptyArray();
  }

  public final void addIfNotNull(@Nullable T o) {
    if (o == null) return;
    add(o);
  }

  public final void add(@Nullable T o) {
    T[] a = this.array;
    if (a == null) {
      this.array = a = elementClasz.newArray(10);
    }
    if (this.pos == a.length) {
      this.chunks = (T[][]) Clasz.objectArrays.ensureCapacity(this.chunks, getChunkCount() + 1);
      this.chunks[this.chunkCount++] = a;
      // Each new array is half again as long: 10, 15, 22, 33 and so on, capped at 1048576 /
      // REFERENCE_SIZE slots.
      this.array = a = elementClasz.newArray((int) Math.min((long) a.length * 3 / 2, 1048576L / MemorySizeUtils.REFERENCE_SIZE));
      this.pos = 0;
    }
    a[this.pos++] = o;
  }

  @Nullable public final <Y extends T> Y addAndReturn(@Nullable Y o) {
    add(o);
    return o;
  }

  public final void removeLast() {
    // Works only inside the current array: it throws when that array is empty even if parked
    // chunks hold elements. The dropped slot keeps its reference until it is overwritten.
    if (this.pos == 0) throw new IllegalStateException();
    this.pos--;
  }

  public final void addAll(T[] os) {
    for (T o : os) add(o);
  }

  public final void addAll(T[] os, int from, int length) {
    for (int i = from, to = from + length; i < to; i++) add(os[i]);
  }

  public final void addAll(UnmodifiableList<T> u) {
    u.forEach(this::add);
  }

  final void addAll(ArrayOrListBuilder<T> that) {
    if (that.size() == 0) return;

    int chunkCount = that.getChunkCount();
    T[][] chunks = that.chunks;
    // The other builder's chunks are always full, so each is copied whole; only its current array
    // needs the pos bound.
    for (int i = 0; i < chunkCount; i++) addAll(chunks[i]);

    if (that.pos == 0) return;
    assert that.array != null;
    addAll(that.array, 0, that.pos);
  }

  public final void addAll(Iterable<T> ts) {
    // An ArrayList is walked by index, so no iterator is needed.
    if (ts instanceof ArrayList) {
      ArrayList<T> ls = (ArrayList<T>) ts;
      for (int i = 0, size = ls.size(); i < size; i++) add(ls.get(i));
    } else for (T t : ts) add(t);
  }

  protected final UnmodifiableList<T> buildList() {
    // A null array means add was never called. One element yields a single-element list; neither
    // path consumes the builder.
    if (this.array == null) return elementClasz.list(elementClasz.emptyArray());

    if (getChunkCount() == 0 && this.pos == 1) {
      assert this.array != null;
      return new UnmodifiableSingle<>(this.array[0]);
    }

    return new UnmodifiableArray<>(buildArray(), elementClasz);
  }

  public final boolean isEmpty() {
    return this.pos == 0 && getChunkCount() == 0;
  }

  public final int size() {
    int r = this.pos;
    int chunkCount = getChunkCount();
    if (r == 0 && chunkCount == 0) return 0;
    T[][] chunks = this.chunks;
    for (int i = 0; i < chunkCount; i++) r += chunks[i].length;
    return r;
  }

  private int getChunkCount() {
    int r = this.chunkCount;
    ExceptionUtils.illegalStateWhen(r == -1, "First call clear() before reusing this builder");
    return r;
  }

  protected final T[] buildArray() {
    int size = size();
    if (size == 0) return elementClasz.emptyArray();
    T[] r = elementClasz.newArray(size);

    int pos = 0;
    int chunkCount = getChunkCount();
    T[][] chunks = this.chunks;
    for (int j = 0; j < chunkCount; j++) {
      T[] chunk = chunks[j];
      System.arraycopy(chunk, 0, r, pos, chunk.length);
      pos += chunk.length;
      // Each chunk reference is released once it has been copied.
      chunks[j] = null;
    }

    if (this.pos > 0) ObjectArrayUtils.arraycopy(this.array, 0, r, pos, this.pos);

    // marks the builder as consumed until clear() is called
    this.chunkCount = -1;
    this.chunks = (T[][]) Clasz.objectArrays.emptyArray();

    return r;
  }

  @Override public final String toString() {
    return chunkCount == -1 ? elementClasz.toString()
        : String.format("%s[%d]", elementClasz, size());
  }
}
