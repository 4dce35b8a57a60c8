/*
 * Hands out successive single-bit flag values, 1, 2, 4 and so on, from one index, failing once the
 * index reaches the width of the requested type.
 */
package nl.ixvodex.util;

import static nl.ixvodex.util.ExceptionUtils.illegalStateWhen;

public final class Bits {
    private int index;

    public Bits() {
        index = 0;
    }

    public Bits(final int index) {
        this.index = index;
    }

    /**
     * All next methods share the index, so nextInt then nextLong yields 1 then 2.
     */
    public long nextLong() {
        illegalStateWhen(index >= 64, "too many flags");
        return 1L << index++;
    }

    public int nextInt() {
        illegalStateWhen(index >= 32, "too many flags");
        return 1 << index++;
    }

    public short nextShort() {
        illegalStateWhen(index >= 16, "too many flags");
        return (short) (1 << index++);
    }

    public byte nextByte() {
        illegalStateWhen(index >= 8, "too many flags");
        return (byte) (1 << index++);
    }
}
