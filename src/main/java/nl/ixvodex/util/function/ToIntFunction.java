/*
 * Lambda target turning one value into a primitive int, and it may throw E.
 */
package nl.ixvodex.util.function;

@FunctionalInterface
public interface ToIntFunction<T, E extends Throwable> {
    int applyAsInt(T value) throws E;
}
