/*
 * Caches values by a long identity in a map box that is held only through a soft reference, so the
 * garbage collector or clearAll can drop the whole map, and the next write builds a new one. Reads
 * go through get and writes through cache or computeIfAbsent. Each of these checks a fixed array
 * of recently used boxes, indexed by the identity modulo its length, before it consults the
 * ConcurrentHashMap. Each insert adds an estimate of map growth plus the value size to the box's
 * memory counter, and each removal subtracts the same amount. Public instances register in a weak
 * static set, which lets static methods clear every cache and sum memory sizes and clear counts.
 */
package nl.ixvodex.util;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import nl.ixvodex.util.function.Supplier;
import nl.ixvodex.util.function.ToLongFunction;

/**
 * Stores map as long -> value.
 * The map is held by a soft reference so it can be cleared by the garbage collector.
 */
public final class IdentityCache<V> implements MemorySizeProvider, Iterable<V>, Disposable, None {

    /**
     * Shared placeholder built through the private constructor, so it is never put in INSTANCES.
     * On it, cache returns the given value without storing it and remove returns null.
     */
    public static final IdentityCache NONE = new IdentityCache(NoneConstructorVoidArgument.INSTANCE);

    /**
     * Weak keys let unreferenced caches be collected without dispose; every access locks the map
     * itself because WeakHashMap is not thread-safe.
     */
    private static final WeakHashMap<IdentityCache, Object> INSTANCES;

    /**
     * Holds everything that is dropped together when the soft reference is cleared: the map, the
     * last-box array and the running memory estimate.
     */
    private static final class MapBox<V> {
        // todo use TLongObjectHashMap instead to save memory (or any other map that accepts primitive keys to save memory/boxing)
        private final ConcurrentHashMap<IdentityKey, Box<V>> map = new ConcurrentHashMap<>();

        // most recently used box per slot, checked before the map is consulted
        private final Box<V>[] lastBoxes = new Box[10000];
        // todo adaptive array size, maybe only when clients move in heterogeneous areas / with heterogeneous behavior

        private final AtomicLong memorySize = new AtomicLong(MemorySizeUtils.getShallowSizeOf(map) + MemorySizeUtils.getShallowSizeOf(lastBoxes));
    }

    /**
     * floorMod keeps negative identities in range: 12345 with length 10000 gives slot 2345, and -1
     * gives 9999.
     */
    private static int indexFor(long identity, int length) {
        // todo test randomization before using mod.
        return (int) Math.floorMod(identity, (long) length);
    }

    static {
        SystemUtils.load(MemoryManager.class);
        INSTANCES = new WeakHashMap<>();
    }

    /**
     * Keeps the key beside the value because several identities share one last-box slot, so a slot
     * hit must compare the stored key with the requested identity.
     */
    public static final class Box<V> {
        public static final Clasz<Box> clasz = Clasz.get(Box.class);
        final long key;
        final V value;
        final long memorySize;

        private Box(long key, V value, long memorySize) {
            this.key = key;
            this.value = value;
            this.memorySize = memorySize;
        }
    }

    // same bit spreading as java.util.HashMap
    static int hash(int h) {
        h ^= (h >>> 20) ^ (h >>> 12);
        return h ^ (h >>> 7) ^ (h >>> 4);
    }

    /**
     * Total of entries lost when the map box was dropped by the collector or by clearAll; clear
     * and dispose do not add to it.
     */
    private final AtomicLong gcClearCount = new AtomicLong();
    /**
     * Entries added minus entries removed. Reset to 0 whenever the map box is dropped.
     */
    private int size = 0;
    /**
     * Null until the first write and after any clear; a non-null reference can still yield null
     * once the collector has cleared it, which getExistingMapBox detects.
     */
    private SoftReference<MapBox<V>> reference = null;

    @NoneConstructor(ReferencesOtherNones.NO)
    private IdentityCache(NoneConstructorVoidArgument argument) {
    }

