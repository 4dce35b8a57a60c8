/*
 * Two-argument consumer whose accept may throw E; none() returns a NullFunctions constant, and
 * andThen chains two consumers on the same arguments.
 */
package nl.ixvodex.util.function;

import java.util.Objects;

@FunctionalInterface
public interface BiConsumer<T, U, E extends Throwable> {

    @SuppressWarnings("unchecked")
    static <T, U, E extends Throwable> BiConsumer<T, U, E> none() {
        return NullFunctions.NONE_BI_CONSUMER;
    }

    void accept(T t, U u) throws E;

    default BiConsumer<T, U, E> andThen(BiConsumer<? super T, ? super U, E> after) {
        Objects.requireNonNull(after);

        // If this accept throws, after is never called.
        return (l, r) -> {
            accept(l, r);
            after.accept(l, r);
        };
    }
}
