/*
 * Declares a read-only list of primitive doubles that also reports its memory size. Implementers
 * supply size, indexed get, contains and stream. The default methods build iteration, counting and
 * matching from size and get alone. Each one first rejects null arguments through
 * Arguments.require, and passes the checked exception type of the given consumer or predicate
 * straight through to the caller.
 */
package nl.ixvodex.util;

import java.util.stream.DoubleStream;

import nl.ixvodex.util.function.DoubleConsumer;
import nl.ixvodex.util.function.DoublePredicate;

public interface DoubleUnmodifiableList extends MemorySizeProvider {
    int size();

    double get(int index);

    boolean contains(double value);

    default boolean isEmpty() {
        return size() == 0;
    }

    DoubleStream stream();

    /**
     * True when any value of other is in this list. An empty other gives false, and a list
     * compared with itself gives true without scanning, unless it is empty.
     */
    default boolean containsAny(DoubleUnmodifiableList other) {
        Arguments.require.notNull(other);

        // Comparing a list with itself skips the scan, since every value of a non-empty list is in
        // that same list.
        if (this == other)
            return !isEmpty();

        // Stops at the first value of other that this list's contains accepts, so the cost depends
        // on where a match falls.
        for (int i = 0, n = other.size(); i < n; i++) {
            double o = other.get(i);

            if (contains(o))
                return true;
        }

        return false;
    }

    default <E extends Throwable> void forEach(DoubleConsumer<E> consumer) throws E {
        Arguments.require.notNull(consumer);

        for (int i = 0, n = size(); i < n; i++)
            consumer.accept(get(i));
    }

    default <E extends Throwable> void forEachReverse(DoubleConsumer<E> consumer) throws E {
        Arguments.require.notNull(consumer);

        // Walks from size() - 1 down to 0; for an empty list it starts at -1, so nothing runs.
        for (int i = size() - 1; i >= 0; i--)
            consumer.accept(get(i));
    }

    default <E1 extends Throwable, E2 extends Throwable> void forEachWhere(DoublePredicate<E1> predicate, DoubleConsumer<E2> consumer) throws E1, E2 {
        Arguments.require.notNull(predicate).notNull(consumer);

        int count = size();

        for (int i = 0; i < count; i++) {
            double item = get(i);
            if (predicate.test(item))
                consumer.accept(item);
        }
    }

    default <E extends Throwable> int count(DoublePredicate<E> predicate) throws E {
        Arguments.require.notNull(predicate);

        int count = 0;

        for (int i = 0, n = size(); i < n; i++) {
            if (predicate.test(get(i)))
                count++;
        }

        return count;
    }

    /**
     * Stops at the first match; an empty list gives false.
     */
    default <E extends Throwable> boolean anyMatch(DoublePredicate<E> predicate) throws E {
        Arguments.require.notNull(predicate);

        for (int i = 0, n = size(); i < n; i++) {
            if (predicate.test(get(i)))
                return true;
        }

        return false;
    }
}
