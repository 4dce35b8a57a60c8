/*
 * Immutable two-part key whose hash is computed once in the constructor. fastEquals checks
 * identity, then the cached hash, then each component, so most mismatches end at one int compare.
 * equals delegates to fastEquals for any CompoundKey argument.
 */
package nl.ixvodex.util;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

@Immutable
public final class CompoundKey<K0, K1> implements FastEquals<CompoundKey<K0, K1>>, MemorySizeProvider {
    public static final Clasz<CompoundKey<?, ?>> clasz = Clasz.get(CompoundKey.class);

    private final K0 key0;
    private final K1 key1;
    private final int hashCode;

    public CompoundKey(K0 key0, K1 key1) {
        this.key0 = key0;
        this.key1 = key1;
        // Example: keys (a, b) hash to 31 * hash(a) + hash(b), so (b, a) usually hashes
        // differently. With one key null, the hash is the other key's hash.
        if (key0 != null && key1 != null) {
            // simple hash code that preserves order
            this.hashCode = 31 * key0.hashCode() + key1.hashCode();
        } else if (key0 != null) {
            this.hashCode = key0.hashCode();
        } else {
            this.hashCode = key1.hashCode();
        }
    }

    public K0 getKey0() {
        return key0;
    }

    public K1 getKey1() {
        return key1;
    }

    @Override
    public boolean fastEquals(@Nullable CompoundKey<K0, K1> key) {
        if (this == key) {
            return true;
        }
        if (key == null) {
            return false;
        }
        if (this.hashCode != key.hashCode) {
            return false;
        }
        if (!ObjectUtils.equals(this.key0, key.key0)) {
            return false;
        }
        if (!ObjectUtils.equals(this.key1, key.key1)) {
            return false;
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(@Nullable Object o) {
        return o instanceof CompoundKey && fastEquals((CompoundKey<K0, K1>) o);
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public String toString() {
        return key0 + ":" + key1;
    }

    @Override
    public long getMemorySize() {
        if (MemorySizeUtils.isAlreadyCounted(this)) {
            return 0;
        }
        long size = clasz.getShallowMemorySize() + MemorySizeUtils.sizeOf(key0);
        // A component shared by reference is counted only once, and a key already counted adds
        // nothing.
        if (key1 != key0) {
            size += MemorySizeUtils.sizeOf(key1);
        }
        return size;
    }
}
