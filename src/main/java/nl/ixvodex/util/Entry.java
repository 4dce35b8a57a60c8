package nl.ixvodex.util;

import java.lang.reflect.Modifier;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Parent class for all stored entries in hash sets and maps. Contains a hash code and a next
 * pointer for linked lists.
 */
public abstract class Entry<T extends Entry> implements FastEquals<T> {
    @SuppressWarnings("WeakerAccess")
    public static final Clasz<Entry<?>> clasz = Clasz.get(Entry.class);
    /**
     * Sentinel that ends every chain, so next is never null.
     */
    @SuppressWarnings("unchecked")
    static final Entry<?> NULL_ENTRY = new Entry(0) {
        @Override public String toString() { return "NULL"; }
    };

    protected final int hashCode;

    /**
     * Creates a new entry with given precalculated hash.
     *
     * @param hashCode the precalculated hash
     */
    public Entry(final int hashCode) {
        this.hashCode = hashCode;
    }

    Entry next = NULL_ENTRY;

    /**
     * Returns a normalized hash that spreads the impact of high bits downwards,
     * for collections that only use the low bits of the hash.
     */
    public static int hash(final int h) {
        int hash = h;
        // Shifts and adds let the high bits of h affect the low bits used for bucket selection.
        hash += (hash << 15) ^ 0xffffcd7d;
        hash ^= hash >>> 10;
        hash += hash << 3;
        hash ^= hash >>> 6;
        hash += (hash << 2) + (hash << 14);
        return hash ^ (hash >>> 16);
    }

    public static int hash(final String s) {
        return hash(TextUtils.hash(s));
    }

    public static int hash(final String s1, final String s2) {
        // Combines two strings' hashes; swapping the arguments gives a different result.
        return hash(31 * TextUtils.hash(s1) + TextUtils.hash(s2));
    }

    public static int hash(final Object a, final Object b) {
        return hash(31 * Objects.hashCode(a) + Objects.hashCode(b));
    }

    /**
     * Compares entry with other entry using {@link #fastEquals}.
     *
     * @param object the other entry
     */
    @Override
    @SuppressWarnings("unchecked")
    public final boolean equals(final Object object) {
        if (this == object) return true;
        if (object == null) return false;
        final Class<?> myClass = getClass();
        if (!(object instanceof Entry)) return false;
        final Entry<?> entry = (Entry<?>)object;
        // The stored hash rejects most mismatches cheaply before fastEquals.
        if (hashCode != entry.hashCode()) return false;
        // When this class is not final, an instance of a different class still reaches fastEquals.
        if (object.getClass() != myClass && Modifier.isFinal(myClass.getModifiers()))
            return false;   // a final class never equals an instance of another class
        return fastEquals((T)entry);
    }

    @Override
    public boolean fastEquals(final @Nullable T other) {
        // Default is identity only; subclasses override it to compare content.
        return other == this;
    }

    /**
     * Returns precalculated hash of entry.
     */
    @Override
    public final int hashCode() {
        return hashCode;
    }
}
