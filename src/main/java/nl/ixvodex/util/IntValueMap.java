/*
 * Maps keys to primitive int values with separate chaining: indexFor spreads the key's hashCode
 * and masks it with the power-of-two table length to pick a bucket, getEntry walks that chain with
 * equals, and addEntry prepends a new entry. Every write calls getEntry first, so a key is stored
 * at most once; put and putIfAbsent differ only in whether a found entry is overwritten. When size
 * has reached threshold before an insert, resize doubles the table and relinks the existing Entry
 * objects. The iterators, entrySet and keySet read the live table and size fields, and removal
 * through them unlinks entries by identity.
 */
package nl.ixvodex.util;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Hash map from objects (by equals) to int. Absent keys are reported through a noValue argument
 * chosen by the caller. Null keys are not allowed.
 */
@NotThreadSafe
public final class IntValueMap<K> {
    private static final Clasz<IntValueMap> clasz = Clasz.get(IntValueMap.class);
    /**
     * Used to charge each stored entry's shallow size in getShallowMemUsage.
     */
    private static final Clasz<Entry> ENTRY_CLASZ = Clasz.get(Entry.class);

    /**
     * Entry of the map; the value may be changed in place.
     */
    public static final class Entry<K> {
        public final K key;
        /**
         * Public and mutable so a caller holding the entry from getEntry can update the value
         * without a second lookup; resize relinks entries instead of copying them, so the
         * reference stays valid until removal.
         */
        public int value;
        /**
         * Next entry in the same bucket chain, or null at the end of the chain.
         */
        Entry<K> next;

        Entry(K key, int value, Entry<K> next) {
            this.key = key;
            this.value = value;
            this.next = next;
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }

    private static final int DEFAULT_CAPACITY = 16;
    private static final float DEFAULT_LOAD_FACTOR = 0.75f;

    /**
     * Buckets; a bucket is a chain of entries linked by next. The length is a power of two.
     */
    Entry<K>[] table;
    private int size = 0;
    private int threshold;
    private final float loadFactor;

    public IntValueMap() {
        this(DEFAULT_CAPACITY, DEFAULT_LOAD_FACTOR);
    }

    public IntValueMap(int initialCapacity) {
        this(initialCapacity, DEFAULT_LOAD_FACTOR);
    }

