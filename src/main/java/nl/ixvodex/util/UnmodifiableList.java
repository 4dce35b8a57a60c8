/*
 * Defines a read-only list addressed by index. Implementors supply size, get and contains, and
 * every default method is built on those three by walking indices from 0 up to size, or back down.
 * Callbacks use this library's functional types, which declare a checked exception type parameter
 * that each method passes on to its caller. Searches stop at the first element that decides the
 * result, while aggregations visit every element. stream adapts the list through
 * UnmodifiableListCollection so that standard stream operations can be used.
 */
package nl.ixvodex.util;

import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import nl.ixvodex.util.function.BiPredicate;
import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.function.LongPredicate;
import nl.ixvodex.util.function.ObjIntConsumer;
import nl.ixvodex.util.function.Predicate;
import nl.ixvodex.util.function.ToFloatFunction;
import nl.ixvodex.util.function.ToIntFunction;
import nl.ixvodex.util.function.ToLongFunction;

import static nl.ixvodex.util.Arguments.require;

public interface UnmodifiableList<T> {

    int size();

    T get(int index);

    boolean contains(T o);

    /**
     * Passing 0 declares no extra characteristics such as ORDERED, and false makes the stream
     * sequential.
     */
    default Stream<T> stream() {
        return StreamSupport.stream(Spliterators.spliterator(new UnmodifiableListCollection<>(this), 0), false);
    }

    default boolean isEmpty() {
        return size() == 0;
    }

    default boolean containsAny(UnmodifiableList<T> list) {
        require.notNull(list);
        // The same instance counts as a match unless it is empty.
        if (this == list) return !isEmpty();
        // An empty argument list skips this loop, so the result is false; elements are compared
        // through this list's contains.
        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (contains(list.get(i))) return true;
        }
        return false;
    }

    default boolean containsAll(UnmodifiableList<T> list) {
        require.notNull(list);
        // Unlike containsAny, the same instance passes even when it is empty; an empty argument
        // also yields true.
        if (this == list) return true;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (!contains(list.get(i))) return false;
        }
        return true;
    }

    default <E extends Throwable> void forEach(Consumer<? super T, E> consumer) throws E {
        require.notNull(consumer);
        // Size is read once, so the loop bound is fixed before any callback runs.
        int size = size();
        for (int i = 0; i < size; i++) consumer.accept(get(i));
    }

    default <E extends Throwable> void forEachWithIndex(ObjIntConsumer<? super T, E> consumer) throws E {
        require.notNull(consumer);
        int size = size();
        for (int i = 0; i < size; i++) consumer.accept(get(i), i);
    }

    default <E extends Throwable> void forEachReverse(Consumer<? super T, E> consumer) throws E {
        require.notNull(consumer);
        // Visits indices size-1 down to 0; an empty list runs no iterations.
        for (int i = size() - 1; i >= 0; i--) {
            consumer.accept(get(i));
        }
    }

    default <E1 extends Throwable, E2 extends Throwable> void forEachWhere(Predicate<? super T, E1> predicate, Consumer<? super T, E2> consumer) throws E1, E2 {
        require.notNull(predicate).notNull(consumer);
        int size = size();
        for (int i = 0; i < size; i++) {
            T t = get(i);
            // The element is fetched once, and the same reference goes to both the predicate and
            // the consumer.
            if (predicate.test(t)) consumer.accept(t);
        }
    }

    default <E extends Throwable> int count(Predicate<? super T, E> predicate) throws E {
        require.notNull(predicate);
        int count = 0;
        int size = size();
        for (int i = 0; i < size; i++) {
            if (predicate.test(get(i))) count++;
        }
        return count;
    }

    default <E extends Throwable> boolean anyMatch(Predicate<? super T, E> predicate) throws E {
        require.notNull(predicate);
        int size = size();
        for (int i = 0; i < size; i++) {
            if (predicate.test(get(i))) return true;
        }
        return false;
    }

    /**
     * Returns the first matching element, or null when none matches, so a matching null element
     * cannot be told apart from no match.
     */
    default <E extends Throwable> T getFirst(Predicate<? super T, E> predicate) throws E {
        require.notNull(predicate);
        int size = size();
        for (int i = 0; i < size; i++) {
            T t = get(i);
            if (predicate.test(t)) return t;
        }
        return null;
    }

    default <E extends Throwable> boolean allMatch(Predicate<? super T, E> predicate) throws E {
        require.notNull(predicate);
        int size = size();
        for (int i = 0; i < size; i++) {
            if (!predicate.test(get(i))) return false;
        }
        return true;
    }

    /**
     * The extra value v is passed as the first predicate argument for every element, so a shared
     * predicate can be used without capturing state.
     */
    default <V, E extends Throwable> boolean anyMatch(V v, BiPredicate<V, ? super T, E> predicate) throws E {
        require.notNull(predicate);
        int size = size();
        for (int i = 0; i < size; i++) {
            if (predicate.test(v, get(i))) return true;
        }
        return false;
    }

    default <V, E extends Throwable> T getFirst(V v, BiPredicate<V, ? super T, E> predicate) throws E {
        require.notNull(predicate);
        int size = size();
        for (int i = 0; i < size; i++) {
            T t = get(i);
            if (predicate.test(v, t)) return t;
        }
        return null;
    }

    default <E extends Throwable> float[] toFloatArray(ToFloatFunction<T, E> function) throws E {
        // An empty list returns the array from Clasz.floats.emptyArray instead of allocating one;
        // otherwise each index maps to one float.
        if (isEmpty()) return Clasz.floats.emptyArray();
        float[] dst = new float[size()];
        for (int i = 0; i < dst.length; i++) {
            dst[i] = function.applyAsFloat(get(i));
        }
        return dst;
    }

    default <E1 extends Throwable, E2 extends Throwable> long[] toLongArray(
            ToLongFunction<T, E1> function, LongPredicate<E2> predicate) throws E1, E2 {
        long[] dst = new long[size()];
        int d = 0;
        for (int i = 0; i < dst.length; i++) {
            long value = function.applyAsLong(get(i));
            // Only values that pass the predicate are kept, packed at the front. For example,
            // mapped values 5, -1 and 7 with a positive-only predicate give dst {5, 7, 0} and d =
            // 2, which is then passed to LongArrayUtils.resize.
            if (predicate.test(value)) dst[d++] = value;
        }
        return LongArrayUtils.resize(dst, d);
    }

    default <E extends Throwable> int getMax(ToIntFunction<T, E> function) throws E {
        // Starting at Integer.MIN_VALUE means an empty list returns Integer.MIN_VALUE rather than
        // zero or an error.
        int max = Integer.MIN_VALUE;
        int size = size();
        for (int i = 0; i < size; i++) {
            max = Math.max(max, function.applyAsInt(get(i)));
        }
        return max;
    }

    default <E extends Throwable> long getLongMax(ToLongFunction<T, E> function) throws E {
        // Likewise, an empty list returns Long.MIN_VALUE.
        long max = Long.MIN_VALUE;
        int size = size();
        for (int i = 0; i < size; i++) {
            max = Math.max(max, function.applyAsLong(get(i)));
        }
        return max;
    }

    default <E extends Throwable> long getSum(ToLongFunction<T, E> function) throws E {
        long sum = 0;
        int size = size();
        for (int i = 0; i < size; i++) {
            // The sum wraps on overflow under Java long arithmetic, and an empty list gives 0.
            sum += function.applyAsLong(get(i));
        }
        return sum;
    }
}
