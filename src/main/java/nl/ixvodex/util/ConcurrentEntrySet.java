/*
 * Implements a concurrent hash set whose elements are themselves the chain nodes: each Entry
 * carries its own hashCode and next link, so one element can sit in only one set at a time, and
 * Entry.NULL_ENTRY in next marks an element that is free. Elements are spread over lazily created
 * segments chosen by the top bits of the hash; each segment is a lock that serializes writers on
 * its power-of-two table, while the lookup methods read tables and links without locking through
 * Unsafe volatile loads. When a table grows, chains move whole instead of being relinked, and a
 * chain that cannot reach its new natural index stays at its old one, so the segment's rehashCount
 * tells lookups how many halved masks to probe as well. Insertion runs intern, ensureSegment, then
 * Segment.putIfAbsent; removal runs removeValue, then Segment.remove; both keep the free marker in
 * step. size and isEmpty compare modCount sums across passes to answer without locking where they
 * can.
 */
package nl.ixvodex.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.locks.ReentrantLock;

import nl.ixvodex.util.function.BiPredicate;
import nl.ixvodex.util.function.Function;
import nl.ixvodex.util.function.Predicate;
import nl.ixvodex.util.function.ToIntFunction;

import sun.misc.Unsafe;

public final class ConcurrentEntrySet<V extends Entry> extends AbstractSet<V> {
    /**
     * Runtime descriptor of this class, read by getShallowMemUsage for the size of the set object
     * itself.
     */
    public static final Clasz<ConcurrentEntrySet> clasz = Clasz.get(ConcurrentEntrySet.class);

    static final int DEFAULT_INITIAL_CAPACITY = 16;
    static final float DEFAULT_LOAD_FACTOR = 0.75f;
    /**
     * With the default of one segment, segmentMask is 0 and every hash lands in segment 0.
     */
    static final int DEFAULT_CONCURRENCY_LEVEL = 1;
    /**
     * Largest table length a segment grows to; putIfAbsent stops asking for a rehash once a table
     * has reached it.
     */
    static final int MAXIMUM_CAPACITY = 1 << 30;
    /**
     * Smallest per-segment table length getSegmentCapacity returns, even when zero capacity is
     * requested.
     */
    static final int MIN_SEGMENT_TABLE_CAPACITY = 2;
    /**
     * Upper bound on the segment count; the constructor clamps concurrencyLevel to it.
     */
    static final int MAX_SEGMENTS = 1 << 16;
    /**
     * size makes this many unlocked retries after its first pass before it locks every segment.
     */
    static final int RETRIES_BEFORE_LOCK = 2;

    /**
     * Creates the typed V[] arrays for segment tables; it is also handed to every Segment and
     * reused by the copy constructor.
     */
    private final Clasz<V> elementClasz;

    /**
     * Mask value for indexing into segments. The upper bits of an entry's hash
     * code are used to choose the segment.
     */
    final int segmentMask;

    /**
     * Shift value for indexing within segments.
     */
    final int segmentShift;

    /**
     * The segments, each of which is a specialized hash table
     */
    final Segment[] segments;

    @Override
    public Iterator<V> iterator() {
        // The iterator takes no locks, so changes made during iteration may or may not be seen.
        return new HashIterator();
    }

    /**
     * Field offset of Entry.next, set in the static initializer; every lock-free chain step reads
     * next through it with getObjectVolatile.
     */
    static final long nextOffset;

    /**
     * Sets next field with volatile write semantics.
     */
    static void setNext(Entry entry, Entry next) {
        // putOrderedObject is an ordered store: writes made before it become visible no later than
        // the new link to readers that load next with getObjectVolatile.
        UNSAFE.putOrderedObject(entry, nextOffset, next);
        // Checks that the calling thread sees its own store through the plain field.
        assert entry.next == next;
    }

    /**
     * Gets the i-th element of given array with volatile read semantics.
     */
    @SuppressWarnings("unchecked")
    static <V extends Entry> V entryAt(V[] tab, int i) {
        // The slot address is TBASE plus i times the element scale, done as a shift by TSHIFT; the
        // long cast keeps large indices from overflowing int. A null table yields null.
        return tab == null ? null :
                (V) UNSAFE.getObjectVolatile
                        (tab, ((long) i << TSHIFT) + TBASE);
    }

    /**
     * Sets the i-th element of given array with volatile write semantics.
     */
    static final <V extends Entry> void setEntryAt(V[] tab, int i, V e) {
        // Used to publish a chain head; putIfAbsent sets the new entry's next before this call, so
        // a reader that sees the entry in the slot also sees the rest of its chain.
        UNSAFE.putOrderedObject(tab, ((long) i << TSHIFT) + TBASE, e);
    }

    /**
     * Each segment is both a small hash table and the lock that serializes its writers; the lookup
     * methods never take it.
     */
    static final class Segment<V extends Entry> extends ReentrantLock {
        /**
         * Runtime descriptor for Segment, used by getShallowMemUsage.
         */
        static final Clasz<ReentrantLock> clasz = (Clasz) Clasz.get(Segment.class);
        private static final long serialVersionUID = 2249069246763182397L;
        /**
         * The maximum number of scan retries.
         */
        static final int MAX_SCAN_RETRIES =
                Runtime.getRuntime().availableProcessors() > 1 ? 64 : 1;

        /**
         * Element class passed down from the set, so rehash can allocate V[] arrays without
         * reaching the outer object.
         */
        final Clasz<V> elementClasz;

        /**
         * The per-segment table. Elements are accessed via
         * entryAt/setEntryAt providing volatile semantics.
         */
        transient volatile V[] table;

        /**
         * The number of elements in this segment.
         */
        transient int count;
        /**
         * Number of table doublings lookups must undo when probing. rehash starts counting once
         * any chain has been left at an older position, and after that every further doubling adds
         * to it. Written under the lock and read once per lookup without it; only clear resets it
         * to 0.
         */
        volatile int rehashCount = 0; // Number of rehashes made
        /**
         * The total number of mutative operations in this segment.
         * Even though this may overflows 32 bits, it provides
         * sufficient accuracy for stability checks in isEmpty()
         * and size() methods.
         */
        transient int modCount;

        /**
         * The table is rehashed when its size exceeds this threshold.
         * (The value of this field is always
         * {@code (int) (capacity * loadFactor)}.)
         */
        transient int threshold;
        /**
         * The load factor for the hash table.  Even though this value
         * is same for all segments, it is replicated to avoid needing
         * links to outer objects.
         */
        final float loadFactor;

