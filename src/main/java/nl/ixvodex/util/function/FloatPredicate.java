/*
 * Predicate on a primitive float that may throw E; and evaluates other only when this test passes,
 * or only when it fails, and negate inverts the result.
 */
package nl.ixvodex.util.function;

import java.util.Objects;

@FunctionalInterface
public interface FloatPredicate<E extends Throwable> {

    boolean test(float f) throws E;

    default FloatPredicate and(FloatPredicate other) {
        Objects.requireNonNull(other);
        return (f) -> test(f) && other.test(f);
    }

    default FloatPredicate negate() {
        return (f) -> !test(f);
    }

    default FloatPredicate or(FloatPredicate other) {
        Objects.requireNonNull(other);
        return f -> test(f) || other.test(f);
    }
}
