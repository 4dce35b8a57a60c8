/*
 * Three-argument function that may throw E; alwaysNull returns a shared null-returning instance,
 * and andThen maps its result.
 */
package nl.ixvodex.util.function;

import java.util.Objects;

import nl.ixvodex.util.ObjectUtils;

@FunctionalInterface
public interface TriFunction<T, U, S, R, E extends Throwable> {

    static <T,U,S,R,E extends Throwable> TriFunction<T,U,S,R,E> alwaysNull() {return (TriFunction) ObjectUtils.unchecked(NullFunctions.ALWAYS_NULL_TRI_FUNCTION);}

    R apply(T t, U u, S s) throws E;

    default <V> TriFunction<T, U, S, V, E> andThen(Function<? super R, ? extends V, E> after) {
        Objects.requireNonNull(after);
        // after receives whatever this apply returns, including null.
        return (a, b, c) -> after.apply(apply(a, b, c));
    }
}
