/*
 * Keeps key/value pairs in a concurrent map held through a soft reference, so the garbage
 * collector may drop the whole map under memory pressure and the cache then reads as empty. Each
 * entry is wrapped in a Box that records the caller-supplied size of the key and value, and the
 * map tracks a running memory total built from those sizes plus per-entry overhead from
 * getShallowMemoryDelta. A one-entry shortcut (lastBox) answers repeated lookups of the same key
 * before the map is consulted. Every instance made with the public constructor is registered in a
 * weak static set, so the static clearAll, getGcClearCount and getMemorySizeAll can act on all
 * live caches at once.
 */
package nl.ixvodex.util;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import nl.ixvodex.util.function.BiPredicate;
import nl.ixvodex.util.function.Function;
import nl.ixvodex.util.function.Supplier;
import nl.ixvodex.util.function.ToLongFunction;

@SuppressWarnings("unchecked")
public final class Cache<K, V> implements MemorySizeProvider, Iterable<V>, Disposable, None {
    public static final Clasz<Cache> clasz = Clasz.get(Cache.class);

    /**
     * Shared do-nothing instance: built through the private constructor, so it is never registered
     * in INSTANCES, and cache() hands values straight back without storing them.
     */
    public static final Cache NONE = new Cache(NoneConstructorVoidArgument.INSTANCE);

    /**
     * Weak keys let a cache that nothing else references drop out of the registry; the values are
     * always null. Every access is synchronized on this map.
     */
    private final static WeakHashMap<Cache, Object> INSTANCES;

    static {
        SystemUtils.load(MemoryManager.class); // init
        INSTANCES = new WeakHashMap<>();
    }

    /**
     * The part that the soft reference guards: the entries, their running memory total, and the
     * most recently used entry. The total starts at the empty map's shallow size.
     */
    private static final class MapBox<K, V> {
        final ConcurrentHashMap<K, Box<K, V>> map;
        final AtomicLong memorySize;

        /**
         * One-entry shortcut, compared by equals() before the map lookup. It is set to null on
         * removal so a removed entry is not returned from here.
         */
        private Box<K, V> lastBox;

        private MapBox() {
            map = new ConcurrentHashMap<>();
            memorySize = new AtomicLong(MemorySizeUtils.SHALLOW_SIZE_OF_CONCURRENT_HASH_MAP);
            lastBox = null;
        }
    }

    public static final class Box<K, V> {
        public final static Clasz<Box> clasz = Clasz.get(Box.class);

        final K key;
        final V value;
        /**
         * Bytes charged to this entry: the key size plus the value size as reported by the caller
         * or the size functions.
         */
        final long memorySize;

        private Box(K key, V value, long memorySize) {
            this.key = key;
            this.value = value;
            this.memorySize = memorySize;
        }
    }

    /**
     * Entry count lost to garbage collection or clearAll, summed across all instances by
     * getGcClearCount.
     */
    private final AtomicLong gcClearCount;
    /**
     * Counts entries added through cache() and replace(); it is added to gcClearCount when the map
     * is lost and reset to zero.
     */
    private int size;
    private SoftReference<MapBox<K, V>> reference;

    private volatile boolean skipForClearAll;

    public void skipForClearAllWhenUnitTestRunning() {
        if (SystemUtils.isUnitTestRunning()) {
            skipForClearAll = true;
        }
    }

    @NoneConstructor(ReferencesOtherNones.NO)
    private Cache(NoneConstructorVoidArgument ignore) {
        gcClearCount = new AtomicLong();
        size = 0;
        reference = null;
    }

    public Cache() {
        gcClearCount = new AtomicLong();
        size = 0;
        reference = null;
        synchronized (INSTANCES) {
            INSTANCES.put(this, null);
        }
    }

    public V get(final K key) {
        final MapBox<K, V> mapBox = getExistingMapBox();
        if (mapBox == null) return null;
        Box<K, V> lastBox = mapBox.lastBox;
        if (lastBox != null && lastBox.key.equals(key)) return lastBox.value;
        final Box<K, V> box = mapBox.map.get(key);
        return box == null ? null : box.value;
    }

