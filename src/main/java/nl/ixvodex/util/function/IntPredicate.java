/*
 * Predicate on a primitive int that may throw E, with a NullFunctions constant from all() and
 * short-circuiting and, or and negate.
 */
package nl.ixvodex.util.function;

import java.util.Objects;

@FunctionalInterface
public interface IntPredicate<E extends Throwable> {

    @SuppressWarnings("unchecked")
    static <E extends Throwable> IntPredicate<E> all() {
        return NullFunctions.ALL_INT_PREDICATE;
    }

    boolean test(int value) throws E;

    default IntPredicate and(IntPredicate other) {
        Objects.requireNonNull(other);
        // other runs only when this test is true.
        return (value) -> test(value) && other.test(value);
    }

    default IntPredicate negate() {
        return (value) -> !test(value);
    }

    default IntPredicate or(IntPredicate other) {
        Objects.requireNonNull(other);
        return (value) -> test(value) || other.test(value);
    }
}
