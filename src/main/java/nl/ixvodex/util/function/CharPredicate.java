package nl.ixvodex.util.function;

/**
 * Char predicate that may throw E.
 */
@FunctionalInterface
public interface CharPredicate<E extends Throwable> {

    boolean test(char c) throws E;
}
