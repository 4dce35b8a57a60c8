/*
 * Holds four values of independent generic types as one immutable object, with positional
 * equality, a colon-joined string form and a memory size estimate. Unlike QuadKey, it computes its
 * hash code again on every call, and equals hashes both objects before it compares any field.
 */
package nl.ixvodex.util;

import javax.annotation.concurrent.Immutable;

@Immutable
public final class QuadBox<K0, K1, K2, K3> implements MemorySizeProvider {
    public static final Clasz<QuadBox> clasz = Clasz.get(QuadBox.class);

    private final K0 value0;
    private final K1 value1;
    private final K2 value2;
    private final K3 value3;

    //********************************************************************************************************************
    // Constructors
    //********************************************************************************************************************

    public QuadBox(K0 value0, K1 value1, K2 value2, K3 value3) {
        this.value0 = value0;
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
    }

    //********************************************************************************************************************
    // Getters
    //********************************************************************************************************************

    public K0 getValue0() {
        return value0;
    }

    public K1 getValue1() {
        return value1;
    }

    public K2 getValue2() {
        return value2;
    }

    public K3 getValue3() {
        return value3;
    }

    //********************************************************************************************************************
    // Object
    //********************************************************************************************************************

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Comparing hash codes first rejects most unequal objects before the class check and the
        // four field comparisons, but it costs hashing all four values of both objects.
        if (hashCode() != obj.hashCode()) return false;
        if (QuadBox.class != obj.getClass()) return false;
        return fastEquals((QuadBox)obj);
    }

    /**
     * Compares the four values position by position with ObjectUtils.equals and does no hash check
     * of its own, so direct callers skip that early exit.
     */
    public boolean fastEquals(QuadBox key) {
        if (this == key) return true;
        if (key == null) return false;
        if (!ObjectUtils.equals(value0, key.value0)) return false;
        if (!ObjectUtils.equals(value1, key.value1)) return false;
        if (!ObjectUtils.equals(value2, key.value2)) return false;
        if (!ObjectUtils.equals(value3, key.value3)) return false;
        return true;
    }

    @Override
    public String toString() {
        return value0 + ":" + value1 + ":" + value2 + ":" + value3;
    }

    @Override
    public int hashCode() {
        // A null value after the first is skipped, not folded in as zero, so (null, x, y, z) and
        // (x, null, y, z) hash alike and only equals tells them apart; hashes 1, 2, 3, 4 give
        // ((1*31+2)*31+3)*31+4 = 31810.
        int result = value0 == null ? 0 : value0.hashCode();
        if (value1 != null) result = 31 * result + value1.hashCode();
        if (value2 != null) result = 31 * result + value2.hashCode();
        if (value3 != null) result = 31 * result + value3.hashCode();
        return result;
    }

    //********************************************************************************************************************
    // MemorySizeProvider
    //********************************************************************************************************************

    @Override
    public long getMemorySize() {
        // A value that fills several slots is counted once: each slot is added only if its
        // reference differs from every earlier slot, so (a, a, b, a) adds a and b once each.
        long totalSize = clasz.getShallowMemorySize();
        totalSize += MemorySizeUtils.sizeOf(value0);
        if (value1 != value0) totalSize += MemorySizeUtils.sizeOf(value1);
        if (value2 != value0 && value2 != value1) totalSize += MemorySizeUtils.sizeOf(value2);
        if (value3 != value0 && value3 != value1 && value3 != value2) totalSize += MemorySizeUtils.sizeOf(value3);
        return totalSize;
    }

    //********************************************************************************************************************
}
