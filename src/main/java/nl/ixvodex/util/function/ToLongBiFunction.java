/*
 * Lambda target turning two values into a primitive long, and it may throw E.
 */
package nl.ixvodex.util.function;

@FunctionalInterface
public interface ToLongBiFunction<T, U, E extends Throwable> {
    long applyAsLong(T t, U u) throws E;
}
