/*
 * Value source whose get may throw the checked type E.
 */
package nl.ixvodex.util.function;

import nl.ixvodex.util.Clasz;

@FunctionalInterface
public interface Supplier<T, E extends Throwable> {
    Clasz<Supplier<?,?>> clasz = Clasz.get(Supplier.class);
    T get() throws E;
}