    /**
     * Reads the soft reference once into a local so a concurrent clear() can't change it midway.
     * When the collector has already cleared the map, this records the lost entries in
     * gcClearCount and drops the reference, so later calls see a plain empty cache.
     */
    private MapBox<K, V> getExistingMapBox() {
        final SoftReference<MapBox<K, V>> reference = this.reference;
        if (reference == null) return null;
        final MapBox<K, V> mapBox = reference.get();
        if (mapBox != null) return mapBox;
        gcClearCount.addAndGet(size);
        size = 0;
        this.reference = null;
        return null;
    }

    public <E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> V computeIfAbsent(
            final K key, final Function<K, V, E1> valueFactory, final ToLongFunction<K, E2> keySizeFunction, final ToLongFunction<V, E3> valueSizeFunction) throws E1, E2, E3 {

        // Creates the map if it is missing or was collected, so the factory always has somewhere
        // to store its result.
        final MapBox<K, V> mapBox = addMapBoxIfAbsent();

        final Box<K, V> lastBox = mapBox.lastBox;
        if (lastBox != null && lastBox.key.equals(key)) return lastBox.value;

        // The factory and both size functions run inside ConcurrentHashMap.computeIfAbsent, so at
        // most one value is built per key. Checked exceptions are rethrown unchecked through
        // sneakyThrow, which matches the declared E1 to E3.
        final Box<K, V> box = mapBox.map.computeIfAbsent(key, k -> {
            try {
                final V value = valueFactory.apply(k);
                final long memorySize = keySizeFunction.applyAsLong(key) + valueSizeFunction.applyAsLong(value);
                // Adds the map overhead of one more entry plus the entry's own size. The map size
                // is read inside the mapping function, before the new entry is counted.
                mapBox.memorySize.addAndGet(getShallowMemoryDelta(mapBox.map.size()) + memorySize);
                return new Box<K, V>(key, value, memorySize);
            } catch (Throwable e) {
                throw ExceptionUtils.sneakyThrow(e);
            }
        });
        // Remembers the entry so an immediate repeat of the same key returns without a map lookup.
        mapBox.lastBox = box;
        return box.value;
    }

    public <E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> V computeIfAbsent(
            final K key, final Supplier<V, E1> supplier, final ToLongFunction<K, E2> keySizeFunction, final ToLongFunction<V, E3> valueSizeFunction) throws E1, E2, E3 {

        final MapBox<K, V> mapBox = addMapBoxIfAbsent();

        assert key != null;

        final Box<K, V> lastBox = mapBox.lastBox;
        if (lastBox != null && lastBox.key.equals(key)) return lastBox.value;

        // A plain get is tried first; defaultIfNull falls back to the computeIfAbsent result when
        // the key is absent.
        final Box<K, V> box = ObjectUtils.defaultIfNull(mapBox.map.get(key), mapBox.map.computeIfAbsent(key, k -> {
            try {
                V value = supplier.get();
                if (value == null) {
                    // A null from the supplier fails the call here instead of being stored,
                    // because a map mapping function that returns null stores no entry.
                    throw new IllegalStateException("supplier.get(%s) should not return a null".formatted(key));
                }
                final long memorySize = keySizeFunction.applyAsLong(key) + valueSizeFunction.applyAsLong(value);
                mapBox.memorySize.addAndGet(getShallowMemoryDelta(mapBox.map.size()) + memorySize);
                return new Box<K, V>(key, value, memorySize);
            } catch (Throwable e) {
                throw ExceptionUtils.sneakyThrow(e);
            }
        }));
        mapBox.lastBox = box;
        return box.value;
    }

