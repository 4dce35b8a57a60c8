/*
 * Lambda target turning one value into a short, and it may throw E.
 */
package nl.ixvodex.util.function;

@FunctionalInterface
public interface ToShortFunction<T, E extends Throwable> {
    short applyAsShort(T value) throws E;
}