    /**
     * Registers the cache so that clearAll, getGcClearCount and getMemorySizeAll reach it until it
     * is disposed or becomes unreachable.
     */
    public IdentityCache() {
        synchronized (INSTANCES) {
            INSTANCES.put(this, null);
        }
    }

    /**
     * A map hit overwrites the slot, so identities that alternate on one slot fall through to the
     * map each time. Returns null both for an absent identity and for a dropped map box, and never
     * creates a box.
     */
    public V get(long identity) {
        MapBox existingMapBox = getExistingMapBox();
        if (existingMapBox == null) return null;
        Box[] lastBoxes = existingMapBox.lastBoxes;
        int index = indexFor(identity, lastBoxes.length);
        Box lastBox = lastBoxes[index];
        if (lastBox != null && lastBox.key == identity) {
            return (V) lastBox.value;
        }
        Box box = (Box) existingMapBox.map.get(new IdentityKey(identity));
        if (box == null) {
            return null;
        }
        lastBoxes[index] = box;
        return (V) box.value;
    }

    /**
     * When the soft reference is found cleared, the lost entries are booked into gcClearCount and
     * reference and size are reset, so the next write starts a fresh box.
     */
    private MapBox<V> getExistingMapBox() {
        SoftReference reference = this.reference;
        if (reference == null) return null;
        MapBox mapBox = (MapBox) reference.get();
        if (mapBox != null) return mapBox;
        gcClearCount.addAndGet(size);
        this.reference = null;
        this.size = 0;
        return null;
    }

    /**
     * ConcurrentHashMap.computeIfAbsent runs the mapping function at most once per absent key, and
     * only then are the memory estimate and size raised. A last-box hit returns without calling
     * either function.
     */
    public V computeIfAbsent(long identity, Supplier<V, Error> supplier, ToLongFunction<V, Error> function) {
        MapBox mapBox = addMapBoxIfAbsent();
        Box[] lastBoxes = mapBox.lastBoxes;
        int index = indexFor(identity, lastBoxes.length);
        Box lastBox = lastBoxes[index];
        if (lastBox != null && lastBox.key == identity) {
            return (V) lastBox.value;
        }
        Box box = (Box) mapBox.map.computeIfAbsent(new IdentityKey(identity), key -> {
            Object value = supplier.get();
            long valueSize = function.applyAsLong((V) value);
            // This charge must equal what remove later subtracts for the same entry, or
            // getMemorySize drifts.
            mapBox.memorySize.addAndGet(getShallowMemoryDelta(mapBox.map.size()) + valueSize);
            synchronized (this) { size++; }
            return new Box(identity, value, valueSize);
        });
        lastBoxes[index] = box;
        return (V) box.value;
    }

    /**
     * Produces the value by applying function to argument, charged and counted as in the supplier
     * form.
     */
    public <I> V computeIfAbsent(long identity, nl.ixvodex.util.function.Function<I, V, Error> function, I argument, ToLongFunction<V, Error> valueSize) {
        MapBox mapBox = addMapBoxIfAbsent();
        Box[] lastBoxes = mapBox.lastBoxes;
        int index = indexFor(identity, lastBoxes.length);
        Box lastBox = lastBoxes[index];
        if (lastBox != null && lastBox.key == identity) {
            return (V) lastBox.value;
        }
        IdentityKey identityKey = new IdentityKey(identity);
        Box box = ObjectUtils.defaultIfNull(
                (Box)mapBox.map.get(identityKey),
                (Box)mapBox.map.computeIfAbsent(
                identityKey,
                key -> {
                    Object value = function.apply(argument);
                    long size = valueSize.applyAsLong((V) value);
                    mapBox.memorySize.addAndGet(getShallowMemoryDelta(mapBox.map.size()) + size);
                    synchronized (this) { this.size++; }
                    return new Box(identity, value, size);
                }));
        lastBoxes[index] = box;
        return (V) box.value;
    }