        /**
         * tab must have a power-of-two length, since every index is the hash masked with length -
         * 1.
         */
        Segment(Clasz<V> clasz, float lf, int threshold, V[] tab) {
            this.elementClasz = clasz;
            this.loadFactor = lf;
            this.threshold = threshold;
            this.table = tab;
        }

        /**
         * Adds entry unless an equal element is already stored, returning that element, or null
         * after adding. The caller must have cleared entry.next and passes entry.hashCode as hash.
         */
        V putIfAbsent(int hash, V entry) {
            // We do not lock to find an existing value, so we may return an equal values from another thread.
            Entry value = getEqualValue(table, entry, hash);
            if (value != null) {
                return (V) value;
            }
            // The unlocked check can miss an insert still in progress on another thread, so the
            // search is repeated under the lock before adding.
            lock();
            try {
                // Only lock holders replace table, so the array read here stays current for the
                // rest of this call.
                V[] tab = table;
                value = getEqualValue(tab, entry, hash);
                if (value != null) {
                    return (V) value;
                }
                // The new entry goes at the head of its natural bucket for the current length, the
                // first position any lookup probes.
                int index = hash & (tab.length - 1);
                V first = entryAt(tab, index);
                int c = count + 1;
                entry.next = first;
                setEntryAt(tab, index, entry);
                // rehash(c) grows the table only while its length is below c, so crossing
                // threshold does not by itself double the table; growth also stops at
                // MAXIMUM_CAPACITY.
                if (c > threshold && tab.length < MAXIMUM_CAPACITY) {
                    rehash(c);
                }
                // modCount and count are written last; size and isEmpty read both without the lock
                // and compare modCount sums between passes.
                ++modCount;
                count = c;
                return null;
            } finally {
                unlock();
            }
        }

        /**
         * Searches for valueToFind by identity, or by equal hash plus fastEquals, without locking.
         * Because rehash can leave chains at older positions, it probes the hash masked by the
         * table length, then by each halved length, rehashCount + 1 times in all, skipping an
         * index it just probed. Example: length 16, rehashCount 2 and hash 43 give masks 15, 7 and
         * 3, so indices 11, 3 and 3; bucket 3 is searched once.
         */
        private V getEqualValue(V[] tab, V valueToFind, int hash) {
            V e;
            int last = -1;
            int retry = 0;   // re-traversal flag
            int tableLength = tab.length;
            // Sampled once, after tab was read, so the number of probes is fixed for this search.
            int rehashCount = this.rehashCount;

            while (retry <= rehashCount) {
                int index = hash & (tableLength - 1);
                if (index != last) {
                    // Different bucket index
                    last = index;
                    // Volatile load of the bucket head so a chain published by a concurrent insert
                    // is seen whole.
                    e = (V) UNSAFE.getObjectVolatile(tab, ((long) index << TSHIFT) + TBASE);
                    while (e != null) {
                        // An identity match is cheap and finds the element itself without calling
                        // fastEquals.
                        if (e == valueToFind) {
                            return e;
                        }
                        // The hash test is needed, not only a shortcut: older positions visited by
                        // the halved masks can hold entries with other hashes.
                        if (e.hashCode == hash && valueToFind.fastEquals(e)) {
                            return e;
                        }
                        e = (V) UNSAFE.getObjectVolatile(e, nextOffset);
                    }
                    assert tableLength % 2 == 0;
                }
                ++retry;
                // Halving the length drops the top bit of the mask, giving the index a chain had
                // before one of the counted doublings.
                tableLength = tableLength >>> 1;
            }
            return null;
        }

        /**
         * Grows the table to at least minCapacity slots by doubling; callers hold the segment
         * lock. Chains are not relinked: each old bucket's chain moves as a unit, so readers still
         * walking it see unchanged next links.
         */
        private void rehash(int minCapacity) {
            V[] oldTable = table;
            int oldCapacity = oldTable.length;
            // Nothing to do when the table is already large enough; putIfAbsent and ensureCapacity
            // both rely on this check.
            if (oldCapacity >= minCapacity) {
                return;
            }

            int capacity = oldCapacity;
            int rehashCount = this.rehashCount;
            // Example: length 32 and minCapacity 100 double to 64 and then 128, adding 2 to the
            // local rehashCount.
            while (capacity < minCapacity) {
                capacity = capacity << 1;
                ++rehashCount;
            }

            // The threshold follows the new capacity; 128 slots at 0.75 give 96.
            threshold = (int) (capacity * loadFactor);
            V[] newTable = elementClasz.newArray(capacity);
            // An empty segment simply gets the larger table and keeps its rehashCount.
            if (count > 0) {
                // If collision, copy entry to same position in new table
                // If no collision, copy entry to better position in new table
                boolean collision = false;
                // Each non-null slot holds a whole chain; only the head is moved, and its next
                // links come with it.
                for (int oldIndex = oldTable.length - 1; oldIndex >= 0; --oldIndex) {
                    V v = oldTable[oldIndex];
                    if (v != null) {
                        // getIndex gives the chain's new natural index, or -1 when its members
                        // split across new indices. Example from 4 to 8 slots: hashes 5 and 13
                        // both map to 5 and move there; hashes 5 and 9 map to 5 and 1, so that
                        // chain stays at old index 1, where the halved mask still finds it.
                        int index = getIndex(v, newTable.length);
                        // An occupied target slot also makes the chain stay at its old index.
                        if (index != -1 && newTable[index] == null) {
                            newTable[index] = v;
                        } else {
                            collision = true;
                            newTable[oldIndex] = v;
                        }
                    }
                }
                // If no chain was ever left behind, every chain sits at its natural index and one
                // probe suffices, so rehashCount stays 0; once it is non-zero, each further
                // doubling has to be counted.
                if (this.rehashCount > 0 || collision) {
                    this.rehashCount = rehashCount;
                }
            }
            // Volatile write publishes the filled table; lookups that already loaded the old table
            // keep searching that one.
            table = newTable;
        }

        /**
         * Returns the index that every member of v's chain shares under newLength, or -1 as soon
         * as one member differs.
         */
        private int getIndex(V v, int newLength) {
            int index = v.hashCode & (newLength - 1);
            Entry key = v.next;
            while (key != null) {
                if ((key.hashCode & (newLength - 1)) != index) {
                    return -1;
                }
                key = key.next;
            }
            return index;
        }

