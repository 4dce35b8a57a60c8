/*
 * Consumer of a primitive long that may throw E; none() gives a shared instance that does nothing,
 * and andThen runs this consumer first, then the next one.
 */
package nl.ixvodex.util.function;

import java.util.Objects;

@FunctionalInterface
public interface LongConsumer<E extends Throwable> {

    public static <E extends Throwable> LongConsumer<E> none() { return (LongConsumer<E>) NullFunctions.NONE_LONG_CONSUMER; }

    void accept(long t) throws E;

    default LongConsumer<E> andThen(LongConsumer<E> after) {
        Objects.requireNonNull(after);
        return (long t) -> { accept(t); after.accept(t); };
    }
}
