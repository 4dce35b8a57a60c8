package nl.ixvodex.util;

import java.util.Objects;

import nl.ixvodex.util.function.Function;

/**
 * Function accepting three parameters.
 * 
 * @param <R> result type
 */
@FunctionalInterface
public interface TriFunction<T,U, S, R, E extends Throwable>  {
		
    /**
     * A function that accepts 3 parameters and returns null
 	 *
     */
    public final TriFunction NULL = new TriFunction() {
        // Raw instance; ignores all three arguments.
        public Object apply(Object a, Object b, Object c) {
            return null;
        }
        @Override
        public String toString() {
        	return "NULL";
        }
    };
	
	R apply(T t, U u, S s) throws E;

	default <V> TriFunction<T,U, S, V, E> andThen(final Function<? super R, ? extends V, E> after) {
		// A null after fails here, when composing, not on the first apply.
		Objects.requireNonNull(after);
		// after receives this function's result; an exception from either call propagates as E.
		return (a,b,c) -> after.apply(apply(a,b,c));
	}

}