        /**
         * Unlinks and returns the stored entry identical to value, or equal by hash and
         * fastEquals, or null if there is none. It probes the same masks as getEqualValue, but
         * under the lock so the chain cannot change while it is edited. The removed entry keeps
         * its own next link here, so a reader standing on it can still continue; removeValue marks
         * it afterwards.
         */
        V remove(int hash, V value) {
            lock();
            try {
                V e;
                V[] tab = table;
                int last = -1;
                int retry = 0;   // re-traversal flag
                int tableLength = tab.length;
                int rehashCount = this.rehashCount;

                while (retry <= rehashCount) {
                    int index = hash & (tableLength - 1);
                    if (index != last) {
                        // Different bucket index
                        last = index;
                        e = entryAt(tab, index);
                        V pred = null;
                        while (e != null) {
                            // next is read before any unlinking so it can be spliced in place of
                            // e.
                            V next = (V) e.next;
                            if (e == value || e.hashCode == hash && value.fastEquals(e)) {
                                // A head entry is unlinked by storing its successor in the slot;
                                // any other entry by pointing its predecessor past it.
                                if (pred == null) {
                                    setEntryAt(tab, index, next);
                                } else {
                                    setNext(pred, next);
                                }
                                ++modCount;
                                --count;
                                return e;
                            }
                            pred = e;
                            e = next;
                        }
                        assert tableLength % 2 == 0;
                    }
                    ++retry;
                    tableLength = tableLength >>> 1;
                }
                return null;
            } finally {
                unlock();
            }
        }

        /**
         * Removes all of the elements from this segment.
         */
        final void clear() {
            lock();
            try {
                V[] tab = table;
                for (int i = 0; i < tab.length; i++) {
                    // Slots are emptied with ordered stores in the existing table, whose length is
                    // kept.
                    setEntryAt(tab, i, null);
                }
                ++modCount;
                count = 0;
                // With every slot empty, no chain is left at an older position, so lookups need
                // only one probe again.
                rehashCount = 0;
            } finally {
                unlock();
            }
        }

    }

    /**
     * Volatile read of segment i at SBASE + (i << SSHIFT); yields null for a null array or for a
     * segment not yet created.
     */
    static final <V extends Entry> Segment<V> segmentAt(Segment<V>[] ss, int i) {
        long u = (i << SSHIFT) + SBASE;
        return ss == null ? null :
                (Segment<V>) UNSAFE.getObjectVolatile(ss, u);
    }

    /**
     * Returns the segment for the given index, creating it and
     * recording in segment table (via CAS) if not already present.
     *
     * @param k the index
     * @return the segment
     */
    @SuppressWarnings("unchecked")
    private Segment<V> ensureSegment(int k) {
        final Segment<V>[] ss = segments;
        Segment<V> seg;
        long u = (k << SSHIFT) + SBASE; // raw offset
        // Fast path: the segment already exists.
        if ((seg = (Segment<V>) UNSAFE.getObjectVolatile(ss, u)) == null) {
            // Segment 0 is created by the constructor, so it serves as the template; a new segment
            // copies its current table length and load factor, including any growth from
            // ensureCapacity.
            Segment<V> proto = ss[0]; // use segment 0 as prototype
            int cap = proto.table.length;
            float lf = proto.loadFactor;
            int threshold = (int) (cap * lf);
            V[] tab = elementClasz.newArray(cap);

            // Rechecks after allocating so that a segment created meanwhile by another thread is
            // used instead.
            if ((seg = (Segment<V>) UNSAFE.getObjectVolatile(ss, u)) == null) { // recheck
                Segment<V> s = new Segment<>(elementClasz, lf, threshold, tab);
                // CAS loop: the thread whose compareAndSwap succeeds installs s; any other thread
                // leaves the loop when it reads the winner's segment and returns that one.
                while ((seg = (Segment<V>) UNSAFE.getObjectVolatile(ss, u)) == null) {
                    if (UNSAFE.compareAndSwapObject(ss, u, null, seg = s)) {
                        break;
                    }
                }
            }
        }
        return seg;
    }

    /**
     * Picks the segment from the top bits of h. Example: concurrencyLevel 4 gives segmentShift 30
     * and segmentMask 3, so h = 0xC0000000 lands in segment 3. Returns null if that segment has
     * not been created.
     */
    private Segment<V> segmentForHash(int h) {
        long u = (((h >>> segmentShift) & segmentMask) << SSHIFT) + SBASE;
        return (Segment<V>) UNSAFE.getObjectVolatile(segments, u);
    }

    @SuppressWarnings("unchecked")
    static final <V extends Entry> V entryForHash(Segment<V> seg, int h, int tableLength) {
        V[] tab;
        return seg == null || (tab = seg.table) == null ? null :
                (V) UNSAFE.getObjectVolatile(tab, ((long) (h & (tableLength - 1)) << TSHIFT) + TBASE);
    }


    /**
     * Creates a new, empty set (table) with the specified initial
     * capacity, load factor, and concurrency level.
     *
     * @param initialCapacity  the initial capacity. The implementation
     *                         performs internal sizing to accommodate this many elements.
     * @param loadFactor       the load factor threshold, used to control resizing.
     *                         Resizing may be performed when the average number of elements per
     *                         bin exceeds this threshold.
     * @param concurrencyLevel the estimated number of concurrently
     *                         updating threads. The implementation performs internal sizing
     *                         to try to accommodate this many threads.
     * @throws IllegalArgumentException if the initial capacity is
     *                                  negative or the load factor or concurrencyLevel are
     *                                  nonpositive.
     */
    public ConcurrentEntrySet(Clasz<V> elementClasz, int initialCapacity, float loadFactor, int concurrencyLevel) {
        // !(loadFactor > 0) also rejects NaN, which a plain <= 0 test would let through.
        if (!(loadFactor > 0) || initialCapacity < 0 || concurrencyLevel <= 0) {
            throw new IllegalArgumentException();
        }
        if (concurrencyLevel > MAX_SEGMENTS) {
            concurrencyLevel = MAX_SEGMENTS;
        }

        // Find power-of-two sizes best matching arguments
        int sshift = 0;
        // ssize becomes the smallest power of two not below concurrencyLevel, and sshift its
        // base-2 log; 5 gives ssize 8 and sshift 3.
        int ssize = 1;
        while (ssize < concurrencyLevel) {
            ++sshift;
            ssize <<= 1;
        }
        // The segment index takes the top sshift bits of the hash, e.g. shift 29 and mask 7 for 8
        // segments. With one segment the shift is 32, which Java reduces to 0, but the mask of 0
        // still selects segment 0.
        segmentShift = 32 - sshift;
        segmentMask = ssize - 1;

        // Dividing by the load factor lets initialCapacity elements fit below the threshold; the
        // defaults give (int)(16 / 0.75) = 21, a table of 32 and a threshold of 24.
        int c = (int) (initialCapacity / loadFactor);
        c = getSegmentCapacity(c, ssize);
        int threshold = (int) (c * loadFactor);
        Segment<V> segment = new Segment<>(elementClasz, loadFactor, threshold, elementClasz.newArray(c));
        Segment[] segments = new Segment[ssize];
        // Only segment 0 is made here; ensureSegment creates the others on demand from this
        // template.
        UNSAFE.putOrderedObject(segments, SBASE, segment); // use putOrderedObject to keep it purely final
        this.segments = segments;
        this.elementClasz = elementClasz;

    }

