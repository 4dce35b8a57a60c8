/*
 * Serves as an immutable four-part composite key whose hash code is computed once at construction,
 * so hashCode is a field read and equals can reject most mismatches by comparing two ints.
 * Equality is positional over the four parts, and getMemorySize counts a part shared by several
 * slots only once.
 */
package nl.ixvodex.util;

import javax.annotation.concurrent.Immutable;

@Immutable
public final class QuadKey<K0, K1, K2, K3> implements MemorySizeProvider {
    public static final Clasz<QuadKey> clasz = Clasz.get(QuadKey.class);

    private final K0 key0;
    private final K1 key1;
    private final K2 key2;
    private final K3 key3;
    /**
     * Cached hash of the four keys; it stays correct only while the keys' own hash codes do not
     * change after construction.
     */
    private final int hashCode;

    //********************************************************************************************************************
    // Constructors
    //********************************************************************************************************************

    public QuadKey(K0 key0, K1 key1, K2 key2, K3 key3) {
        this.key0 = key0;
        this.key1 = key1;
        this.key2 = key2;
        this.key3 = key3;
        // Same scheme as QuadBox: a null first key starts at 0 and later null keys are skipped, so
        // keys hashing to 1, null, 2, null give 1*31+2 = 33.
        int hashCode = key0 == null ? 0 : key0.hashCode();
        if (key1 != null) hashCode = 31 * hashCode + key1.hashCode();
        if (key2 != null) hashCode = 31 * hashCode + key2.hashCode();
        if (key3 != null) hashCode = 31 * hashCode + key3.hashCode();
        this.hashCode = hashCode;
    }

    //********************************************************************************************************************
    // Getters
    //********************************************************************************************************************

    public K0 getKey0() {
        return key0;
    }

    public K1 getKey1() {
        return key1;
    }

    public K2 getKey2() {
        return key2;
    }

    public K3 getKey3() {
        return key3;
    }

    //********************************************************************************************************************
    // Object
    //********************************************************************************************************************

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // hashCode() on this side is the cached field, so the early exit costs little here; the
        // class check still follows because an object of another type may share the hash.
        if (hashCode() != obj.hashCode()) return false;
        if (QuadKey.class != obj.getClass()) return false;
        return fastEquals((QuadKey)obj);
    }

    public boolean fastEquals(QuadKey key) {
        if (this == key) return true;
        if (key == null) return false;
        // Repeats the hash check because callers of fastEquals bypass equals; differing cached
        // hashes settle inequality without touching any key.
        if (hashCode != key.hashCode) return false;
        if (!ObjectUtils.equals(this.key0, key.key0)) return false;
        if (!ObjectUtils.equals(this.key1, key.key1)) return false;
        if (!ObjectUtils.equals(this.key2, key.key2)) return false;
        if (!ObjectUtils.equals(this.key3, key.key3)) return false;
        return true;
    }

    @Override
    public String toString() {
        return key0 + ":" + key1 + ":" + key2 + ":" + key3;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    //********************************************************************************************************************
    // MemorySizeProvider
    //********************************************************************************************************************

    @Override
    public long getMemorySize() {
        // Adds the shallow object size, then each key whose reference differs from every earlier
        // key, so a key stored in two slots is counted once.
        long totalSize = clasz.getShallowMemorySize();
        totalSize += MemorySizeUtils.sizeOf(key0);
        if (key1 != key0) totalSize += MemorySizeUtils.sizeOf(key1);
        if (key2 != key0 && key2 != key1) totalSize += MemorySizeUtils.sizeOf(key2);
        if (key3 != key0 && key3 != key1 && key3 != key2) totalSize += MemorySizeUtils.sizeOf(key3);
        return totalSize;
    }

    //********************************************************************************************************************
}
