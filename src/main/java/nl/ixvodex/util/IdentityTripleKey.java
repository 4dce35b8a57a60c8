/*
 * Immutable map key of three longs, equal only when all three match, with each long folded to 32
 * bits and combined as 31 * (31 * h0 + h1) + h2.
 */
package nl.ixvodex.util;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

@Immutable
public final class IdentityTripleKey implements Key, FastEquals<IdentityTripleKey> {

    public static final Clasz<IdentityTripleKey> clasz = Clasz.get(IdentityTripleKey.class);

    private final long key0;
    private final long key1;
    private final long key3;

    public IdentityTripleKey(long key0, long key1, long key3) {
        this.key0 = key0;
        this.key1 = key1;
        this.key3 = key3;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        return o instanceof IdentityTripleKey && fastEquals((IdentityTripleKey) o);
    }

    @Override
    public boolean fastEquals(@Nullable IdentityTripleKey otherKey) {
        if (otherKey == null) return false;
        if (key0 != otherKey.key0) return false;
        if (key1 != otherKey.key1) return false;
        return key3 == otherKey.key3;
    }

    @Override
    public int hashCode() {
        // (1, 2, 3) gives 31 * (31 * 1 + 2) + 3 = 1026, while (3, 2, 1) gives 2946, so field order
        // matters.
        return 31 * (31 * ((int) (key0 ^ (key0 >>> 32))) + ((int) (key1 ^ (key1 >>> 32)))) + ((int) (key3 ^ (key3 >>> 32)));
    }

    @Override
    public long getMemorySize() {
        // Only the shallow size counts, as the longs are stored inline.
        return clasz.getShallowMemorySize();
    }
}
