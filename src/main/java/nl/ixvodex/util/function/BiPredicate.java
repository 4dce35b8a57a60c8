/*
 * Two-argument predicate whose test may throw E, with short-circuiting and, or and negate
 * combinators and a NullFunctions constant from all().
 */
package nl.ixvodex.util.function;

import java.util.Objects;

@FunctionalInterface
public interface BiPredicate<T, U, E extends Throwable> {

    /**
     * The unchecked cast lets one static constant serve every T, U and E.
     */
    @SuppressWarnings("unchecked")
    static <T, U, E extends Throwable> BiPredicate<T, U, E> all() {
        return NullFunctions.ALL_BI_PREDICATE;
    }

    boolean test(T t, U u) throws E;

    default BiPredicate<T, U, E> and(BiPredicate<? super T, ? super U, E> other) {
        Objects.requireNonNull(other);
        // other is evaluated only when this test returns true.
        return (t, u) -> test(t, u) && other.test(t, u);
    }

    default BiPredicate<T, U, E> negate() {
        return (t, u) -> !test(t, u);
    }

    default BiPredicate<T, U, E> or(BiPredicate<? super T, ? super U, E> other) {
        Objects.requireNonNull(other);
        return (t, u) -> test(t, u) || other.test(t, u);
    }
}
