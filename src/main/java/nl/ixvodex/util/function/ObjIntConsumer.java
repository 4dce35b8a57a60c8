/*
 * Accepts an object and a primitive int together, possibly throwing E.
 */
package nl.ixvodex.util.function;

@FunctionalInterface
public interface ObjIntConsumer<T, E extends Throwable> {

    void accept(T t, int i) throws E;
}
