/*
 * Single-argument function that may throw E, with compose and andThen to chain functions, an
 * identity, a NullFunctions constant from alwaysNull(), and a clasz value built once from
 * Clasz.get.
 */
package nl.ixvodex.util.function;

import java.util.Objects;

import nl.ixvodex.util.Clasz;

@FunctionalInterface
public interface Function<T, R, E extends Throwable> {

    public static final Clasz<Function<?, ?, ?>> clasz = Clasz.get(Function.class);

    R apply(T t) throws E;

    default <V> Function<V, R, E> compose(Function<? super V, ? extends T, E> before) {
        Objects.requireNonNull(before);
        return (V v) -> apply(before.apply(v));
    }

    default <V> Function<T, V, E> andThen(Function<? super R, ? extends V, E> after) {
        Objects.requireNonNull(after);
        return (T t) -> after.apply(apply(t));
    }

    /**
     * E is fixed to Error, an unchecked type, so calling apply on the identity needs no catch.
     */
    static <T> Function<T, T, Error> identity() {
        return t -> t;
    }

    @SuppressWarnings("unchecked")
    static <V, R, E extends Throwable> Function<V, R, E> alwaysNull() {
        return NullFunctions.ALWAYS_NULL_FUNCTION;
    }
}
