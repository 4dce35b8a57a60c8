/*
 * Lambda target turning one value into a byte, and it may throw E.
 */
package nl.ixvodex.util.function;

@FunctionalInterface
public interface ToByteFunction<T, E extends Throwable> {
    byte applyAsByte(T value) throws E;
}
