/*
 * Immutable map key of two longs, compared field by field. Each long is folded to a 32-bit hash,
 * and the two are combined as 31 * h0 + h1, so order matters: (1, 2) hashes to 33 and (2, 1) to
 * 63.
 */
package nl.ixvodex.util;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

@Immutable
public final class IdentityCompoundKey implements Key, FastEquals<IdentityCompoundKey> {

    public static final Clasz<IdentityCompoundKey> clasz = Clasz.get(IdentityCompoundKey.class);

    private final long key0;
    private final long key1;

    public IdentityCompoundKey(long key0, long key1) {
        this.key0 = key0;
        this.key1 = key1;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        return o instanceof IdentityCompoundKey && fastEquals((IdentityCompoundKey) o);
    }

    @Override
    public boolean fastEquals(@Nullable IdentityCompoundKey otherKey) {
        if (this == otherKey) return true;
        if (otherKey == null) return false;
        if (key0 != otherKey.key0) return false;
        return key1 == otherKey.key1;
    }

    @Override
    public int hashCode() {
        return 31 * ((int) (key0 ^ (key0 >>> 32))) + ((int) (key1 ^ (key1 >>> 32)));
    }

    /**
     * Reports only the shallow size, as both longs are stored inline.
     */
    @Override
    public long getMemorySize() {
        return clasz.getShallowMemorySize();
    }
}
