/*
 * Boolean supplier that may throw E; alwaysFalse and alwaysTrue return NullFunctions constants,
 * cast unchecked so any E fits.
 */
package nl.ixvodex.util.function;

@FunctionalInterface
public interface BooleanSupplier<E extends Throwable> {

    @SuppressWarnings("unchecked")
    static <E extends Throwable> BooleanSupplier<E> alwaysFalse() {
        return NullFunctions.ALWAYS_FALSE_SUPPLIER;
    }

    @SuppressWarnings("unchecked")
    static <E extends Throwable> BooleanSupplier<E> alwaysTrue() {
        return NullFunctions.ALWAYS_TRUE_SUPPLIER;
    }

    boolean getAsBoolean() throws E;
}