    /**
     * Splits c over segmentCount segments, rounding up, then rounds up to a power of two no
     * smaller than MIN_SEGMENT_TABLE_CAPACITY. Example: c = 100 over 4 segments gives 25 each and
     * length 32; c = 0 gives 2.
     */
    private static int getSegmentCapacity(int c, int segmentCount) {
        if (c > MAXIMUM_CAPACITY)
            c = MAXIMUM_CAPACITY;
        int sc = c / segmentCount;
        if (sc * segmentCount < c) {
            ++sc;
        }
        int cap = MIN_SEGMENT_TABLE_CAPACITY;
        while (cap < sc) {
            cap <<= 1;
        }
        return cap;
    }

    /**
     * Grows every existing segment so that capacity elements fit within the load factor, locking
     * each segment for its rehash. Segments not yet created are skipped; ensureSegment later
     * copies the enlarged length of segment 0.
     */
    public void ensureCapacity(int capacity) {
        Segment<V> segment = segmentAt(segments, 0);
        assert segment != null;
        // Example: capacity 300 at 0.75 with one segment asks for 400 slots, which rounds up to
        // 512.
        int capacityPerSegment = getSegmentCapacity((int) (capacity / segment.loadFactor), segmentMask + 1);
        for (int i = 0; i < segments.length; i++) {
            segment = segmentAt(segments, i);
            // The unlocked length check avoids locking segments that are already large enough;
            // rehash repeats the check under the lock.
            if (segment != null && segment.table.length < capacityPerSegment) {
                segment.lock();
                try {
                    segment.rehash(capacityPerSegment);
                } finally {
                    segment.unlock();
                }
            }
        }
    }

    public ConcurrentEntrySet(Clasz<V> elementClasz, int initialCapacity, float loadFactor) {
        this(elementClasz, initialCapacity, loadFactor, DEFAULT_CONCURRENCY_LEVEL);
    }

    public ConcurrentEntrySet(Clasz<V> elementClasz, int initialCapacity) {
        this(elementClasz, initialCapacity, DEFAULT_LOAD_FACTOR, DEFAULT_CONCURRENCY_LEVEL);
    }

    public ConcurrentEntrySet(Clasz<V> elementClasz) {
        this(elementClasz, DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR, DEFAULT_CONCURRENCY_LEVEL);
    }