    public <I, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> V computeIfAbsent(
            final K key, final Function<I, V, E1> factory, final I argument, final ToLongFunction<K, E2> keySizeFunction, final ToLongFunction<V, E3> valueSizeFunction) throws E1, E2, E3 {

        final MapBox<K, V> mapBox = addMapBoxIfAbsent();

        final Box<K, V> lastBox = mapBox.lastBox;
        if (lastBox != null && lastBox.key.equals(key)) return lastBox.value;

        final Box<K, V> box = ObjectUtils.defaultIfNull(mapBox.map.get(key), mapBox.map.computeIfAbsent(key, k -> {
            try {
                // The factory receives the separate argument rather than the key, so the caller
                // can pass context without a capturing lambda.
                final V value = factory.apply(argument);
                final long memorySize = keySizeFunction.applyAsLong(key) + valueSizeFunction.applyAsLong(value);
                mapBox.memorySize.addAndGet(getShallowMemoryDelta(mapBox.map.size()) + memorySize);
                return new Box<K, V>(key, value, memorySize);
            } catch (Throwable e) {
                throw ExceptionUtils.sneakyThrow(e);
            }
        }));
        mapBox.lastBox = box;
        return box.value;
    }

    public long getMemorySize(final K key) {
        final MapBox<K, V> mapBox = getExistingMapBox();
        if (mapBox == null) return 0;
        final Box<K, V> box = mapBox.map.get(key);
        return box == null ? 0 : box.memorySize;
    }

    public V remove(final K key) {
        final MapBox<K, V> mapBox;
        // Reading the reference under the lock keeps this from interleaving with addMapBoxIfAbsent
        // creating a new map or clear() dropping it.
        synchronized (this) {
            mapBox = getExistingMapBox();
        }
        if (mapBox == null) return null;

        final Box<K, V> box = mapBox.map.remove(key);
        if (box == null) return null;

        // Reverses the charge made on insertion. Once the entry is gone the map holds n-1 entries,
        // and getShallowMemoryDelta(n-1) is the cost of growing from n-1 to n, the same amount
        // that was added.
        mapBox.memorySize.addAndGet(-getShallowMemoryDelta(mapBox.map.size()) - box.memorySize);
        mapBox.lastBox = null;
        return box.value;
    }

    public <E extends Throwable> void removeAll(BiPredicate<K, V, E> predicate) throws E {
        final MapBox<K, V> mapBox;
        synchronized (this) {
            mapBox = getExistingMapBox();
        }
        if (mapBox == null) return;

        // Walks the live ConcurrentHashMap entry set. Removal through the iterator is allowed, and
        // entries added concurrently may or may not be visited.
        for (Iterator<Map.Entry<K, Box<K, V>>> i = mapBox.map.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<K, Box<K, V>> e = i.next();
            final Box<K, V> box = e.getValue();
            if (predicate.test(e.getKey(), box.value)) {
                i.remove();
                mapBox.memorySize.addAndGet(-getShallowMemoryDelta(mapBox.map.size()) - box.memorySize);
                mapBox.lastBox = null;
            }
        }
    }

    /**
     * Stores an entry only when the key is absent, and returns whichever value ends up in the map,
     * so the caller should use the returned value. Example: after putIfAbsent leaves 3 entries,
     * the total grows by shallowSizeOfMap(3) - shallowSizeOfMap(2) + Box size + memorySize.
     */
    public V cache(final K key, final V value, final long memorySize) {
        if (this == NONE) return value;

        final MapBox<K, V> mapBox = addMapBoxIfAbsent();

        final Box<K, V> box = new Box<>(key, value, memorySize);
        final Box<K, V> existingBox = mapBox.map.putIfAbsent(key, box);
        if (existingBox != null) {
            mapBox.lastBox = existingBox;
            return existingBox.value;
        }

        mapBox.memorySize.addAndGet(getShallowMemoryDelta(mapBox.map.size() - 1) + memorySize);
        mapBox.lastBox = box;
        size++;
        return value;
    }

    /**
     * Overwrites unconditionally. For a new key it charges map overhead plus memorySize. For an
     * existing key it charges only the change in entry size, for example 40 replaced by 100 adds
     * 60.
     */
    public void replace(final K key, final V value, final long memorySize) {
        final MapBox<K, V> mapBox = addMapBoxIfAbsent();

        final Box<K, V> box = new Box<K, V>(key, value, memorySize);
        final Box<K, V> existingBox = mapBox.map.put(key, box);

        final long sizeDelta = existingBox == null ? getShallowMemoryDelta(mapBox.map.size() - 1) + memorySize : memorySize - existingBox.memorySize;
        mapBox.memorySize.addAndGet(sizeDelta);
        if (existingBox == null) {
            size++;
        }
        mapBox.lastBox = box;
    }

