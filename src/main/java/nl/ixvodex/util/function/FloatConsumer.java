/*
 * Consumer of a primitive float that may throw E, with a NullFunctions constant from none() and
 * andThen to run two consumers in order on one value.
 */
package nl.ixvodex.util.function;

import java.util.Objects;

@FunctionalInterface
public interface FloatConsumer<E extends Throwable> {

    @SuppressWarnings("unchecked")
    static <E extends Throwable> FloatConsumer<E> none() {
        return NullFunctions.NONE_FLOAT_CONSUMER;
    }

    void accept(float f) throws E;

    default FloatConsumer<E> andThen(FloatConsumer<E> after) {
        Objects.requireNonNull(after);
        return (float t) -> {
            accept(t);
            after.accept(t);
        };
    }
}
