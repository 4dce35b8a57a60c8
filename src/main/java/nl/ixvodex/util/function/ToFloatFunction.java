/*
 * Lambda target turning one value into a float, and it may throw E.
 */
package nl.ixvodex.util.function;

@FunctionalInterface
public interface ToFloatFunction<T, E extends Throwable> {
    float applyAsFloat(T value) throws E;
}
