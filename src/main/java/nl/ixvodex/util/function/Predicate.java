/*
 * Single-argument predicate that may throw E, with short-circuiting and, or and negate, a
 * NullFunctions constant from all(), and isEqual.
 */
package nl.ixvodex.util.function;

import java.util.Objects;

@FunctionalInterface
public interface Predicate<T, E extends Throwable> {

    @SuppressWarnings("unchecked")
    static <T, E extends Throwable> Predicate<T, E> all() {
        return NullFunctions.ALL_PREDICATE;
    }

    boolean test(T t) throws E;

    default Predicate<T, E> and(Predicate<? super T, E> other) {
        Objects.requireNonNull(other);
        return (t) -> test(t) && other.test(t);
    }

    default Predicate<T, E> negate() {
        return (t) -> !test(t);
    }

    default Predicate<T, E> or(Predicate<? super T, E> other) {
        Objects.requireNonNull(other);
        return (t) -> test(t) || other.test(t);
    }

    static <T, E extends Throwable> Predicate<T, E> isEqual(Object targetRef) {
        // A null target matches only null input; otherwise targetRef.equals(object) decides, so
        // object itself is never dereferenced here.
        return (null == targetRef)
                ? Objects::isNull
                : object -> targetRef.equals(object);
    }
}