    private IntValueMap(int initialCapacity, float loadFactor) {
        if (initialCapacity < 0) throw new IllegalArgumentException("initialCapacity < 0: " + initialCapacity);
        // Written as !(loadFactor > 0) so that NaN is rejected as well.
        if (!(loadFactor > 0)) throw new IllegalArgumentException("loadFactor <= 0: " + loadFactor);
        // Rounds the capacity up to a power of two so indexFor can mask instead of taking a
        // remainder; for example 20 becomes 32 and 0 becomes 1. With the default load factor, 32
        // gives a threshold of 24.
        int capacity = 1;
        while (capacity < initialCapacity) capacity <<= 1;
        this.loadFactor = loadFactor;
        this.table = newTable(capacity);
        this.threshold = (int) Math.min(capacity * loadFactor, Integer.MAX_VALUE);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <K> Entry<K>[] newTable(int capacity) {
        return (Entry<K>[]) new Entry[capacity];
    }

    private static int spread(int h) {
        // Mixes the high bits into the low bits that select the bucket.
        h *= 0x9E3779B9;
        return h ^ (h >>> 16);
    }

    private int indexFor(K key) {
        // The mask keeps the low bits of the spread hash, for example 37 with a table of length 16
        // gives bucket 5; a null key fails when hashCode is called.
        return spread(key.hashCode()) & (table.length - 1);
    }

    @Nullable
    public Entry<K> getEntry(K key) {
        for (Entry<K> e = table[indexFor(key)]; e != null; e = e.next) {
            // Compares with equals, so a stored key's equals and hashCode must not change while it
            // is in the map.
            if (e.key.equals(key)) return e;
        }
        return null;
    }

    private Entry<K> addEntry(K key, int value) {
        // Precondition: the key is absent, as no duplicate check is made here. The check runs
        // before inserting, so with capacity 16 and load factor 0.75 the 13th entry triggers a
        // resize to 32.
        if (size >= threshold) resize();
        int index = indexFor(key);
        // New entries are prepended, so the most recent insert in a bucket is found first.
        Entry<K> entry = new Entry<>(key, value, table[index]);
        table[index] = entry;
        size++;
        return entry;
    }

    private void resize() {
        Entry<K>[] oldTable = table;
        // At 1 << 30 buckets the table stops growing; setting threshold to MAX_VALUE keeps later
        // inserts from calling resize again, and chains just get longer.
        if (oldTable.length == 1 << 30) {
            threshold = Integer.MAX_VALUE;
            return;
        }
        table = newTable(oldTable.length * 2);
        threshold = (int) Math.min(table.length * loadFactor, Integer.MAX_VALUE);
        // Bucket indexes are recomputed for the new length; entries are relinked rather than
        // copied, and a chain's order may reverse.
        for (Entry<K> e : oldTable) {
            while (e != null) {
                Entry<K> next = e.next;
                int index = indexFor(e.key);
                e.next = table[index];
                table[index] = e;
                e = next;
            }
        }
    }

    private boolean removeEntry(Entry<K> entry) {
        // Finds the bucket from the key's current hash and matches the entry by identity,
        // returning false when it is no longer linked.
        int index = indexFor(entry.key);
        Entry<K> previous = null;
        for (Entry<K> e = table[index]; e != null; previous = e, e = e.next) {
            if (e != entry) continue;
            if (previous == null) table[index] = e.next;
            else previous.next = e.next;
            size--;
            return true;
        }
        return false;
    }

    /**
     * The value for the key, noValue when absent.
     */
    public int get(K key, int noValue) {
        Entry<K> e = getEntry(key);
        return e == null ? noValue : e.value;
    }

    /**
     * Returns the previous value, noValue when the key was absent.
     */
    public int put(K key, int value, int noValue) {
        Entry<K> e = getEntry(key);
        if (e == null) {
            addEntry(key, value);
            // If noValue equals a value that is actually stored, the caller cannot tell an absent
            // key from that stored value.
            return noValue;
        }
        int previous = e.value;
        e.value = value;
        return previous;
    }

    /**
     * Adds the value when the key is absent. Returns the value already present, noValue when
     * the value was added.
     */
    public int putIfAbsent(K key, int value, int noValue) {
        Entry<K> e = getEntry(key);
        if (e != null) return e.value;
        addEntry(key, value);
        return noValue;
    }

    public int size() {
        return size;
    }

    public void clear() {
        if (size == 0) return;
        // Empties the buckets but keeps the table length and threshold, so refilling does not
        // resize until size again reaches the threshold.
        Arrays.fill(table, null);
        size = 0;
    }

    /**
     * Memory of the map, its table and its entries, not of the keys.
     */
    public long getShallowMemUsage() {
        return clasz.getShallowMemorySize() + MemorySizeUtils.getShallowSizeOf(table)
                + size * ENTRY_CLASZ.getShallowMemorySize();
    }

    private <T> Iterator<T> iterator(Function<Entry<K>, T> function) {
        return new Iterator<T>() {
            // index is the next bucket to scan; next is found one step ahead, already at
            // construction, so hasNext only tests it for null.
            private int index = 0;
            private Entry<K> next = advance(null);
            private Entry<K> last = null;

            private Entry<K> advance(Entry<K> e) {
                // Follows the current chain first, then scans forward for the next nonempty
                // bucket; returns null once every bucket has been passed.
                if (e != null && e.next != null) return e.next;
                Entry<K>[] t = table;
                while (index < t.length) {
                    Entry<K> candidate = t[index++];
                    if (candidate != null) return candidate;
                }
                return null;
            }

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public T next() {
                if (next == null) throw new NoSuchElementException();
                last = next;
                next = advance(next);
                return function.apply(last);
            }

            @Override
            public void remove() {
                if (last == null) throw new IllegalStateException();
                // Unlinking last does not disturb iteration, because next was taken beforehand and
                // removeEntry leaves last.next unchanged; last is cleared so a second remove
                // without next throws.
                removeEntry(last);
                last = null;
            }
        };
    }

    /**
     * View of the entries; removing through its iterator removes from the map.
     */
    public Set<Entry<K>> entrySet() {
        // A new view on each call; its size reads the map's live count.
        return new AbstractSet<>() {
            @Override
            public Iterator<Entry<K>> iterator() {
                return IntValueMap.this.iterator(e -> e);
            }

            @Override
            public int size() {
                return size;
            }
        };
    }

    public Set<K> keySet() {
        return new AbstractSet<>() {
            @Override
            public Iterator<K> iterator() {
                // Shares the entry iterator, so removing a key through keySet also removes it from
                // the map.
                return IntValueMap.this.iterator(e -> e.key);
            }

            @Override
            public int size() {
                return size;
            }
        };
    }

    @Override
    public String toString() {
        return "size=" + size;
    }
}
