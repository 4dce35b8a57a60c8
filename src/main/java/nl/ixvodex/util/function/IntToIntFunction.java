/*
 * Maps one primitive int to another, possibly throwing E.
 */
package nl.ixvodex.util.function;

@FunctionalInterface
public interface IntToIntFunction<E extends Throwable> {

    int apply(int value) throws E;
}
