/*
 * Consumer of a primitive short that may throw E; none() gives a shared instance that does
 * nothing, and andThen chains consumers in order.
 */
package nl.ixvodex.util.function;

import java.util.Objects;

@FunctionalInterface
public interface ShortConsumer<E extends Throwable> {

    public static <E extends Throwable> ShortConsumer<E> none() { return (ShortConsumer<E>) NullFunctions.NONE_SHORT_CONSUMER; }

    void accept(short t) throws E;

    default ShortConsumer<E> andThen(ShortConsumer<E> after) {
        Objects.requireNonNull(after);
        return (short t) -> { accept(t); after.accept(t); };
    }
}
