/*
 * Predicate on a primitive byte that may throw E, with and, or and negate; the combined predicates
 * evaluate other only when this result does not already settle the outcome.
 */
package nl.ixvodex.util.function;

import java.util.Objects;

@FunctionalInterface
public interface BytePredicate<E extends Throwable> {

    boolean test(byte b) throws E;

    default BytePredicate and(BytePredicate other) {
        Objects.requireNonNull(other);
        return (value) -> test(value) && other.test(value);
    }

    default BytePredicate negate() {
        return (value) -> !test(value);
    }

    default BytePredicate or(BytePredicate other) {
        Objects.requireNonNull(other);
        return (value) -> test(value) || other.test(value);
    }
}
