/*
 * Maps a primitive double to an R, possibly throwing E.
 */
package nl.ixvodex.util.function;

@FunctionalInterface
public interface DoubleFunction<R, E extends Throwable> {

    R apply(double value) throws E;
}
