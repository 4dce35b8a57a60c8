/*
 * Supplies a primitive int and may throw E.
 */
package nl.ixvodex.util.function;

@FunctionalInterface
public interface IntSupplier<E extends Throwable> {

    int getAsInt() throws E;
}
