/*
 * Caches values under long keys in a LongMap that is held only through a SoftReference, so the
 * garbage collector can drop the whole map at once under memory pressure. Each map, with its
 * memory estimate, generation number and last hit, lives in a MapBox. getMap recreates the map
 * with the next generation after a drop. Callers can receive that generation through an
 * IntegerOutput and later pass it to addMemorySize, which ignores sizes meant for an earlier map.
 * Constructed caches register in a static weak registry that backs clearAll and the cache-wide
 * statistics. The NONE instance stores nothing.
 */
package nl.ixvodex.util;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.concurrent.NotThreadSafe;

import nl.ixvodex.util.output.IntegerOutput;

@NotThreadSafe
public final class LongKeyCache<V> implements MemorySizeProvider, Iterable<V>, Disposable, None {
  public static final Clasz<LongKeyCache> clasz =
      Clasz.get(LongKeyCache.class);
  /**
   * Made through the private constructor, so it is not registered in INSTANCES, and cache on it
   * returns the value without storing it.
   */
  public static final LongKeyCache NONE = new LongKeyCache(NoneConstructorVoidArgument.INSTANCE);

  /**
   * The weak keys keep the registry from holding caches alive; every access synchronizes on this
   * map.
   */
  private static final WeakHashMap<LongKeyCache, Object> INSTANCES;

  static {
    SystemUtils.load(MemoryManager.class);
    INSTANCES = new WeakHashMap<>();
  }

  /**
   * Groups everything a collection of the soft referent discards together, so the entries and
   * their size estimate can never disagree.
   */
  private static final class MapBox<V> {
    private MapBox(final int clearCount) {this.clearCount = clearCount;}

    final LongMap<Box<V>> map = new LongMap<>();
    /**
     * Starts at the shallow size of an empty LongMap; each entry later adds its own overhead.
     */
    final AtomicLong memorySize = new AtomicLong(LongMap.clasz.getShallowMemorySize());
    private final int clearCount;
    /**
     * One-entry shortcut, so repeated lookups of the same key skip the map.
     */
    private Box<V> lastBox = null;
  }

  public static final class Box<V> {
    public static final Clasz<Box> clasz =
        Clasz.get(Box.class);
    final long key;
    final V value;
    final long memorySize;

    private Box(final long key,
                final V value,
                final long memorySize) {
      this.key = key;
      this.value = value;
      this.memorySize = memorySize;
    }
  }

  /**
   * Counts entries lost because the soft referent was collected or clearAll ran.
   */
  private final AtomicLong gcClearCount = new AtomicLong();
  private SoftReference<MapBox<V>> reference = null;
  /**
   * Number of entries in the current map; reset to 0 whenever the map is dropped or replaced.
   */
  private int size = 0;

  /**
   * Generation source: each new MapBox takes the next value, 0, 1, 2 and so on.
   */
  private final AtomicInteger clearCount = new AtomicInteger();

  @NoneConstructor(ReferencesOtherNones.NO)
  private LongKeyCache(final NoneConstructorVoidArgument none) {
    // none
  }

  public LongKeyCache() {
    synchronized (INSTANCES) { CollectionUtils.extend(INSTANCES, this, null); }
  }

  public V get(final long key) {
    return get(key, null);
  }

  /**
   * Calls getMap, so a lookup creates an empty map when none exists. The generation is written to
   * mapClearCount only on a hit, and a hit found through the map becomes the new shortcut.
   */
  public V get(final long key, final IntegerOutput mapClearCount) {
    final MapBox<V> mapBox = getMap();
    final Box<V> lastBox = mapBox.lastBox;
    if (lastBox != null && lastBox.key == key) {
      if (mapClearCount != null) mapClearCount.set(mapBox.clearCount);
      return lastBox.value;
    }
    final Box<V> box = mapBox.map.get(key);
    if (box == null) return null;
    mapBox.lastBox = box;
    if (mapClearCount != null) mapClearCount.set(mapBox.clearCount);
    return box.value;
  }

  public void addMemorySize(final int mapClearCount, final long memorySize) {
    final MapBox<V> mapBox = getMap();
    // Example: a value cached under generation 3, whose map has since been collected and rebuilt
    // as generation 4, adds nothing, so the new map's estimate excludes an entry it does not hold.
    if (mapBox.clearCount != mapClearCount) return;
    mapBox.memorySize.addAndGet(memorySize);
  }

  public long getMemorySize(final long key) {
    // Uses getExistingMap so that a query never creates a map.
    final MapBox<V> mapBox = getExistingMap();
    if (mapBox == null) return 0;
    final Box<V> box = mapBox.map.get(key);
    if (box == null) return 0;
    return box.memorySize;
  }

  public V remove(final long key) {
    final MapBox<V> mapBox = getExistingMap();
    if (mapBox == null) return null;
    final Box<V> box = mapBox.map.remove(key);
    if (box == null) return null;
    // The shortcut must not hand back the removed value.
    if (mapBox.lastBox == box) mapBox.lastBox = null;
    size--;
    // Subtracts exactly the four terms that cache added for the entry.
    mapBox.memorySize.addAndGet(
        -MemorySizeUtils.SHALLOW_SIZE_OF_HASH_MAP_ENTRY
            - MemorySizeUtils.REFERENCE_SIZE
            - Box.clasz.getShallowMemorySize()
            - box.memorySize);
    return box.value;
  }

  public V cache(final long key,
                 final V value,
                 final long memorySize) {
    return cache(key, value, memorySize, null);
  }

