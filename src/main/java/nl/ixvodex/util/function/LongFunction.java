/*
 * Maps a primitive long to an R, possibly throwing E.
 */
package nl.ixvodex.util.function;

@FunctionalInterface
public interface LongFunction<R, E extends Throwable> {

    R apply(long value) throws E;
}
