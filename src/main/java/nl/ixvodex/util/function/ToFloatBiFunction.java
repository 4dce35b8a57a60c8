/*
 * Lambda target turning two values into a float, and it may throw E.
 */
package nl.ixvodex.util.function;

@FunctionalInterface
public interface ToFloatBiFunction<T, U, E extends Throwable> {
    float applyAsFloat(T t, U u) throws E;
}
