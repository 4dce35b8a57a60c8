/*
 * Test on a primitive long that may throw E; all() returns a shared predicate that is always true,
 * and the defaults combine tests.
 */
package nl.ixvodex.util.function;

import java.util.Objects;

@FunctionalInterface
public interface LongPredicate<E extends Throwable> {

    public static <E extends Throwable> LongPredicate<E> all() { return (LongPredicate<E>) NullFunctions.ALL_LONG_PREDICATE; }

    boolean test(long l) throws E;

    default LongPredicate and(LongPredicate other) {
        Objects.requireNonNull(other);
        // Short-circuits: other is not called when this test is false, just as or skips other when
        // this test is true.
        return (l) -> test(l) && other.test(l);
    }

    default LongPredicate negate() {
        return (l) -> !test(l);
    }

    default LongPredicate or(LongPredicate other) {
        Objects.requireNonNull(other);
        return (l) -> test(l) || other.test(l);
    }
}
