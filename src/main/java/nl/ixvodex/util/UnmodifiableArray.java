/*
 * Read-only list backed by an array of more than one element, with a lazily cached hash code, a
 * string form based on the element class and a shallow memory estimate.
 */
package nl.ixvodex.util;

import java.util.Arrays;
import java.util.stream.Stream;

import nl.ixvodex.util.function.Consumer;

final class UnmodifiableArray<T> implements UnmodifiableList<T> {
    private static final Clasz<UnmodifiableArray<?>> clasz = Clasz.get(UnmodifiableArray.class);
    private final Clasz<T> elementClasz;
    private final T[] array;
    /**
     * 0 means the hash has not been computed yet.
     */
    private int cachedHashCode =  0;

    UnmodifiableArray(T[] array, Clasz<T> elementClasz) {
        assert array.length > 1;
        this.elementClasz = elementClasz;
        this.array = ObjectUtils.unsafe(array);
    }
    @Override public int size() {return array.length;}
    @Override public T get(int index) {return array[index];}
    @Override public boolean contains(T value) {return ObjectArrayUtils.contains(array, value);}

    @Override public boolean equals(Object other) {
        if (this == other)
            return true;
        if (other == null)
            return false;
        if (other.getClass() != getClass())
            return false;
        // Unequal hash codes rule out equal contents before the arrays are compared element by
        // element.
        if (hashCode() != other.hashCode())
            return false;
        return Arrays.equals(array, ObjectUtils.<UnmodifiableArray>unsafe(other).array);
    }

    @Override public int hashCode() {
        int result = cachedHashCode;
        if (result != 0)
            return result;
        result = Arrays.hashCode(array);
        // A real hash of 0 is stored as 1 so the 0 sentinel keeps meaning not computed; otherwise
        // such a list would rehash the array on every call.
        if (result == 0)
            result = 1;
        cachedHashCode = result;
        return result;
    }

    @Override public <E extends Throwable> void forEach(Consumer<? super T, E> consumer) throws E {
        for (T value : this.array) {
            consumer.accept(value);
        }
    }
    public Stream<T> stream() {return Stream.of(array);}

    @Override public String toString() {
        // Short lists print their elements, e.g. X{a, b, c}; longer ones print only the length,
        // e.g. X[5], where X is the element class.
        if (array.length <= 3)
            return String.format("%s{%s}", elementClasz, TextUtils.join(array, ", "));
        else
            return String.format("%s[%d]", elementClasz, array.length);
    }
    public long getShallowMemorySize() {return clasz.getShallowMemorySize() + MemorySizeUtils.getShallowSizeOf(array);}
}
