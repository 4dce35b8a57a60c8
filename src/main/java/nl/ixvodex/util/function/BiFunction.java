/*
 * Two-argument function whose apply may throw the checked type E; alwaysNull hands out one shared
 * instance, and andThen passes its result on to a following Function.
 */
package nl.ixvodex.util.function;

import java.util.Objects;

import nl.ixvodex.util.Clasz;

@FunctionalInterface
public interface BiFunction<T, U, R, E extends Throwable> {

    Clasz<BiFunction<?, ?, ?, ?>> clasz = Clasz.get(BiFunction.class);
    /**
     * Casts the single raw instance, whose apply always returns null, to whatever type arguments
     * the caller needs, so no new object is made per call.
     */
    static <T,U,R,E extends Throwable> BiFunction<T,U,R,E> alwaysNull() {return (BiFunction)NullFunctions.ALWAYS_NULL_BI_FUNCTION;}

    R apply(T t, U u) throws E;

    default <V> BiFunction<T, U, V, E> andThen(Function<? super R, ? extends V, E> after) {
        Objects.requireNonNull(after);
        return (a, b) -> after.apply(apply(a, b));
    }
}
