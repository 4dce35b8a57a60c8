/*
 * Immutable key wrapping one long, used by IdentityCache as its map key. Equality compares the
 * long, and the hash folds its two halves together like Long.hashCode. next hands out process-wide
 * sequential identities.
 */
package nl.ixvodex.util;

import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.concurrent.Immutable;

@Immutable
public final class IdentityKey implements Key, FastEquals<IdentityKey> {

    public static final Clasz<IdentityKey> clasz = Clasz.get(IdentityKey.class);

    private static final AtomicLong ATOMIC_LONG = new AtomicLong(0);

    /**
     * Atomic, so concurrent callers each get a distinct value, counting from 0, 1 and so on.
     */
    public static long next() {
        return ATOMIC_LONG.getAndIncrement();
    }

    private final long key;

    public IdentityKey(long key) {
        this.key = key;
    }

    public static IdentityKey from(IdentityKeyProvider provider) {
        return new IdentityKey(provider.getIdentityKey());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IdentityKey && fastEquals((IdentityKey) o);
    }

    @Override
    public boolean fastEquals(IdentityKey otherKey) {
        return key == otherKey.key;
    }

    @Override
    public int hashCode() {
        return (int) (key ^ (key >>> 32));
    }

    @Override
    public long getMemorySize() {
        return clasz.getShallowMemorySize();
    }

    @Override
    public String toString() {
        return Long.toHexString(key);
    }
}
