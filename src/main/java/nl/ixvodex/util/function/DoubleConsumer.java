/*
 * Consumer of a primitive double that may throw E; andThen yields a consumer that calls this
 * accept and then after's with the same value, skipping after if the first throws.
 */
package nl.ixvodex.util.function;

import java.util.Objects;

@FunctionalInterface
public interface DoubleConsumer<E extends Throwable> {

    @SuppressWarnings("unchecked")
    static <E extends Throwable> DoubleConsumer<E> none() {
        return NullFunctions.NONE_DOUBLE_CONSUMER;
    }

    void accept(double d) throws E;

    default DoubleConsumer<E> andThen(DoubleConsumer<E> after) {
        Objects.requireNonNull(after);
        return (double d) -> {
            accept(d);
            after.accept(d);
        };
    }
}
