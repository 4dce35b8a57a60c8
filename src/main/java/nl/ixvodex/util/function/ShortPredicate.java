/*
 * Test on a primitive short that may throw E; all() returns a shared always-true predicate, and
 * and, or and negate build new predicates.
 */
package nl.ixvodex.util.function;

import java.util.Objects;

@FunctionalInterface
public interface ShortPredicate<E extends Throwable> {

    public static <E extends Throwable> ShortPredicate<E> all() { return (ShortPredicate<E>) NullFunctions.ALL_SHORT_PREDICATE; }

    boolean test(short l) throws E;

    default ShortPredicate<E> and(ShortPredicate<E> other) {
        Objects.requireNonNull(other);
        // Short-circuits: other runs only when this test is true; in or, only when this test is
        // false.
        return (l) -> test(l) && other.test(l);
    }

    default ShortPredicate<E> negate() {
        return (l) -> !test(l);
    }

    default ShortPredicate<E> or(ShortPredicate<E> other) {
        Objects.requireNonNull(other);
        return (l) -> test(l) || other.test(l);
    }
}