    /**
     * Double-checked creation: a lock-free look first, then a second look under this object's
     * lock, so two threads can't each install a separate map.
     */
    private MapBox<K, V> addMapBoxIfAbsent() {
        final MapBox<K, V> existingMapBox = getExistingMapBox();
        if (existingMapBox != null) return existingMapBox;

        synchronized (this) {
            final MapBox<K, V> existingMapBox2 = getExistingMapBox();
            if (existingMapBox2 != null) {
                return existingMapBox2;
            }

            final MapBox<K, V> newMapBox = new MapBox<>();
            reference = new SoftReference<>(newMapBox);
            return newMapBox;
        }
    }

    /**
     * Clearing the soft reference frees the whole map at once; the entries are not removed one by
     * one.
     */
    public synchronized void clear() {
        if (reference == null) return;

        reference.clear();
        reference = null;
        size = 0;
    }

    @Override
    public long getMemorySize() {
        final MapBox<K, V> mapBox = getExistingMapBox();
        if (mapBox == null) return 0;
        return mapBox.memorySize.get();
    }

    /**
     * Caches that already have no map, or that are flagged by skipForClearAllWhenUnitTestRunning,
     * are passed over. For the others the entry count is added to gcClearCount before clear()
     * discards it.
     */
    static void clearAll() {
        synchronized (INSTANCES) {
            for (Iterator<Cache> i = INSTANCES.keySet().iterator(); i.hasNext(); ) {
                final Cache cache = i.next();
                if (cache.reference == null || cache.skipForClearAll) continue;
                cache.gcClearCount.addAndGet(cache.size);
                cache.clear();
            }
        }
    }

    static long getGcClearCount() {
        long count = 0;
        synchronized (INSTANCES) {
            for (Cache instance : INSTANCES.keySet()) {
                count += instance.gcClearCount.get();
            }
        }
        return count;
    }

    static long getMemorySizeAll() {
        long total = 0;
        synchronized (INSTANCES) {
            for (Cache instance : INSTANCES.keySet()) {
                total += instance.getMemorySize();
            }
        }
        return total;
    }

    @Override
    public Iterator<V> iterator() {
        final MapBox<K, V> mapBox = getExistingMapBox();
        if (mapBox == null) return Collections.emptyIterator();
        ConcurrentHashMap<K, Box<K, V>> map = mapBox.map;
        if (map.isEmpty()) return Collections.emptyIterator();
        final Iterator<Box<K, V>> iterator = map.values().iterator();
        return new Iterator<>() {
            private Box<K, V> box = null;

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public V next() {
                box = iterator.next();
                return box.value;
            }

            @Override
            public void remove() {
                // The cost is worked out before iterator.remove, so the size minus one equals the
                // size after removal, matching the charge in remove().
                mapBox.memorySize.addAndGet(-getShallowMemoryDelta(mapBox.map.size() - 1) - box.memorySize);
                iterator.remove();
                if (mapBox.lastBox != null && box != null && box.key.equals(mapBox.lastBox.key)) mapBox.lastBox = null;
            }
        };
    }

    public boolean isEmpty() {
        final MapBox<K, V> mapBox = getExistingMapBox();
        if (mapBox == null) return true;
        return mapBox.map.isEmpty();
    }

    @Override
    public void dispose() {
        // Drops the entries, then takes the cache out of the registry so the static sweeps no
        // longer see it.
        clear();
        synchronized (INSTANCES) {
            INSTANCES.remove(this);
        }
    }

    @Override
    public String toString() {
        if (this == NONE) return "NONE";
        return super.toString();
    }

    /**
     * Memory for one more entry: the growth in the map's shallow size from mapSize to mapSize+1
     * entries, plus one Box object.
     */
    private static long getShallowMemoryDelta(final int mapSize) {
        return MemorySizeUtils.getShallowSizeOfMap(mapSize + 1) - MemorySizeUtils.getShallowSizeOfMap(mapSize) + Box.clasz.getShallowMemorySize();
    }

    @Override
    public boolean isNone() {
        return this == NONE;
    }
}
