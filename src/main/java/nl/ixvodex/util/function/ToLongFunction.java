/*
 * Lambda target turning one value into a primitive long, and it may throw E.
 */
package nl.ixvodex.util.function;

@FunctionalInterface
public interface ToLongFunction<T, E extends Throwable> {
    long applyAsLong(T value) throws E;
}
