/*
 * Maps each detection-range state to a fixed byte code, a lower-case display name and a
 * one-character symbol. The byte code and the name each act as lookup keys for the static get
 * methods, through a map keyed by byte and a set keyed by the name's hash. Bytes mirrors the codes
 * as plain byte fields so callers can compare raw flag bytes without going through the enum.
 */
package nl.ixvodex.util.timeseries;

import java.util.Locale;

import javax.annotation.Nullable;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.CompactIntMap;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.UnmodifiableSet;

public enum OutOfDetectionRangeFlag {
    INSIDE_DETECTION_RANGE(0),
    BELOW_DETECTION_RANGE(1),
    ABOVE_DETECTION_RANGE(2),
    VARYING(3);

    /**
     * Built from the derived names, not from name(), so lookups only succeed for the
     * space-separated lower-case form.
     */
    private static final UnmodifiableSet<OutOfDetectionRangeFlag> SET = new UnmodifiableSet<>(values(), outOfDetectionRangeFlag -> outOfDetectionRangeFlag.name.hashCode());
    /**
     * Keyed by toByte(), so get(byte) returns null for any byte outside 0 to 3.
     */
    private static final CompactIntMap<OutOfDetectionRangeFlag> INT_MAP = new CompactIntMap<>(values(), OutOfDetectionRangeFlag::toByte);

    private final byte byteFlag;
    private final String name;

    @Nullable
    public static OutOfDetectionRangeFlag get(byte flagValue) {
        return INT_MAP.get(flagValue);
    }

    @Nullable
    public static OutOfDetectionRangeFlag get(final String name) {
        Arguments.require.notNull(name);
        // Narrows the search by the name's hash, then confirms the match with nameEquals; for
        // example "below detection range" finds BELOW_DETECTION_RANGE.
        return SET.get(name.hashCode(), name, OutOfDetectionRangeFlag::nameEquals);
    }

    private boolean nameEquals(final String name) {
        return TextUtils.equals(this.name, name);
    }

    OutOfDetectionRangeFlag(final int byteFlag) {
        this.byteFlag = (byte) byteFlag;
        // For example ABOVE_DETECTION_RANGE becomes "above detection range"; Locale.ROOT keeps the
        // lower-casing the same on every platform.
        this.name = super.name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    public byte toByte() {
        return byteFlag;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Inside the range gives an empty symbol, so callers can prefix it to a value unconditionally;
     * the final return is reached only if none of the four codes matches.
     */
    public String getDetectionSymbol(){
        if(byteFlag == Bytes.INSIDE_DETECTION_RANGE)
            return "";
        if(byteFlag == Bytes.BELOW_DETECTION_RANGE)
            return "<";
        if(byteFlag == Bytes.ABOVE_DETECTION_RANGE)
            return ">";
        if(byteFlag == Bytes.VARYING)
            return "~";
        return "";
    }

    /**
     * These fields are set by method calls, so they are not compile-time constants and cannot
     * serve as switch case labels.
     */
    public interface Bytes {
        byte INSIDE_DETECTION_RANGE = OutOfDetectionRangeFlag.INSIDE_DETECTION_RANGE.toByte();
        byte BELOW_DETECTION_RANGE = OutOfDetectionRangeFlag.BELOW_DETECTION_RANGE.toByte();
        byte ABOVE_DETECTION_RANGE = OutOfDetectionRangeFlag.ABOVE_DETECTION_RANGE.toByte();
        byte VARYING = OutOfDetectionRangeFlag.VARYING.toByte();
    }
}
