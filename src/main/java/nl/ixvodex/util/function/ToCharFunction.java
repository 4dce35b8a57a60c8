/*
 * Lambda target turning one value into a char, and it may throw E.
 */
package nl.ixvodex.util.function;

@FunctionalInterface
public interface ToCharFunction<T, E extends Throwable> {
    char applyAsChar(T value) throws E;
}
