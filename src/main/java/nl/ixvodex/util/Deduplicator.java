/*
 * Keeps one shared instance per distinct value. The first object or array passed in for a key is
 * stored in a single map and handed back for every later equal key, so duplicates can be dropped.
 * The map holds strong references, so every interned value lives as long as this Deduplicator.
 */
package nl.ixvodex.util;

import java.util.HashMap;
import java.util.Map;

/** Removes duplicates in memory. */
public final class Deduplicator {
    /**
     * Raw map shared by every intern method: objects map to themselves, and arrays are keyed by
     * the list view from Clasz.listUnsafe.
     */
    private final Map map = new HashMap();

    @SuppressWarnings("unchecked")
    public <T> T intern(final T o) {
        if (o == null) return null;
        // putIfAbsent returns null when o is new, so o itself becomes the canonical instance.
        Object previous = map.putIfAbsent(o, o);
        return previous != null ? (T) previous : o;
    }

    @SuppressWarnings("unchecked")
    public <T> T[] internArray(final T[] a, final Clasz<T> clasz) {
        if (a == null) return null;
        // Ignore empty arrays
        if (a == clasz.emptyArray()) return a;
        // Arrays match through this list key, and the stored array is shared with later callers.
        Object key = clasz.listUnsafe(a);
        Object previous = map.putIfAbsent(key, a);
        return previous != null ? (T[]) previous : a;
    }

    public double[] internArray(final double[] a) {
        if (a == null) return null;
        // Ignore empty arrays
        if (a == Clasz.doubles.emptyArray()) return a;
        DoubleUnmodifiableList key = Clasz.doubles.listUnsafe(a);
        Object previous = map.putIfAbsent(key, a);
        return previous != null ? (double[]) previous : a;
    }

    public int[] internArray(int[] value) {
        if (value == null) return null;
        if (value == Clasz.ints.emptyArray()) return value;
        IntUnmodifiableList key = Clasz.ints.listUnsafe(value);
        Object previous = map.putIfAbsent(key, value);
        return (int[]) ((previous != null) ? previous : value);
    }

    public long[] internArray(final long[] value) {
        if (value == null) return null;
        if (value == Clasz.longs.emptyArray()) return value;
        LongUnmodifiableList key = Clasz.longs.listUnsafe(value);
        Object previous = map.putIfAbsent(key, value);
        return (long[]) ((previous != null) ? previous : value);
    }

    public short[] internArray(final short[] value) {
        if (value == null) return null;
        if (value == Clasz.shorts.emptyArray()) return value;
        ShortUnmodifiableList key = Clasz.shorts.listUnsafe(value);
        Object previous = map.putIfAbsent(key, value);
        return (short[]) ((previous != null) ? previous : value);
    }

}
