/*
 * Lambda target turning two values into a short, and it may throw E.
 */
package nl.ixvodex.util.function;

@FunctionalInterface
public interface ToShortBiFunction<T, U, E extends Throwable> {
    short applyAsShort(T t, U u) throws E;
}