    /**
     * Returns the value size kept in the box, not the entry overhead, and 0 when the identity or
     * the whole map box is absent; it does not refresh the last-box slot.
     */
    public long getMemorySize(long identity) {
        MapBox existingMapBox = getExistingMapBox();
        if (existingMapBox == null) return 0;
        Box key = (Box) existingMapBox.map.get(new IdentityKey(identity));
        if (key == null) {
            return 0;
        }
        return key.memorySize;
    }

    /**
     * Stores v only if the identity is absent. Otherwise the value already present is returned and
     * v is discarded, so callers must use the return value.
     */
    public V cache(long identity, V v, long valueMemorySize) {
        if (this == NONE) return v;
        MapBox mapBox = addMapBoxIfAbsent();
        // The Box shallow size is counted by getShallowMemoryDelta, so the box holds valueMemorySize.
        final long boxMemorySize = valueMemorySize;
        Box newBox = new Box(identity, v, boxMemorySize);
        Box existing = (Box) mapBox.map.putIfAbsent(new IdentityKey(identity), newBox);
        Box[] lastBoxes = mapBox.lastBoxes;
        if (existing != null) {
            lastBoxes[indexFor(identity, lastBoxes.length)] = existing;
            return (V) existing.value;
        }
        // map.size() already includes the new entry, so size - 1 charges the growth from the old
        // count: 5 entries after the put charge getShallowMemoryDelta(4), which remove refunds
        // once the map is back at 4.
        mapBox.memorySize.addAndGet(getShallowMemoryDelta(mapBox.map.size() - 1) + boxMemorySize);
        lastBoxes[indexFor(identity, lastBoxes.length)] = newBox;
        synchronized (this) { size++; }
        return v;
    }

    /**
     * Returns null when the identity is absent, on NONE, or after the map box was dropped.
     */
    public V remove(long identity) {
        if (this == NONE) return null;
        MapBox existingMapBox = getExistingMapBox();
        if (existingMapBox == null) return null;
        Box box = (Box) existingMapBox.map.remove(new IdentityKey(identity));
        if (box == null) return null;
        Box[] lastBoxes = existingMapBox.lastBoxes;
        // Clearing the slot stops get from serving the removed value out of the last-box array.
        lastBoxes[indexFor(identity, lastBoxes.length)] = null;
        existingMapBox.memorySize.addAndGet(-getShallowMemoryDelta(existingMapBox.map.size()) - box.memorySize);
        synchronized (this) { size--; }
        return (V) box.value;
    }

    /**
     * Returns the existing map box, or creates a new one while holding the lock on this cache.
     */
    private MapBox<V> addMapBoxIfAbsent() {
        // The unlocked check serves the common case. The second check inside synchronized(this)
        // stops two threads from each installing a box, which would lose the other thread's
        // entries.
        MapBox existingMapBox = getExistingMapBox();
        if (existingMapBox != null) return existingMapBox;
        synchronized (this) {
            MapBox existing = getExistingMapBox();
            if (existing != null) return existing;
            MapBox mapBox = new MapBox();
            reference = new SoftReference<>(mapBox);
            return mapBox;
        }
    }

    @Override
    public long getMemorySize() {
        // Returns 0 when no box exists or the box was collected, since the estimate lives inside
        // it.
        MapBox existingMapBox = getExistingMapBox();
        if (existingMapBox == null) return 0;
        return existingMapBox.memorySize.get();
    }

    /**
     * Drops the map box at once; unlike a collector clear, the lost entries are not added to
     * gcClearCount.
     */
    public void clear() {
        // todo if many entries, aquire lock for caller and re-create held map
        SoftReference reference = this.reference;
        if (reference == null) return;
        this.size = 0;
        reference.clear();
        this.reference = null;
    }

    /**
     * Drops every registered cache's map box and counts the dropped entries as clears; it holds
     * only the INSTANCES lock, not each cache's own lock.
     */
    static void clearAll() {
        synchronized (INSTANCES) {
            final Set<IdentityCache> keySet = INSTANCES.keySet();
            for (IdentityCache cache : keySet) {
                if (cache.reference == null) continue;
                cache.gcClearCount.addAndGet(cache.size);
                cache.size = 0;
                SoftReference ref = cache.reference;
                if (ref != null) ref.clear();
                cache.reference = null;
            }
        }
    }

