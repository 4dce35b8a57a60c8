/*
 * Predicate on a primitive double that may throw E; and, or and negate build new lambdas that
 * short-circuit like the && and || operators.
 */
package nl.ixvodex.util.function;

import java.util.Objects;

@FunctionalInterface
public interface DoublePredicate<E extends Throwable> {

    boolean test(double d) throws E;

    default DoublePredicate and(DoublePredicate other) {
        Objects.requireNonNull(other);
        return (d) -> test(d) && other.test(d);
    }

    default DoublePredicate negate() {
        return (d) -> !test(d);
    }

    default DoublePredicate or(DoublePredicate other) {
        Objects.requireNonNull(other);
        return (d) -> test(d) || other.test(d);
    }
}
