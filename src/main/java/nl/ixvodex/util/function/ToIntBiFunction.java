/*
 * Lambda target turning two values into a primitive int, and it may throw E.
 */
package nl.ixvodex.util.function;

@FunctionalInterface
public interface ToIntBiFunction<T, U, E extends Throwable> {
    int applyAsInt(T t, U u) throws E;
}
