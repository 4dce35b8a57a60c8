/*
 * Immutable three-part key that computes its hash once at construction, uses that hash to reject
 * unequal keys cheaply, and reports an estimate of its memory including the keys.
 */
package nl.ixvodex.util;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/** Immutable key for 3 values with precalculated hashcode. */
@Immutable
public final class TripleKey<K0, K1, K2>
        implements MemorySizeProvider, FastEquals<TripleKey<K0, K1, K2>> {
    public static final Clasz<TripleKey<?, ?, ?>> clasz = Clasz.get(TripleKey.class);

    private final K0 key0;
    private final K1 key1;
    private final K2 key2;
    private final int hashCode;

    public TripleKey(K0 key0, K1 key1, K2 key2) {
        this.key0 = key0;
        this.key1 = key1;
        this.key2 = key2;
        // Null keys are skipped rather than contributing 0, so for example (a, null, b) and (a, b,
        // null) get the same hash; equality still tells them apart.
        int hashCode = key0 == null ? 0 : key0.hashCode();
        if (key1 != null) hashCode = 31 * hashCode + key1.hashCode();
        if (key2 != null) hashCode = 31 * hashCode + key2.hashCode();
        this.hashCode = hashCode;
    }

    public K0 getKey0() {return key0;}
    public K1 getKey1() {return key1;}
    public K2 getKey2() {return key2;}

    @Override
    public boolean fastEquals(@Nullable TripleKey<K0, K1, K2> otherKey) {
        if (this == otherKey)
            return true;
        if (otherKey == null)
            return false;
        // Differing cached hashes prove inequality without calling equals on any key.
        if (this.hashCode != otherKey.hashCode)
            return false;
        if (!ObjectUtils.equals(this.key0, otherKey.key0))
            return false;
        if (!ObjectUtils.equals(this.key1, otherKey.key1))
            return false;
        return ObjectUtils.equals(this.key2, otherKey.key2);
    }
    @Override public boolean equals(@Nullable Object other) {
        // Accepts any TripleKey whatever its type arguments, through an unchecked cast.
        return other instanceof TripleKey && fastEquals(ObjectUtils.<TripleKey>unsafe(other));
    }
    @Override public int hashCode() {return hashCode;}
    @SuppressWarnings("StringConcatenationMissingWhitespace")
    @Override public String toString() {return key0 + ":" + key1 + ":" + key2;}

    // Keys that are the same reference are counted only once
    @Override
    public long getMemorySize() {
        // Example: new TripleKey(s, s, t) adds the shallow size plus sizeOf(s) once and sizeOf(t)
        // once; the checks compare references, not equals.
        long result = clasz.getShallowMemorySize() + MemorySizeUtils.sizeOf(key0);
        if (this.key1 != this.key0) result += MemorySizeUtils.sizeOf(key1);
        if (this.key2 != this.key0 && this.key2 != this.key1) result += MemorySizeUtils.sizeOf(key2);
        return result;
    }
}
