/*
 * Single-argument consumer that may throw E; clasz is obtained once from Clasz.get when the
 * interface is initialized, none() returns a NullFunctions constant, and andThen runs two
 * consumers in order.
 */
package nl.ixvodex.util.function;

import java.util.Objects;

import nl.ixvodex.util.Clasz;

@FunctionalInterface
public interface Consumer<T, E extends Throwable> {

    public static final Clasz<Consumer<?, ?>> clasz = Clasz.get(Consumer.class);

    @SuppressWarnings("unchecked")
    static <T, E extends Throwable> Consumer<T, E> none() {
        return NullFunctions.NULL_CONSUMER;
    }

    void accept(T t) throws E;

    default Consumer<T, E> andThen(Consumer<? super T, E> after) throws E {
        Objects.requireNonNull(after);
        return (T t) -> {
            accept(t);
            after.accept(t);
        };
    }
}