    public ConcurrentEntrySet(ConcurrentEntrySet<V> set) {
        // Sizes the new set for the source's current size, e.g. 30 elements give (int)(30 / 0.75)
        // + 1 = 41, never below 16, then passes each element to add.
        this(set.elementClasz, Math.max((int) (set.size() / DEFAULT_LOAD_FACTOR) + 1, DEFAULT_INITIAL_CAPACITY),
                DEFAULT_LOAD_FACTOR, DEFAULT_CONCURRENCY_LEVEL);
        addAll(set);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty() {
        // Lock-free: answers false as soon as any segment holds elements. Otherwise it sums
        // modCount over all segments, and if anything was ever modified it scans again; a non-zero
        // count, or a modCount sum that changed between the passes, means the set changed
        // meanwhile, so it answers false.
        long sum = 0L;
        Segment[] segments = this.segments;
        for (int j = 0; j < segments.length; ++j) {
            Segment<V> seg = segmentAt(segments, j);
            if (seg != null) {
                if (seg.count != 0) {
                    return false;
                }
                sum += seg.modCount;
            }
        }
        // A sum of zero means no segment was ever modified, so one pass is enough.
        if (sum != 0L) { // recheck unless no modifications
            for (int j = 0; j < segments.length; ++j) {
                Segment<V> seg = segmentAt(segments, j);
                if (seg != null) {
                    if (seg.count != 0) {
                        return false;
                    }
                    sum -= seg.modCount;
                }
            }
            if (sum != 0L) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the number of items in this set.  If the
     * number of items is greater than Integer.MAX_VALUE, returns Integer.MAX_VALUE.
     *
     * @return the number of items in this set
     */
    @Override
    public int size() {
        // Try a few times to get accurate count. On failure due to
        // continuous async changes in table, resort to locking.
        final Segment[] segments = this.segments;
        int size;
        boolean overflow; // true if size overflows 32 bits
        long sum;         // sum of modCounts
        long last = 0L;   // previous sum
        // Passes stop once two consecutive modCount sums agree. retries reaches
        // RETRIES_BEFORE_LOCK on the fourth pass, which first locks every segment, creating any
        // missing one, so that pass and any later one see no concurrent writes.
        int retries = -1; // first iteration isn't retry
        try {
            for (; ; ) {
                if (retries++ == RETRIES_BEFORE_LOCK) {
                    for (int j = 0; j < segments.length; ++j)
                        ensureSegment(j).lock(); // force creation
                }
                // If nothing was ever modified, the first sum is 0, equal to last, and one pass
                // suffices.
                sum = 0L;
                size = 0;
                overflow = false;
                for (int j = 0; j < segments.length; ++j) {
                    Segment<V> seg = segmentAt(segments, j);
                    if (seg != null) {
                        sum += seg.modCount;
                        int c = seg.count;
                        // A negative count, or a running total that wraps below zero, sets
                        // overflow, reported as Integer.MAX_VALUE.
                        if (c < 0 || (size += c) < 0) {
                            overflow = true;
                        }
                    }
                }
                if (sum == last) {
                    break;
                }
                last = sum;
            }
        } finally {
            // Unlocks only if the locking pass ran; every segment exists by then, so segmentAt
            // cannot return null here.
            if (retries > RETRIES_BEFORE_LOCK) {
                for (int j = 0; j < segments.length; ++j)
                    segmentAt(segments, j).unlock();
            }
        }

        return overflow ? Integer.MAX_VALUE : size;
    }

    /**
     * @param entry to search for
     * @return null if no such value, else the item
     */
    public V getEqualValue(V entry) {
        // Lock-free lookup of an element equal to entry, by identity or hash plus fastEquals; a
        // segment not yet created yields null, since nothing can be stored there.
        int hash = entry.hashCode;
        final long u = (((hash >>> segmentShift) & segmentMask) << SSHIFT) + SBASE;
        Segment<V> seg;
        V[] table;
        return (seg = (Segment<V>) UNSAFE.getObjectVolatile(segments, u)) != null && (table = seg.table) != null ? seg.getEqualValue(table, entry, hash) : null;
    }

    /**
     * Adds to result every element with exactly this hash that predicate accepts, across all
     * probed buckets, without locking; elements inserted or removed meanwhile may or may not be
     * included.
     */
    public void getAll(final int hash, Predicate<V, Error> predicate, ArrayOrListBuilder<V> result) {
        V e;
        final long u = (((hash >>> segmentShift) & segmentMask) << SSHIFT) + SBASE;
        Segment<V> seg;
        V[] table;
        if ((seg = (Segment<V>) UNSAFE.getObjectVolatile(segments, u)) != null && (table = seg.table) != null) {
            int last = -1;
            int retry = 0;   // re-traversal flag
            int tableLength = table.length;
            // Same probe scheme as Segment.getEqualValue: rehashCount + 1 halving masks, with a
            // repeated index skipped.
            int rehashCount = seg.rehashCount;
            while (retry <= rehashCount) {
                int index = hash & (tableLength - 1);
                if (index != last) {
                    // Different bucket index
                    last = index;
                    long offset = (((long) index << TSHIFT) + TBASE);
                    e = (V) UNSAFE.getObjectVolatile(table, offset);
                    while (e != null) {
                        // The hash is compared first, so predicate only sees candidates with the
                        // requested hash, even in probed older buckets that hold others.
                        if (e.hashCode == hash && predicate.test(e)) {
                            result.add(e);
                        }
                        e = (V) UNSAFE.getObjectVolatile(e, nextOffset);
                    }
                    assert tableLength % 2 == 0;
                }
                ++retry;
                tableLength = tableLength >>> 1;
            }
        }
    }

    /**
     * Returns the first element with this hash that predicate accepts, or null; with several
     * matches, which one comes back depends on probe and chain order.
     */
    public V get(final int hash, Predicate<V, Error> predicate) {
        V e;
        final long u = (((hash >>> segmentShift) & segmentMask) << SSHIFT) + SBASE;
        Segment<V> seg;
        V[] table;
        if ((seg = (Segment<V>) UNSAFE.getObjectVolatile(segments, u)) != null && (table = seg.table) != null) {
            int last = -1;
            int retry = 0;   // re-traversal flag
            int tableLength = table.length;
            int rehashCount = seg.rehashCount;
            while (retry <= rehashCount) {
                int index = hash & (tableLength - 1);
                if (index != last) {
                    // Different bucket index
                    last = index;
                    long offset = (((long) index << TSHIFT) + TBASE);
                    e = (V) UNSAFE.getObjectVolatile(table, offset);
                    while (e != null) {
                        if (e.hashCode == hash && predicate.test(e)) {
                            return e;
                        }
                        e = (V) UNSAFE.getObjectVolatile(e, nextOffset);
                    }
                    assert tableLength % 2 == 0;
                }
                ++retry;
                tableLength = tableLength >>> 1;
            }
        }
        return null;
    }

    /**
     * Finds an element with this hash whose key from getterKey equals key; key must be non-null,
     * since equals is called on it.
     */
    public <K> V get(final int hash, Function<V, K, Error> getterKey, K key) {
        V e;
        final long u = (((hash >>> segmentShift) & segmentMask) << SSHIFT) + SBASE;
        Segment<V> seg;
        V[] table;
        if ((seg = (Segment<V>) UNSAFE.getObjectVolatile(segments, u)) != null && (table = seg.table) != null) {
            int last = -1;
            int retry = 0;   // re-traversal flag
            int tableLength = table.length;
            int rehashCount = seg.rehashCount;
            while (retry <= rehashCount) {
                int index = hash & (tableLength - 1);
                if (index != last) {
                    // Different bucket index
                    last = index;
                    long offset = (((long) index << TSHIFT) + TBASE);
                    e = (V) UNSAFE.getObjectVolatile(table, offset);
                    while (e != null) {
                        if (e.hashCode == hash && key.equals(getterKey.apply(e))) {
                            return e;
                        }
                        e = (V) UNSAFE.getObjectVolatile(e, nextOffset);
                    }
                    assert tableLength % 2 == 0;
                }
                ++retry;
                tableLength = tableLength >>> 1;
            }
        }
        return null;
    }

    /**
     * Like the predicate lookup, but key is handed to predicate together with each candidate.
     */
    public <K> V get(final int hash, K key, BiPredicate<V, K, Error> predicate) {
        V e;
        final long u = (((hash >>> segmentShift) & segmentMask) << SSHIFT) + SBASE;
        Segment<V> seg;
        V[] table;
        if ((seg = (Segment<V>) UNSAFE.getObjectVolatile(segments, u)) != null && (table = seg.table) != null) {
            int last = -1;
            int retry = 0;   // re-traversal flag
            int tableLength = table.length;
            int rehashCount = seg.rehashCount;
            while (retry <= rehashCount) {
                int index = hash & (tableLength - 1);
                if (index != last) {
                    // Different bucket index
                    last = index;
                    long offset = (((long) index << TSHIFT) + TBASE);
                    e = (V) UNSAFE.getObjectVolatile(table, offset);
                    while (e != null) {
                        if (e.hashCode == hash && predicate.test(e, key)) {
                            return e;
                        }
                        e = (V) UNSAFE.getObjectVolatile(e, nextOffset);
                    }
                    assert tableLength % 2 == 0;
                }
                ++retry;
                tableLength = tableLength >>> 1;
            }
        }
        return null;
    }

    /**
     * Matches on hash, then on the int key, then on stringValue.equals of the getter result; the
     * int test runs first, so the object getter only runs on int matches. stringValue must be
     * non-null.
     */
    public V get(final int hash,
                 Function<V, Object, Error> getterString, Object stringValue,
                 ToIntFunction<V, Error> getterInt, int intValue) {
        V e;
        final long u = (((hash >>> segmentShift) & segmentMask) << SSHIFT) + SBASE;
        Segment<V> seg;
        V[] table;
        if ((seg = (Segment<V>) UNSAFE.getObjectVolatile(segments, u)) != null && (table = seg.table) != null) {
            int last = -1;
            int retry = 0;   // re-traversal flag
            int tableLength = table.length;
            int rehashCount = seg.rehashCount;
            while (retry <= rehashCount) {
                int index = hash & (tableLength - 1);
                if (index != last) {
                    // Different bucket index
                    last = index;
                    long offset = (((long) index << TSHIFT) + TBASE);
                    e = (V) UNSAFE.getObjectVolatile(table, offset);
                    while (e != null) {
                        if (e.hashCode == hash && intValue == getterInt.applyAsInt(e) &&
                                stringValue.equals(getterString.apply(e))) {
                            return e;
                        }
                        e = (V) UNSAFE.getObjectVolatile(e, nextOffset);
                    }
                    assert tableLength % 2 == 0;
                }
                ++retry;
                tableLength = tableLength >>> 1;
            }
        }
        return null;
    }

    /**
     * Matches on the hash and on the int from getterInt alone.
     */
    public V get(final int hash, ToIntFunction<V, Error> getterInt, int intValue) {
        V e;
        final long u = (((hash >>> segmentShift) & segmentMask) << SSHIFT) + SBASE;
        Segment<V> seg;
        V[] table;
        if ((seg = (Segment<V>) UNSAFE.getObjectVolatile(segments, u)) != null && (table = seg.table) != null) {
            int last = -1;
            int retry = 0;   // re-traversal flag
            int tableLength = table.length;
            int rehashCount = seg.rehashCount;
            while (retry <= rehashCount) {
                int index = hash & (tableLength - 1);
                if (index != last) {
                    // Different bucket index
                    last = index;
                    long offset = (((long) index << TSHIFT) + TBASE);
                    e = (V) UNSAFE.getObjectVolatile(table, offset);
                    while (e != null) {
                        if (e.hashCode == hash && intValue == getterInt.applyAsInt(e)) {
                            return e;
                        }
                        e = (V) UNSAFE.getObjectVolatile(e, nextOffset);
                    }
                    assert tableLength % 2 == 0;
                }
                ++retry;
                tableLength = tableLength >>> 1;
            }
        }
        return null;
    }

    /**
     * Both getter results must equal their values; stringValue1 and stringValue2 must be non-null,
     * and function2 only runs when function1 matched.
     */
    public V get(final int hash, Function<V, Object, Error> function1, Object stringValue1, Function<V, Object, Error> function2, Object stringValue2) {
        V e;
        final long u = (((hash >>> segmentShift) & segmentMask) << SSHIFT) + SBASE;
        Segment<V> seg;
        V[] table;
        if ((seg = (Segment<V>) UNSAFE.getObjectVolatile(segments, u)) != null && (table = seg.table) != null) {
            int last = -1;
            int retry = 0;   // re-traversal flag
            int tableLength = table.length;
            int rehashCount = seg.rehashCount;
            while (retry <= rehashCount) {
                int index = hash & (tableLength - 1);
                if (index != last) {
                    // Different bucket index
                    last = index;
                    long offset = (((long) index << TSHIFT) + TBASE);
                    e = (V) UNSAFE.getObjectVolatile(table, offset);
                    while (e != null) {
                        if (e.hashCode == hash &&
                                stringValue1.equals(function1.apply(e)) &&
                                stringValue2.equals(function2.apply(e))) {
                            return e;
                        }
                        e = (V) UNSAFE.getObjectVolatile(e, nextOffset);
                    }
                    assert tableLength % 2 == 0;
                }
                ++retry;
                tableLength = tableLength >>> 1;
            }
        }
        return null;
    }

    /**
     * Decides whether candidate b2 should replace the current best b1; b1 is null on the first
     * call of a search.
     */
    public interface Callback<V> {
        boolean accept(V b1, V b2);
    }

    /**
     * Visits every element with this hash and keeps the last one compare accepted; returns null if
     * none was accepted. Example: a compare that returns true when b1 is null or b2 ranks above b1
     * yields the highest-ranked element.
     */
    public V getBest(final int hash, Callback<V> compare) {
        V best = null;
        V e;
        final long u = (((hash >>> segmentShift) & segmentMask) << SSHIFT) + SBASE;
        Segment<V> seg;
        V[] table;
        if ((seg = (Segment<V>) UNSAFE.getObjectVolatile(segments, u)) != null && (table = seg.table) != null) {
            int last = -1;
            int retry = 0;   // re-traversal flag
            int tableLength = table.length;
            int rehashCount = seg.rehashCount;
            while (retry <= rehashCount) {
                int index = hash & (tableLength - 1);
                if (index != last) {
                    // Different bucket index
                    last = index;
                    long offset = (((long) index << TSHIFT) + TBASE);
                    e = (V) UNSAFE.getObjectVolatile(table, offset);
                    while (e != null) {
                        if (e.hashCode == hash) {
                            assert best != e;
                            if (compare.accept(best, e)) {
                                best = e;
                            }
                        }
                        e = (V) UNSAFE.getObjectVolatile(e, nextOffset);
                    }
                    assert tableLength % 2 == 0;
                }
                ++retry;
                tableLength = tableLength >>> 1;
            }
        }
        return best;
    }

    /**
     * True if any probed element has exactly this hash; equality is not checked, so a colliding
     * element also counts.
     */
    public boolean containsHashCode(final int hash) {
        V e;
        final long u = (((hash >>> segmentShift) & segmentMask) << SSHIFT) + SBASE;
        Segment<V> seg;
        V[] table;
        if ((seg = (Segment<V>) UNSAFE.getObjectVolatile(segments, u)) != null && (table = seg.table) != null) {
            int last = -1;
            int retry = 0;   // re-traversal flag
            int tableLength = table.length;
            int rehashCount = seg.rehashCount;
            while (retry <= rehashCount) {
                int index = hash & (tableLength - 1);
                if (index != last) {
                    // Different bucket index
                    last = index;
                    long offset = (((long) index << TSHIFT) + TBASE);
                    e = (V) UNSAFE.getObjectVolatile(table, offset);
                    while (e != null) {
                        if (e.hashCode == hash) {
                            return true;
                        }
                        e = (V) UNSAFE.getObjectVolatile(e, nextOffset);
                    }
                    assert tableLength % 2 == 0;
                }
                ++retry;
                tableLength = tableLength >>> 1;
            }
        }
        return false;
    }

    /**
     * @return the item if it is the only one matching with the criteria, null either if no items or if more then one match.
     */
    public V getUnique(final int hash, Predicate<V, Error> predicate) {
        V e;
        V unique = null;
        final long u = (((hash >>> segmentShift) & segmentMask) << SSHIFT) + SBASE;
        Segment<V> seg;
        V[] table;
        if ((seg = (Segment<V>) UNSAFE.getObjectVolatile(segments, u)) != null && (table = seg.table) != null) {
            int last = -1;
            int retry = 0;   // re-traversal flag
            int tableLength = table.length;
            int rehashCount = seg.rehashCount;
            while (retry <= rehashCount) {
                int index = hash & (tableLength - 1);
                if (index != last) {
                    // Different bucket index
                    last = index;
                    long offset = (((long) index << TSHIFT) + TBASE);
                    e = (V) UNSAFE.getObjectVolatile(table, offset);
                    while (e != null) {
                        if (e.hashCode == hash && predicate.test(e)) {
                            assert unique != e;
                            // A second match ends the search at once with null, without visiting
                            // the rest.
                            if (unique != null) {
                                return null;
                            }
                            unique = e;
                        }
                        e = (V) UNSAFE.getObjectVolatile(e, nextOffset);
                    }
                    assert tableLength % 2 == 0;
                }
                ++retry;
                tableLength = tableLength >>> 1;
            }
        }
        return unique;
    }

    /**
     * Looks up by id; this only finds elements stored with hashCode equal to Entry.hash of their
     * id, and every element met with that hash must implement Identifiable or the cast fails.
     */
    public V get(String id) {
        V e;
        int hash = Entry.hash(id);
        final long u = (((hash >>> segmentShift) & segmentMask) << SSHIFT) + SBASE;
        Segment<V> seg;
        V[] table;
        if ((seg = (Segment<V>) UNSAFE.getObjectVolatile(segments, u)) != null && (table = seg.table) != null) {
            int last = -1;
            int retry = 0;   // re-traversal flag
            int tableLength = table.length;
            int rehashCount = seg.rehashCount;
            while (retry <= rehashCount) {
                int index = hash & (tableLength - 1);
                if (index != last) {
                    // Different bucket index
                    last = index;
                    long offset = (((long) index << TSHIFT) + TBASE);
                    e = (V) UNSAFE.getObjectVolatile(table, offset);
                    while (e != null) {
                        if (e.hashCode == hash && TextUtils.equals(((Identifiable) e).getId(), id)) {
                            return e;
                        }
                        e = (V) UNSAFE.getObjectVolatile(e, nextOffset);
                    }
                    assert tableLength % 2 == 0;
                }
                ++retry;
                tableLength = tableLength >>> 1;
            }
        }
        return null;
    }

    /**
     * Same verdict as calling get().
     */
    public boolean contains(String id) {
        return get(id) != null;
    }

    /**
     * Same verdict as calling contains(Object o).
     * <p>
     * Searches for an item in this set which is equal to the given item.
     *
     * @return true if an equal item is found.
     */
    public boolean contains(V o) {
        return getEqualValue(o) != null;
    }

    /**
     * o is cast to the element type, so an argument that is not an Entry makes the cast fail.
     */
    @Override
    public boolean contains(Object o) {
        //noinspection SuspiciousMethodCalls
        return getEqualValue((V) o) != null;
    }

    /**
     * If the given value is previous added the value is ignored
     * If another equal value was already added the given value is ignored and the old one returned
     * Else it is added to the set
     *
     * @param value is added to the collection
     * @return true if collection is modified
     */
    @Override
    public boolean add(V value) {
        // True only when intern stored this very object; when an equal element is already stored,
        // the set is unchanged and the result is false.
        return intern(value) == value;
    }

    /**
     * If the given value is previous added the value is ignored
     * If another equal value was already added a duplicate exception is thrown
     *
     * @param value is added to the collection
     * @throws DuplicateException
     */
    public void extend(V value) throws DuplicateException {
        // Like add, but an equal stored element raises DuplicateException carrying the existing
        // and the new element, plus the id when value is Identifiable.
        Entry existing = intern(value);
        if (value != existing) {
            if (value instanceof Identifiable)
                throw new DuplicateException(((Identifiable) value).getId(), existing, value);
            else
                throw new DuplicateException(null, existing, value);
        }
    }

    /**
     * @return value is the given value was added, else the equal value previous stored.
     */
    public V intern(V value) {
        // A null value changes nothing and yields null.
        if (value == null)
            return null;
        // NULL_ENTRY in next marks an element that is in no set; anything else means it is already
        // linked into a chain, which linking it again would break.
        if (value.next != Entry.NULL_ENTRY)
            throw new IllegalArgumentException("Because the value is also the entry the value can only be added to one EntrySet");
        // Cleared before insertion; putIfAbsent then points next at the bucket's old head.
        value.next = null;

        int hash = value.hashCode;
        int j = (hash >>> segmentShift) & segmentMask;
        Segment<V> seg;
        // A plain read serves as a fast check; on null, ensureSegment rereads with volatile
        // semantics and creates the segment if needed.
        if ((seg = (Segment<V>) UNSAFE.getObject(segments, (j << SSHIFT) + SBASE)) == null) {
            seg = ensureSegment(j);
        }
        //noinspection unchecked
        V old = seg.putIfAbsent(hash, value);
        if (old != null) {
            // The value was not inserted, so it is marked free again and can be added to a set
            // later.
            value.next = Entry.NULL_ENTRY;
            return old;
        } else {
            return value;
        }
    }

    /**
     * First searches then removes the equal values from the collection.
     *
     * @return true if removed
     */
    @Override
    public boolean remove(Object object) {

        //noinspection unchecked
        return removeValue((V) object) != null;
    }

    /**
     * @return true if removed
     */
    public boolean remove(V value) {
        return removeValue(value) != null;
    }

    /**
     * Removes the stored element equal to value and returns it, or null. A missing segment means
     * nothing with that hash was ever stored there. The removed element gets the free marker, so
     * it can be interned again and an iterator about to return it ends that chain there.
     */
    public V removeValue(V value) {
        int hash = value.hashCode;
        Segment<V> seg = segmentForHash(hash);
        if (seg == null) {
            return null;
        }
        V removed = seg.remove(hash, value);
        if (removed == null)
            return null;
        setNext(removed, Entry.NULL_ENTRY);
        return removed;
    }

    /**
     * Removes all of the items from this set, leaving it empty.
     */
    @Override
    public void clear() {
        // Each element is marked free first; next() has already read an element's link before
        // handing it out, so marking does not disturb the walk. The segments are then emptied
        // under their locks.
        for (V e : this) {
            setNext(e, Entry.NULL_ENTRY);
        }

        Segment[] segments = this.segments;
        for (int j = 0; j < segments.length; ++j) {
            Segment<V> segment = segmentAt(segments, j);
            if (segment != null)
                segment.clear();
        }
    }

    /**
     * Walks segments from last to first, each table from its last slot down, and follows every
     * chain, keeping one element read ahead.
     */
    class HashIterator implements Iterator<V> {

        int nextSegmentIndex;
        /**
         * Next slot of currentTable to read; -1 means move on to another segment.
         */
        int nextTableIndex;
        V[] currentTable;
        /**
         * Element the next call to next() returns; null once everything has been visited.
         */
        V nextEntry;
        /**
         * Element for remove(); null before the first next() and after each remove.
         */
        V lastReturned;

        HashIterator() {
            nextSegmentIndex = segments.length - 1;
            nextTableIndex = -1;
            // Loads the first element so hasNext is right before any call to next().
            advance();
        }

        /**
         * Sets nextEntry to the next non-empty slot head, moving to earlier segments as tables run
         * out and leaving it null after segment 0. Segments not yet created, or without a table,
         * are skipped.
         */
        final void advance() {
            for (; ; ) {
                if (nextTableIndex >= 0) {
                    if ((nextEntry = entryAt(currentTable,
                            nextTableIndex--)) != null) {
                        break;
                    }
                } else if (nextSegmentIndex >= 0) {
                    Segment<V> seg = segmentAt(segments,
                            nextSegmentIndex--);
                    if (seg != null && (currentTable = seg.table) != null) {
                        nextTableIndex = currentTable.length - 1;
                    }
                } else {
                    break;
                }
            }
        }

        @Override
        public final boolean hasNext() {
            return nextEntry != null;
        }

        @Override
        public V next() {
            V e = nextEntry;
            if (e == null) {
                throw new NoSuchElementException();
            }
            lastReturned = e; // cannot assign until after null check
            // nextEntry is read before e is returned, so a caller that changes e.next does not
            // affect this iterator.
            // A removed or cleared element has the free marker as next, which ends the chain too.
            if ((nextEntry = (V) UNSAFE.getObjectVolatile(e, nextOffset)) == null || nextEntry == Entry.NULL_ENTRY) {
                nextEntry = null;
                advance();
            }
            return e;
        }

        @Override
        public final void remove() {
            if (lastReturned == null) {
                throw new IllegalStateException();
            }
            // Removes through the set, so the element is unlinked under its segment lock and
            // marked free.
            ConcurrentEntrySet.this.remove(lastReturned);
            lastReturned = null;
        }
    }
    // Unsafe mechanics

    private static final sun.misc.Unsafe UNSAFE = ExceptionUtils.uncheck(() -> (sun.misc.Unsafe) ReflectionUtils.getStatic(Unsafe.class.getDeclaredField("theUnsafe")));
    /**
     * Base offset of Segment[], used for raw access in segmentAt, ensureSegment and the lookups.
     */
    private static final long SBASE;
    /**
     * Shift that turns a segment index into a byte offset.
     */
    private static final int SSHIFT;
    /**
     * Base offset of Entry[], used to address table slots.
     */
    private static final long TBASE;
    /**
     * Shift that turns a table index into a byte offset.
     */
    private static final int TSHIFT;

    static {
        int ss, ts;
        try {
            // Offsets are taken once from Entry[] and Segment[] and used for every table and
            // segment array.
            Class tc = Entry[].class;
            Class sc = Segment[].class;
            TBASE = UNSAFE.arrayBaseOffset(tc);
            SBASE = UNSAFE.arrayBaseOffset(sc);
            ts = UNSAFE.arrayIndexScale(tc);
            ss = UNSAFE.arrayIndexScale(sc);
            Class<Entry> entryClass = Entry.class;
            nextOffset = UNSAFE.objectFieldOffset
                    (entryClass.getDeclaredField("next"));
        } catch (Exception e) {
            // Any reflection failure stops class initialization with an Error.
            throw new Error(e);
        }
        // Addressing by shift needs a power-of-two element size.
        if ((ss & (ss - 1)) != 0 || (ts & (ts - 1)) != 0)
            throw new Error("data type scale not a power of two");
        // Base-2 log of the scale: a scale of 4 has 29 leading zeros, giving a shift of 2.
        SSHIFT = 31 - Integer.numberOfLeadingZeros(ss);
        TSHIFT = 31 - Integer.numberOfLeadingZeros(ts);
    }

    /**
     * Shallow footprint of the set object, its segment array, and each created segment with its
     * table array; the elements themselves are not counted.
     */
    public long getShallowMemUsage() {
        long shallowMemUsage = clasz.getShallowMemorySize();
        Segment[] segments = this.segments;
        shallowMemUsage += MemorySizeUtils.getShallowSizeOf(segments);
        for (Segment segment : segments) {
            if (segment != null) {
                shallowMemUsage += Segment.clasz.getShallowMemorySize() + MemorySizeUtils.getShallowSizeOf(segment.table);
            }
        }
        return shallowMemUsage;
    }

    /**
     * Longest chain in any slot of any created segment, read without locking, as a measure of how
     * well hashes spread.
     */
    public int getMaxElementsPerBucket() {
        int maxBucketSize = 0;
        for (Segment segment : segments) {
            if (segment != null) {
                for (Entry entry : segment.table) {
                    maxBucketSize = Math.max(maxBucketSize, count(entry));
                }
            }
        }
        return maxBucketSize;
    }

    /**
     * Chain length from entry to the end of its chain; 0 for an empty slot.
     */
    private static int count(Entry entry) {
        if (entry == null) {
            return 0;
        }
        int count = 1;
        while ((entry = entry.next) != null) {
            count++;
        }
        return count;
    }

}
