/*
 * Lambda target turning two values into a char, and it may throw E.
 */
package nl.ixvodex.util.function;

@FunctionalInterface
public interface ToCharBiFunction<T, U, E extends Throwable> {
    char applyAsChar(T t, U u) throws E;
}
