/*
 * Supplies a primitive long and may throw E.
 */
package nl.ixvodex.util.function;

@FunctionalInterface
public interface LongSupplier<E extends Throwable> {

    long getAsLong() throws E;
}
