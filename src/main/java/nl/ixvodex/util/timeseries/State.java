/*
 * Enumerates the value states NORMAL, DRIED, INUNDATED and ICE, each with a byte flag and a
 * display name. States can be looked up by byte flag or by name, and the flags are also exposed as
 * byte constants through the nested Bytes interface.
 */
package nl.ixvodex.util.timeseries;

import java.util.Locale;

import javax.annotation.Nullable;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.CompactIntMap;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.UnmodifiableSet;

public enum State {
    NORMAL(0),
    DRIED(1),
    INUNDATED(2),
    ICE(3),
    ;

    /**
     * Keyed by the hash of the display name, so lookups must use the lowercase form, e.g. "dried",
     * not "DRIED".
     */
    private static final UnmodifiableSet<State> SET = new UnmodifiableSet<>(values(), state -> state.name.hashCode());
    /**
     * Maps each byte flag back to its constant; `get(byte)` returns null for a flag not listed
     * here.
     */
    private static final CompactIntMap<State> INT_MAP = new CompactIntMap<>(values(), State::toByte);

    private final byte byteFlag;
    private final String name;

    public interface Bytes {
        byte NORMAL = State.NORMAL.toByte();
        byte DRIED = State.DRIED.toByte();
        byte INUNDATED = State.INUNDATED.toByte();
        byte ICE = State.ICE.toByte();
    }

    @Nullable
    public static State get(final byte byteFlag) {
        return INT_MAP.get(byteFlag);
    }

    @Nullable
    public static State get(String name) {
        Arguments.require.notNull(name);
        return SET.get(name.hashCode(), name, State::nameEquals);
    }

    private boolean nameEquals(String name) {
        return TextUtils.equals(this.name, name);
    }

    State(final int byteFlag) {
        this.byteFlag = (byte) byteFlag;
        // The display name is the constant name in lowercase with underscores turned into spaces,
        // e.g. ICE becomes "ice".
        this.name = super.name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    public byte toByte() {
        return byteFlag;
    }

    @Override
    public String toString() {
        return name;
    }

}
