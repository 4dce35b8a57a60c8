/*
 * Lambda target turning one value into a primitive double, and it may throw E.
 */
package nl.ixvodex.util.function;

@FunctionalInterface
public interface ToDoubleFunction<T, E extends Throwable> {
    double applyAsDouble(T value) throws E;
}
