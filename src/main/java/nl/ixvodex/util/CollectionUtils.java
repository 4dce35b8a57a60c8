/*
 * Static helpers for copying, filling, searching and draining collections, maps, queues and
 * iterables. Most loops take the project's functional interfaces, whose type parameter E names a
 * checked exception that the helper rethrows. Several helpers loop by index when given a List that
 * is also RandomAccess, and by iterator otherwise. The map helpers differ in how they treat an
 * existing key: putUniqueKey throws IllegalArgumentException, extend throws DuplicateException,
 * intern keeps the stored value and replace overwrites it.
 */
package nl.ixvodex.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.RandomAccess;
import java.util.Set;

import javax.annotation.Nullable;

import nl.ixvodex.util.function.BiConsumer;
import nl.ixvodex.util.function.BiPredicate;
import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.function.Function;
import nl.ixvodex.util.function.Predicate;
import nl.ixvodex.util.function.Supplier;
import nl.ixvodex.util.function.ToIntFunction;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    /**
     * Copies one level deep: the list itself is cloned, emptied and refilled in the same order.
     * Each Cloneable or Duplicable element is replaced by its clone, and any other element is
     * shared with the source list.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> createDeepCopy(List<T> list) {
        List<T> copy = ObjectUtils.clone(list);
        copy.clear();
        for (int i = 0, n = list.size(); i < n; i++) {
            T element = list.get(i);
            if (element instanceof Cloneable || element instanceof Duplicable) {
                copy.add(ObjectUtils.clone(element));
            } else {
                copy.add(element);
            }
        }
        return copy;
    }

    public static <T> List<T> toList(Iterable<T> iterable) {
        List<T> result = new ArrayList<T>();
        for (T i : iterable) {
            result.add(i);
        }
        return result;
    }

    /**
     * Returns the element the iterable already holds that equals value, which may be a different
     * instance than value. The first match in iteration order wins, and null means no element
     * matched.
     */
    public static <T> @Nullable T getEqualValue(Iterable<T> iterable, T value) {
        for (T i : iterable) {
            if (ObjectUtils.equals(i, value)) {
                return i;
            }
        }
        return null;
    }

    public static <T> List<T> toList(Iterator<T> iterator) {
        List<T> result = new ArrayList<T>();
        while (iterator.hasNext()) {
            result.add(iterator.next());
        }
        return result;
    }

    public static <T, C extends Collection<T>> C addAll(C collection, T[] array) {
        return addAll(collection, array, 0, array.length);
    }

    /**
     * Adds array[start] up to array[start + count - 1] in order. An index past the array end
     * throws ArrayIndexOutOfBoundsException only after the earlier elements were added.
     */
    public static <T, C extends Collection<T>> C addAll(C collection, T[] array, int start, int count) {
        for (int i = start, end = start + count; i < end; i++) {
            collection.add(array[i]);
        }
        return collection;
    }

    /**
     * Puts a key that must not be in the map yet. An existing key throws IllegalArgumentException
     * and leaves the map unchanged.
     */
    public static <K, V> void putUniqueKey(Map<K, V> map, K key, V value) {
        if (map.containsKey(key)) throw new IllegalArgumentException("Duplicate key " + key);
        map.put(key, value);
    }

    /**
     * putIfAbsent stores value only when the key is absent or mapped to null. Otherwise it returns
     * the kept value, which the DuplicateException reports together with the rejected one.
     */
    public static <K, V> void extend(Map<K, V> map, K key, V value) throws DuplicateException {
        @Nullable V current = map.putIfAbsent(key, value);
        if (current == null) {
            return;
        }
        throw new DuplicateException(key, current, value);
    }

    /**
     * Returns the canonical value for key: a value the map already holds is returned and the given
     * one dropped, otherwise the given one is stored and returned. Example: with {a=1},
     * intern(map, a, 2) returns 1 and the map stays {a=1}.
     */
    public static <K, V> V intern(Map<K, V> map, K key, V value) {
        @Nullable V existing = map.putIfAbsent(key, value);
        if (existing != null) {
            return existing;
        }
        return value;
    }

    /**
     * The mapping function runs only when get returns null. Its result goes through intern, so a
     * value stored for key between get and putIfAbsent is returned instead of the computed one.
     */
    public static <K, V, E extends Throwable> V computeIfAbsent(Map<K, V> map, K key, Function<? super K, ? extends V, E> mappingFunction) throws E {
        V existing = map.get(key);
        if (existing != null) {
            return existing;
        }
        return intern(map, key, mappingFunction.apply(key));
    }

    /**
     * Set.add returns false for an element already present. The exception then carries no key and
     * the value as both the existing and the new entry.
     */
    public static <V> void extend(Set<V> set, V value) throws DuplicateException {
        if (set.add(value)) {
            return;
        }
        throw new DuplicateException(null, value, value);
    }

    public static <K, V> void replace(Map<K, V> map, K key, V value) {
        map.put(key, value);
    }

    /**
     * Each array entry removes at most one matching element, since Collection.remove removes a
     * single instance. The result is true when at least one call removed something.
     */
    public static <V> boolean removeAll(Collection<V> values, V[] unwantedValues) {
        boolean anyRemoved = false;
        for (V value : unwantedValues) {
            anyRemoved |= values.remove(value);
        }
        return anyRemoved;
    }

    /**
     * Each element is added to the target before the iterator removes it, so if add throws, that
     * element stays in the source. The source iterator must support remove.
     */
    public static <V> void moveAll(Collection<V> from, Collection<V> to) {
        Iterator<V> iterator = from.iterator();
        while (iterator.hasNext()) {
            to.add(iterator.next());
            iterator.remove();
        }
    }

    /**
     * Stops at the first array entry the collection contains; an empty array gives false.
     */
    public static <V> boolean containsAny(Collection<V> values, V[] wantedValues) {
        for (V value : wantedValues) {
            if (values.contains(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Queue.poll returns null once the queue is empty, which ends the loop. The list keeps the
     * order in which poll removed the elements.
     */
    public static <V> List<V> pollAll(Queue<V> queue) {
        List<V> result = new ArrayList<>();
        @Nullable V value;
        while ((value = queue.poll()) != null) {
            result.add(value);
        }
        return result;
    }

    /**
     * The boolean from offer is not checked, so elements a capacity-bound queue refuses are not
     * added.
     */
    public static <V> void offerAll(Queue<V> queue, V[] values) {
        for (V value : values) {
            queue.offer(value);
        }
    }

    public static <V> void offerAll(Queue<V> queue, Iterable<V> values) {
        for (V value : values) {
            queue.offer(value);
        }
    }

    public static <T, E extends Throwable> int count(Iterable<T> iterable, Predicate<T, E> predicate) throws E {
        Arguments.require.notNull(iterable);
        int count = 0;
        for (T t : iterable) {
            if (predicate.test(t)) {
                count++;
            }
        }
        return count;
    }

    public static <T, E extends Throwable> @Nullable T getFirst(Iterable<T> iterable, Predicate<T, E> predicate) throws E {
        Arguments.require.notNull(iterable);
        for (T t : iterable) {
            if (predicate.test(t)) {
                return t;
            }
        }
        return null;
    }

    public static void removeLastReference(List<?> list, @Nullable Object element) {
        // Elements are compared by identity, and the loop stops at the first hit, so only the
        // last identical reference is removed. Walking backwards keeps the indices of unvisited
        // elements valid after each removal.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i) == element) {
                list.remove(i);
                return;
            }
        }
    }

    /**
     * Returns true when the consumer ran at least once, that is when the predicate rejected some
     * element.
     */
    public static <T, E1 extends Throwable, E2 extends Throwable> boolean forEachNot(Iterable<T> iterable, Predicate<T, E1> predicate, Consumer<T, E2> consumer) throws E1, E2 {
        boolean result = false;
        for (T t : iterable) {
            if (!predicate.test(t)) {
                consumer.accept(t);
                result = true;
            }
        }
        return result;
    }

    /**
     * Only RandomAccess lists are accepted, checked before the loop, because each step reads by
     * index from size() - 1 down to 0.
     */
    public static <T, E extends Throwable> void forEachReverse(List<T> list, Consumer<T, E> consumer) throws E {
        Arguments.require.isTrue(list instanceof RandomAccess);
        for (int i = list.size() - 1; i >= 0; i--) {
            consumer.accept(list.get(i));
        }
    }

    /**
     * The index branch rereads size() on every step, so elements the consumer appends to the list
     * are visited too.
     */
    public static <T, E extends Throwable> void forEach(Iterable<T> iterable, Consumer<T, E> consumer) throws E {
        if (iterable instanceof List && iterable instanceof RandomAccess) {
            List<T> list = (List<T>) iterable;
            for (int i = 0; i < list.size(); i++) {
                consumer.accept(list.get(i));
            }
        } else {
            for (T t : iterable) {
                consumer.accept(t);
            }
        }
    }

    public static <K, V, E extends Throwable> void forEach(Map<K, V> map, BiConsumer<K, V, E> consumer) throws E {
        for (Map.Entry<K, V> entry : map.entrySet()) {
            consumer.accept(entry.getKey(), entry.getValue());
        }
    }

    public static <K, V, E1 extends Throwable, E2 extends Throwable> void forEachWhere(Map<K, V> map, BiPredicate<K, V, E1> predicate, BiConsumer<K, V, E2> consumer) throws E1, E2 {
        for (Map.Entry<K, V> entry : map.entrySet()) {
            K key = entry.getKey();
            V value = entry.getValue();
            if (predicate.test(key, value)) {
                consumer.accept(key, value);
            }
        }
    }

    /**
     * If the consumer throws, the element being handled is put back with add, which places it at
     * the tail of a FIFO queue, and the exception propagates. Elements not yet polled stay queued.
     */
    public static <T, E extends Throwable> void pollAll(Queue<T> queue, Consumer<T, E> consumer) throws E {
        @Nullable T t;
        while ((t = queue.poll()) != null) {
            boolean completed = false;
            try {
                consumer.accept(t);
                completed = true;
            } finally {
                // preserve element on error
                if (!completed) {
                    queue.add(t);
                }
            }
        }
    }

    /**
     * The size is read once before the index loop, so elements the consumer appends are not
     * visited. Returns true when the consumer ran at least once.
     */
    public static <T, E extends Throwable> boolean forEachWhere(Iterable<T> iterable, Predicate<T, E> predicate, Consumer<T, E> consumer) throws E {
        boolean result = false;
        if (iterable instanceof List && iterable instanceof RandomAccess) {
            List<T> list = (List<T>) iterable;
            for (int i = 0, n = list.size(); i < n; i++) {
                T t = list.get(i);
                if (predicate.test(t)) {
                    consumer.accept(t);
                    result = true;
                }
            }
        } else {
            for (T t : iterable) {
                if (predicate.test(t)) {
                    consumer.accept(t);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * An empty iterable gives Integer.MIN_VALUE.
     */
    public static <T, E extends Throwable> int getMax(Iterable<T> iterable, ToIntFunction<T, E> mapper) throws E {
        int max = Integer.MIN_VALUE;
        if (iterable instanceof List && iterable instanceof RandomAccess) {
            List<T> list = (List<T>) iterable;
            for (int i = 0, n = list.size(); i < n; i++) {
                T t = list.get(i);
                int value = mapper.applyAsInt(t);
                max = Math.max(max, value);
            }
        } else {
            for (T t : iterable) {
                int value = mapper.applyAsInt(t);
                max = Math.max(max, value);
            }
        }
        return max;
    }

    /**
     * The supplier runs only when set is null, and t goes into whichever set is used. Example:
     * computeSet(x, null, supplier) returns a new set holding x, which the caller must keep.
     */
    public static <T> Set<T> computeSet(T t, @Nullable Set<T> set, Supplier<Set<T>, Error> supplier) {
        Set<T> result = (set != null) ? set : supplier.get();
        result.add(t);
        return result;
    }

    /**
     * Returns true at the first element that passes, without testing the rest; an empty iterable
     * gives false.
     */
    public static <T, E extends Throwable> boolean isTrueForAny(Iterable<T> collection, Predicate<T, E> predicate) throws E {
        if (collection instanceof List && collection instanceof RandomAccess) {
            List<T> list = (List<T>) collection;
            for (int i = 0, n = list.size(); i < n; i++) {
                T t = list.get(i);
                if (predicate.test(t)) {
                    return true;
                }
            }
        } else {
            for (T t : collection) {
                if (predicate.test(t)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A ConcurrentMap over a plain map (a WeakHashMap for instance): every call holds one lock, and
     * putIfAbsent, remove and replace are atomic. The given map must not be used directly afterwards.
     */
    public static <K, V> java.util.concurrent.ConcurrentMap<K, V> concurrentMap(Map<K, V> map) {
        return new SynchronizedConcurrentMap<>(java.util.Collections.synchronizedMap(map));
    }

    /**
     * Each override forwards one call to the synchronized wrapper. The remaining Map methods come
     * from AbstractMap, which builds them on entrySet().
     */
    private static final class SynchronizedConcurrentMap<K, V> extends java.util.AbstractMap<K, V> implements java.util.concurrent.ConcurrentMap<K, V> {
        private final Map<K, V> map;

        private SynchronizedConcurrentMap(Map<K, V> synchronizedMap) {
            this.map = synchronizedMap;
        }

        @Override public Set<Entry<K, V>> entrySet() { return map.entrySet(); }
        @Override public int size() { return map.size(); }
        @Override public boolean containsKey(Object key) { return map.containsKey(key); }
        @Override public V get(Object key) { return map.get(key); }
        @Override public V put(K key, V value) { return map.put(key, value); }
        @Override public V remove(Object key) { return map.remove(key); }
        @Override public void clear() { map.clear(); }
        @Override public V putIfAbsent(K key, V value) { return map.putIfAbsent(key, value); }
        @Override public boolean remove(Object key, Object value) { return map.remove(key, value); }
        @Override public boolean replace(K key, V oldValue, V newValue) { return map.replace(key, oldValue, newValue); }
        @Override public V replace(K key, V value) { return map.replace(key, value); }
    }
}
