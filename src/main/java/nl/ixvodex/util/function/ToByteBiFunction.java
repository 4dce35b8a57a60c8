/*
 * Lambda target turning two values into a byte, and it may throw E.
 */
package nl.ixvodex.util.function;

@FunctionalInterface
public interface ToByteBiFunction<T, U, E extends Throwable> {
    byte applyAsByte(T t, U u) throws E;
}
