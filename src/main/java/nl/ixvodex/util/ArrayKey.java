/*
 * Wraps an array as a hash key whose equality and hash follow the array's elements, with the hash
 * computed once.
 */
package nl.ixvodex.util;

import java.util.Arrays;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

@Immutable
public final class ArrayKey<K> implements MemorySizeProvider, FastEquals<ArrayKey<K>> {
  public static final Clasz<ArrayKey<?>> clasz = Clasz.get(ArrayKey.class);
  private final K[] array;
  private final int hashCode;

  /**
   * The array is stored as given, not copied, so its elements must not change after the key is
   * built, or the cached hash goes stale.
   */
  private ArrayKey(K[] array) {
    this.array = array;
    this.hashCode = Arrays.hashCode(array);
  }

  @Override public boolean fastEquals(@Nullable ArrayKey<K> o) {
    if (this == o) return true;
    if (o == null) return false;
    // Differing cached hashes rule out equality before the element-by-element comparison.
    if (hashCode != o.hashCode) return false;
    return Arrays.equals(array, o.array);
  }

  @Override public boolean equals(@Nullable Object o) {
    return o instanceof ArrayKey && fastEquals((ArrayKey<K>) o);
  }

  @Override public int hashCode() {
    return hashCode;
  }

  public static <T> ArrayKey<T> asKey(T... referenceArray) {
    return new ArrayKey<>(referenceArray);

  }

  @Override public long getMemorySize() {
    if (MemorySizeUtils.isAlreadyCounted(this)) return 0;
    return clasz.getShallowMemorySize() + MemorySizeUtils.sizeOf(array);
  }
}
