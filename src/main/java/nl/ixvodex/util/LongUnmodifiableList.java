/*
 * Defines a read-only list of primitive longs whose implementations supply size, indexed get,
 * contains and a stream, while the default methods build searching, iteration and counting from
 * size and get alone. They walk indices from 0 to size-1, or backwards. Checked exceptions thrown
 * by the caller's predicates and consumers pass straight through via generic throws parameters.
 */
package nl.ixvodex.util;

import java.util.stream.LongStream;

import nl.ixvodex.util.function.LongConsumer;
import nl.ixvodex.util.function.LongPredicate;

public interface LongUnmodifiableList extends MemorySizeProvider {

    int size();

    long get(int index);

    boolean contains(long value);

    LongStream stream();

    default boolean isEmpty() {
        return size() == 0;
    }

    default boolean containsAny(final LongUnmodifiableList others) {
        Arguments.require.notNull(others);
        // When a list is compared with itself, the loop is skipped and the result is simply
        // whether the list has any elements, with no calls to contains.
        if (this == others) {
            return !isEmpty();
        }
        for (int i = 0, end = others.size(); i < end; i++) {
            if (contains(others.get(i))) {
                return true;
            }
        }
        return false;
    }

    default <E extends Throwable> void forEach(final LongConsumer<E> consumer) throws E {
        Arguments.require.notNull(consumer);
        for (int i = 0, end = size(); i < end; i++) {
            consumer.accept(get(i));
        }
    }

    default <E extends Throwable> void forEachReverse(final LongConsumer<E> consumer) throws E {
        Arguments.require.notNull(consumer);
        // The loop starts at size()-1, which is -1 for an empty list, so the body never runs.
        for (int i = size() - 1; i >= 0; i--) {
            consumer.accept(get(i));
        }
    }

    default <E1 extends Throwable, E2 extends Throwable> void forEachWhere(final LongPredicate<E1> condition, final LongConsumer<E2> consumer) throws E1, E2 {
        Arguments.require.notNull(condition).notNull(consumer);
        for (int i = 0, end = size(); i < end; i++) {
            final long value = get(i);
            if (condition.test(value)) {
                consumer.accept(value);
            }
        }
    }

    default <E extends Throwable> int count(final LongPredicate<E> condition) throws E {
        Arguments.require.notNull(condition);
        int count = 0;
        for (int i = 0, end = size(); i < end; i++) {
            if (condition.test(get(i))) {
                count++;
            }
        }
        return count;
    }

    /**
     * The loop stops at the first match, so the condition is not tested on later elements, and an
     * empty list gives false.
     */
    default <E extends Throwable> boolean anyMatch(final LongPredicate<E> condition) throws E {
        Arguments.require.notNull(condition);
        for (int i = 0, end = size(); i < end; i++) {
            if (condition.test(get(i))) {
                return true;
            }
        }
        return false;
    }
}
