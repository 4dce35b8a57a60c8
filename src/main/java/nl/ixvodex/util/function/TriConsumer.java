/*
 * Three-argument consumer that may throw E; none() returns a shared instance that does nothing,
 * and andThen chains a second consumer.
 */
package nl.ixvodex.util.function;

import java.util.Objects;

@FunctionalInterface
public interface TriConsumer<T, U, S, E extends Throwable> {

    public static <T, U, S, E extends Throwable> TriConsumer<T, U, S, E> none() { return (TriConsumer<T, U, S, E>) NullFunctions.NONE_TRI_CONSUMER; }

    void accept(T t, U u, S s) throws E;

    default TriConsumer<T, U, S, E> andThen(TriConsumer<? super T, ? super U, ? super S, E> after) {
        Objects.requireNonNull(after);
        // If this accept throws, after never runs; both receive the same three arguments.
        return (a, b, c) -> { accept(a, b, c); after.accept(a, b, c); };
    }
}
