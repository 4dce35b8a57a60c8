/*
 * Wraps an object so that hash-based collections compare it with caller-supplied equality and hash
 * functions instead of the object's own equals and hashCode. For collections to work, the two
 * functions must agree: objects the predicate calls equal need the same hash.
 */
package nl.ixvodex.util;

import nl.ixvodex.util.function.BiPredicate;
import nl.ixvodex.util.function.ToIntFunction;

@SuppressWarnings("WeakerAccess")
public final class OverrideEqualsWrapper<T> {
    private final T object;
    private final BiPredicate<T, T, Error> equalsFunction;
    private final ToIntFunction<T, Error> hashCodeFunction;

    public OverrideEqualsWrapper(
            T object,
            BiPredicate<T, T, Error> equalsFunction,
            ToIntFunction<T, Error> hashCodeFunction) {
        this.object = object;
        this.equalsFunction = equalsFunction;
        this.hashCodeFunction = hashCodeFunction;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // Only another wrapper can be equal, so a wrapper never equals the bare object it holds.
        if (other == null || getClass() != other.getClass()) return false;

        // noinspection unchecked
        OverrideEqualsWrapper<T> that = (OverrideEqualsWrapper<T>) other;
        // The predicate receives both wrapped objects, which may be null.
        return equalsFunction.test(object, that.object);
    }

    @Override
    public int hashCode() {
        return hashCodeFunction.applyAsInt(object);
    }

    public T get() {
        return object;
    }
}
