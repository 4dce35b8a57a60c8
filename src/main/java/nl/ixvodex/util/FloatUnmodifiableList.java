package nl.ixvodex.util;

import nl.ixvodex.util.function.FloatConsumer;
import nl.ixvodex.util.function.FloatPredicate;

import static nl.ixvodex.util.Arguments.require;

public interface FloatUnmodifiableList extends MemorySizeProvider {
    int size();

    float get(int index);

    boolean contains(float o);

    default boolean isEmpty() {
        return size() == 0;
    }

    default boolean containsAny(FloatUnmodifiableList other) {
        require.notNull(other);
        // An identical list gives true without scanning, unless it is empty. An empty other
        // gives false.
        if (this == other) return !isEmpty();
        final int count = other.size();
        for (int i = 0; i < count; i++)
            if (this.contains(other.get(i))) return true;
        return false;
    }

    /**
     * Performs the given action for each element of the @this until all elements
     * have been processed or the action throws an exception.  Unless
     * otherwise specified by the implementing class, actions are performed in
     * the order of iteration (if an iteration order is specified).  Exceptions
     * thrown by the action are relayed to the caller.
     *
     * @param action The action to be performed for each element
     * @throws E Exception thrown by the action
     * @implSpec <p>The default implementation behaves as if:
     * <pre>{@code
     *     for (T t : this)
     *         action.accept(t);
     * }</pre>
     */
    default <E extends Throwable> void forEach(FloatConsumer<E> action) throws E {
        require.notNull(action);
        final int count = size();
        for (int i = 0; i < count; i++)
            action.accept(get(i));
    }

    /**
     * Visits elements from the last index down to index 0.
     */
    default <E extends Throwable> void forEachReverse(FloatConsumer<E> action) throws E {
        require.notNull(action);
        for (int i = size() - 1; i >= 0; i--) {
            float e = get(i);
            action.accept(e);
        }
    }

    /**
     * Exceptions from the filter and from the action are typed separately.
     */
    default <E1 extends Throwable, E2 extends Throwable> void forEachWhere(FloatPredicate<E1> filter,
                                                                           FloatConsumer<E2> action) throws E1, E2 {
        require.notNull(filter).notNull(action);
        final int count = size();
        for (int i = 0; i < count; i++)
        {
            float e = get(i);
            if (filter.test(e)) action.accept(e);
        }
    }

    /**
     * Counts the elements for which the filter returns true.
     */
    default <E extends Throwable> int count(FloatPredicate<E> filter) throws E {
        require.notNull(filter);
        int count = 0;
        final int limit = size();
        for (int i = 0; i < limit; i++)
            if (filter.test(get(i))) count++;
        return count;
    }

    /**
     * Stops at the first element that matches.
     */
    default <E extends Throwable> boolean anyMatch(FloatPredicate<E> filter) throws E {
        require.notNull(filter);
        final int limit = size();
        for (int i = 0; i < limit; i++)
            if (filter.test(get(i))) return true;
        return false;
    }
}
