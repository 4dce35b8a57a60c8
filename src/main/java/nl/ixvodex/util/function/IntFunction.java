/*
 * Maps a primitive int to an R, possibly throwing E.
 */
package nl.ixvodex.util.function;

@FunctionalInterface
public interface IntFunction<R, E extends Throwable> {

    R apply(int value) throws E;
}