  public V cache(final long key,
                 final V value,
                 final long memorySize,
                 final IntegerOutput mapClearCount) {
    if (this == NONE) return value;
    final MapBox<V> mapBox = getMap();
    final Box<V> newBox = new Box<>(key, value, memorySize);
    // An existing entry wins: the new value and memorySize are discarded and the stored value is
    // returned, so callers should use the return value.
    final Box<V> existingBox = mapBox.map.putIfAbsent(key, newBox);
    if (existingBox != null) {
      mapBox.lastBox = existingBox;
      return existingBox.value;
    }

    size++;
    // Per-entry estimate: map entry overhead, one reference, the Box header and the caller's own
    // memorySize for the value.
    mapBox.memorySize.addAndGet(
        MemorySizeUtils.SHALLOW_SIZE_OF_HASH_MAP_ENTRY
            + MemorySizeUtils.REFERENCE_SIZE
            + Box.clasz.getShallowMemorySize()
            + memorySize);
    mapBox.lastBox = newBox;
    if (mapClearCount != null) mapClearCount.set(mapBox.clearCount);
    return value;
  }

  private MapBox<V> getMap() {
    final MapBox<V> existingMapBox = getExistingMap();
    if (existingMapBox != null) return existingMapBox;

    synchronized (this) {
      final MapBox<V> existingBox = getExistingMap();
      if (existingBox != null) return existingBox;
    }

    // A fresh map receives the next generation, and size restarts at 0 to match its empty
    // contents.
    final MapBox<V> mapBox = new MapBox<>(clearCount.getAndIncrement());
    reference = new SoftReference<>(mapBox);
    size = 0;
    return mapBox;
  }

  private MapBox<V> getExistingMap() {
    final SoftReference<MapBox<V>> reference = this.reference;
    if (reference == null) return null;
    final MapBox<V> mapBox = reference.get();
    if (mapBox != null) return mapBox;

    // The referent was collected, so its entries are counted as lost. Dropping the reference makes
    // the next getMap build a new generation.
    gcClearCount.addAndGet(size);
    size = 0;
    this.reference = null;
    return null;
  }

  /**
   * Clearing the SoftReference releases the map immediately; unlike clearAll, this does not add to
   * gcClearCount.
   */
  public void clear() {
    final SoftReference<MapBox<V>> reference = this.reference;
    if (reference != null) reference.clear();
    this.reference = null;
    size = 0;
  }

  @Override
  public long getMemorySize() {
    final MapBox<V> mapBox = getExistingMap();
    if (mapBox == null) return 0;
    return mapBox.memorySize.get();
  }

  static void clearAll() {
    synchronized (INSTANCES) {
      for (final LongKeyCache instance : INSTANCES.keySet()) {
        // Skips caches that currently hold no map and counts the entries of the rest as lost.
        if (instance.reference == null) continue;
        instance.gcClearCount.addAndGet(instance.size);
        instance.clear();
      }
    }
  }

  public static long getGcClearCount() {
    long result = 0;
    synchronized (INSTANCES) {
      for (final LongKeyCache instance : INSTANCES.keySet())
        result += instance.gcClearCount.get();
    }
    return result;
  }

  public static long getMemorySizeAll() {
    long result = 0;
    synchronized (INSTANCES) {
      // getMemorySize can also drop maps whose referent was collected, updating each cache's
      // counters.
      for (final LongKeyCache cache : INSTANCES.keySet())
        result += cache.getMemorySize();
    }
    return result;
  }

  @Override
  public Iterator<V> iterator() {
    // Uses getMap, so iterating a cache without a map creates an empty one.
    final MapBox<V> mapBox = getMap();
    final LongMap<Box<V>> map = mapBox.map;
    if (map.isEmpty()) return Collections.<V>emptyIterator();

    final Iterator<Box<V>> iterator = map.values().iterator();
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
        // next must have run before remove, since the subtraction reads the box it returned. The
        // estimate, the shortcut and size are updated together with the map.
        mapBox.memorySize.addAndGet(
            -MemorySizeUtils.SHALLOW_SIZE_OF_HASH_MAP_ENTRY
                - MemorySizeUtils.REFERENCE_SIZE
                - Box.clasz.getShallowMemorySize()
                - box.memorySize);
        iterator.remove();
        if (mapBox.lastBox == box) mapBox.lastBox = null;
        size--;
      }
    };
  }

  public Iterator<LongMap.Entry<Box<V>>> entryIterator() {
    // Same as iterator, but yields the map entries so callers can also see each key and Box.
    final MapBox<V> mapBox = getMap();
    final LongMap<Box<V>> map = mapBox.map;
    if (map.isEmpty()) return Collections.emptyIterator();

    final Iterator<LongMap.Entry<Box<V>>> iterator = map.entrySet().iterator();
    return new Iterator<LongMap.Entry<Box<V>>>() {
      private Box<V> box = null;

      @Override
      public boolean hasNext() {
        return iterator.hasNext();
      }

      @Override
      public LongMap.Entry<Box<V>> next() {
        final LongMap.Entry<Box<V>> entry = iterator.next();
        box = entry.getValue();
        return entry;
      }

      @Override
      public void remove() {
        mapBox.memorySize.addAndGet(
            -MemorySizeUtils.SHALLOW_SIZE_OF_HASH_MAP_ENTRY
                - MemorySizeUtils.REFERENCE_SIZE
                - Box.clasz.getShallowMemorySize()
                - box.memorySize);
        iterator.remove();
        if (mapBox.lastBox == box) mapBox.lastBox = null;
        size--;
      }
    };
  }

  @Override
  public void dispose() {
    // Clears the contents, then unregisters the cache so the static operations no longer visit it.
    clear();
    synchronized (INSTANCES) { INSTANCES.remove(this); }
  }

  @Override
  public String toString() {
    if (this == NONE) return "NONE";
    return super.toString();
  }

  @Override
  public boolean isNone() {
    return this == NONE;
  }
}
