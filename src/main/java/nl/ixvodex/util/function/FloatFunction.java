/*
 * Unary float operator that may throw E, composable in either order.
 */
package nl.ixvodex.util.function;

import java.util.Objects;

@FunctionalInterface
public interface FloatFunction<E extends Throwable> {

    float apply(float v) throws E;

    /**
     * before runs first: with before as v+1 and this as v*2, an input of 3 gives 8.
     */
    default FloatFunction<E> compose(FloatFunction<E> before) {
        Objects.requireNonNull(before);
        return (float v) -> apply(before.apply(v));
    }

    default FloatFunction<E> andThen(FloatFunction<E> after) {
        Objects.requireNonNull(after);
        return (float v) -> after.apply(apply(v));
    }

    static <E extends Throwable> FloatFunction<E> identity() {
        return t -> t;
    }
}
