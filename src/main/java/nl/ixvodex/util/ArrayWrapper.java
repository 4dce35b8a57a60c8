package nl.ixvodex.util;

import java.util.Arrays;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Wraps an array so that equals and hashCode compare the elements, e.g. as a key in a set. The
 * array must not change afterwards.
 */
@Immutable
public final class ArrayWrapper<T> implements FastEquals<ArrayWrapper<T>> {
    private final T[] array;
    private final int hashCode;

    public ArrayWrapper(T[] array) {
        this.array = array;
        this.hashCode = Arrays.hashCode(array);
    }

    @Override
    public boolean fastEquals(@Nullable ArrayWrapper<T> o) {
        if (this == o) return true;
        if (o == null) return false;
        if (hashCode != o.hashCode) return false;
        return Arrays.equals(array, o.array);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(@Nullable Object o) {
        return o instanceof ArrayWrapper && fastEquals((ArrayWrapper<T>) o);
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public String toString() {
        return Arrays.toString(array);
    }
}