    /**
     * Caches that were disposed or collected leave INSTANCES, so their counts are no longer
     * included.
     */
    public static long getGcClearCount() {
        long clearCount = 0;
        synchronized (INSTANCES) {
            final Set<IdentityCache> keySet = INSTANCES.keySet();
            for (IdentityCache cache : keySet) clearCount += cache.gcClearCount.get();
        }
        return clearCount;
    }

    /**
     * Each getMemorySize call may itself notice a collected box and reset that cache.
     */
    public static long getMemorySizeAll() {
        long memorySize = 0;
        synchronized (INSTANCES) {
            final Set<IdentityCache> keySet = INSTANCES.keySet();
            for (IdentityCache cache : keySet) memorySize += cache.getMemorySize();
        }
        return memorySize;
    }

    @Override
    public Iterator<V> iterator() {
        MapBox mapBox = getExistingMapBox();
        if (mapBox == null) return Collections.emptyIterator();
        ConcurrentHashMap map = mapBox.map;
        if (map.isEmpty()) return Collections.emptyIterator();
        Iterator<Box<V>> iterator = map.values().iterator();
        return new Iterator<V>() {
            private Box<V> box = null;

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
                // Must follow next, as the Iterator contract requires. The size is read before the
                // removal, hence size - 1, so the refund equals the entry's insert charge.
                mapBox.memorySize.addAndGet(-getShallowMemoryDelta(mapBox.map.size() - 1) - box.memorySize);
                iterator.remove();
                mapBox.lastBoxes[indexFor(box.key, mapBox.lastBoxes.length)] = null;
                synchronized (IdentityCache.this) { size--; }
            }
        };
    }

    /**
     * Removal through this iterator keeps the memory estimate, last-box slot and size consistent
     * in the same way as iterator.
     */
    public Iterator<Map.Entry<IdentityKey, Box<V>>> entryIterator() {
        MapBox mapBox = getExistingMapBox();
        if (mapBox == null) return Collections.emptyIterator();
        ConcurrentHashMap map = mapBox.map;
        if (map.isEmpty()) return Collections.emptyIterator();
        Iterator<Map.Entry<IdentityKey, Box<V>>> iterator = map.entrySet().iterator();
        return new Iterator<Map.Entry<IdentityKey, Box<V>>>() {

            private Box<V> box = null;

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public Map.Entry<IdentityKey, Box<V>> next() {
                Map.Entry<IdentityKey, Box<V>> identityKeyBoxEntry = iterator.next();
                box = identityKeyBoxEntry.getValue();
                return identityKeyBoxEntry;
            }

            @Override
            public void remove() {
                mapBox.memorySize.addAndGet(-getShallowMemoryDelta(mapBox.map.size() - 1) - box.memorySize);
                iterator.remove();
                mapBox.lastBoxes[indexFor(box.key, mapBox.lastBoxes.length)] = null;
                synchronized (IdentityCache.this) { size--; }
            }
        };
    }

    @Override
    public void dispose() {
        reference = null;
        size = 0;
        synchronized (INSTANCES) {
            INSTANCES.remove(this);
        }
    }

    @Override
    public String toString() {
        if (this == NONE) return "NONE";
        return super.toString();
    }

    private static long getBoxMemorySize(long valueSize) {
        return Box.clasz.getShallowMemorySize() + valueSize;
    }

    /**
     * Estimated shallow growth of the map from size to size + 1 entries, plus one Box and one
     * IdentityKey; for size 4 it is sizeOfMap(5) - sizeOfMap(4) plus both object sizes.
     */
    private static long getShallowMemoryDelta(int size) {
        return MemorySizeUtils.getShallowSizeOfMap(size + 1) - MemorySizeUtils.getShallowSizeOfMap(size) + Box.clasz.getShallowMemorySize() + IdentityKey.clasz.getShallowMemorySize();
    }

    @Override
    public boolean isNone() {
        return this == NONE;
    }
}
