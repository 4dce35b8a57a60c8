/*
 * Lambda target turning two values into a primitive double, and it may throw E.
 */
package nl.ixvodex.util.function;

@FunctionalInterface
public interface ToDoubleBiFunction<T, U, E extends Throwable> {
    double applyAsDouble(T t, U u) throws E;
}
