/*
 * Consumer of a primitive int that may throw E; none() returns a NullFunctions constant and
 * andThen calls this accept, then after's, with the same value.
 */
package nl.ixvodex.util.function;

import java.util.Objects;

@FunctionalInterface
public interface IntConsumer<E extends Throwable> {

    @SuppressWarnings("unchecked")
    static <E extends Throwable> IntConsumer<E> none() {
        return NullFunctions.NONE_INT_CONSUMER;
    }

    void accept(int i) throws E;

    default IntConsumer<E> andThen(IntConsumer<E> after) {
        Objects.requireNonNull(after);
        return (int t) -> {
            accept(t);
            after.accept(t);
        };
    }
}
