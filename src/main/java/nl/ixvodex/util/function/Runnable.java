/*
 * Action with no arguments or result that may throw E; none() returns a NullFunctions constant.
 */
package nl.ixvodex.util.function;

@FunctionalInterface
public interface Runnable<E extends Throwable> {

    @SuppressWarnings("unchecked")
    static <E extends Throwable> Runnable<E> none() {
        return NullFunctions.NONE_RUNNABLE;
    }

    void run() throws E;
}
