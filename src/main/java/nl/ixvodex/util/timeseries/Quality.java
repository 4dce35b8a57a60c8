/*
 * Ranks a value's reliability with a byte code that grows as quality gets worse, and looks a
 * constant up from its byte code.
 */
package nl.ixvodex.util.timeseries;

import javax.annotation.Nullable;

import nl.ixvodex.util.CompactIntMap;

public enum Quality {

    // Worst quality last, so value increases.
    RELIABLE(0),
    DOUBTFUL(1),
    UNRELIABLE(2);

    /**
     * Keyed by toByte(), so get returns null for any byte other than 0, 1 or 2.
     */
    private static final CompactIntMap<Quality> INT_MAP = new CompactIntMap<>(values(), Quality::toByte);

    private final byte byteFlag;

    @Nullable
    public static Quality get(final byte flagValue) {
        return INT_MAP.get(flagValue);
    }

    Quality(final int flagValue) {
        byteFlag = (byte) flagValue;
    }

    public byte toByte() {
        return byteFlag;
    }

}
