/*
 * Describes fixed-width integer and floating-point number types, each with a name, a numeric id, a
 * byte size, signedness, a missing-value sentinel and an allowed value range. A static block
 * builds a name map and an id-indexed array from the constants, which back get and getByIntId.
 * Static factories choose a type by bit count. getBestSuitableIntType picks the smallest allowed
 * integer type whose range holds the values directly or after an offset, and requiredOffset
 * returns that offset for one type.
 */
package nl.ixvodex.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Number types with their size, signedness, missing value and allowed value range.
 */
public enum NumberType {

    // integer signed
    INT8("int8", 0, 1, true, true, -128L, -127L, 127L),
    /**
     * Each signed type uses its lowest representable value as the missing sentinel, so the allowed
     * range is symmetric: int16 reserves -32768 and allows -32767..32767.
     */
    INT16("int16", 1, 2, true, true, -32768L, -32767L, 32767L),
    INT24("int24", 2, 3, true, true, -8388608L, -8388607L, 8388607L),
    INT32("int32", 3, 4, true, true, -2147483648L, -2147483647L, 2147483647L),
    INT40("int40", 4, 5, true, true, -549755813888L, -549755813887L, 549755813887L),
    INT48("int48", 5, 6, true, true, -140737488355328L, -140737488355327L, 140737488355327L),
    INT56("int56", 6, 7, true, true, -36028797018963968L, -36028797018963967L, 36028797018963967L),
    INT64("int64", 7, 8, true, true, Long.MIN_VALUE, -9223372036854775807L, Long.MAX_VALUE),

    // integer unsigned
    UINT8("uint8", 8, 1, false, true, 255L, 0L, 254L),
    /**
     * Each unsigned type uses its all-ones maximum as the missing sentinel: uint16 reserves 65535
     * and allows 0..65534.
     */
    UINT16("uint16", 9, 2, false, true, 65535L, 0L, 65534L),
    UINT24("uint24", 10, 3, false, true, 16777215L, 0L, 16777214L),
    UINT32("uint32", 11, 4, false, true, 4294967295L, 0L, 4294967294L),
    UINT40("uint40", 12, 5, false, true, 1099511627775L, 0L, 1099511627774L),
    UINT48("uint48", 13, 6, false, true, 281474976710655L, 0L, 281474976710654L),
    UINT56("uint56", 14, 7, false, true, 72057594037927935L, 0L, 72057594037927934L),
    /**
     * A long cannot hold 2^64-1, so -1L carries the all-ones pattern as the sentinel and the
     * allowed maximum is capped at Long.MAX_VALUE.
     */
    UINT64("uint64", 15, 8, false, true, -1L, 0L, Long.MAX_VALUE),

    // float
    FLOAT("float", 16, 4, true, false, 0L, 0L, 0L),
    /**
     * Float types leave the sentinel and range at zero; integer is false, so isReal returns true.
     */
    DOUBLE("double", 17, 8, true, false, 0L, 0L, 0L);

    // Size in bytes constants
    public static final int INT8_SIZE = 1;
    public static final int INT16_SIZE = 2;
    public static final int INT24_SIZE = 3;
    public static final int INT32_SIZE = 4;
    public static final int INT40_SIZE = 5;
    public static final int INT48_SIZE = 6;
    public static final int INT56_SIZE = 7;
    public static final int INT64_SIZE = 8;
    public static final int UINT8_SIZE = 1;
    public static final int UINT16_SIZE = 2;
    public static final int UINT24_SIZE = 3;
    public static final int UINT32_SIZE = 4;
    public static final int UINT40_SIZE = 5;
    public static final int UINT48_SIZE = 6;
    public static final int UINT56_SIZE = 7;
    public static final int UINT64_SIZE = 8;
    public static final int FLOAT_SIZE = 4;
    public static final int DOUBLE_SIZE = 8;

    /**
     * Ordered by size, so index bitCount / 8 - 1 selects a type in getUnsignedIntType and
     * getSignedIntType.
     */
    private static final NumberType[] UNSIGNED_INTEGER_TYPES_ARRAY = {
        UINT8, UINT16, UINT24, UINT32, UINT40, UINT48, UINT56, UINT64
    };
    private static final NumberType[] SIGNED_INTEGER_TYPES_ARRAY = {
        INT8, INT16, INT24, INT32, INT40, INT48, INT56, INT64
    };
    private static final NumberType[] INTEGER_TYPES_ARRAY = {
        INT8, INT16, INT24, INT32, INT40, INT48, INT56, INT64,
        UINT8, UINT16, UINT24, UINT32, UINT40, UINT48, UINT56, UINT64
    };

    public static final List<NumberType> UNSIGNED_INTEGER_TYPES = Collections.unmodifiableList(Arrays.asList(UNSIGNED_INTEGER_TYPES_ARRAY));
    public static final List<NumberType> SIGNED_INTEGER_TYPES = Collections.unmodifiableList(Arrays.asList(SIGNED_INTEGER_TYPES_ARRAY));
    public static final List<NumberType> INTEGER_LIST = Collections.unmodifiableList(Arrays.asList(INTEGER_TYPES_ARRAY));
    /**
     * Indexed by intId and filled in the static block.
     */
    private static final NumberType[] TYPES;
    /**
     * Keys are the lowercase name field, such as "int8", not the constant name.
     */
    public static NumberType get(String name) {
        if (name == null) throw new NullPointerException("argument name'");
        return MAP.get(name);
    }

    private static final Map<String, NumberType> MAP;

    /**
     * Ids outside 0..TYPES.length-1 give null rather than an exception.
     */
    public static NumberType getByIntId(int intId) {
        if (intId < 0) return null;
        if (intId >= TYPES.length) return null;
        return TYPES[intId];
    }

    static {
        // The constants already exist when this block runs. TYPES[type.intId] only works if the
        // ids run from 0 to count-1 without gaps or repeats.
        final NumberType[] types = NumberType.class.getEnumConstants();
        TYPES = new NumberType[types.length];
        MAP = new HashMap<String, NumberType>(types.length);
        for (NumberType type : types) {
            CollectionUtils.extend(MAP, type.name, type);
            TYPES[type.intId] = type;
        }
    }

    private final String name;

    private final int intId;

    private final int size;

    private final boolean signed;

    private final boolean integer;

    private final long defaultMissingValue;

    private final long minAllowedValue;

    private final long maxAllowedValue;

    NumberType(String name, int intId, int size, boolean signed, boolean integer, long defaultMissingValue, long minAllowedValue, long maxAllowedValue) {
        this.name = name;
        this.intId = intId;
        this.size = size;
        this.signed = signed;
        this.integer = integer;
        this.defaultMissingValue = defaultMissingValue;
        this.minAllowedValue = minAllowedValue;
        this.maxAllowedValue = maxAllowedValue;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }

    public int getIntId() {
        return intId;
    }

    public boolean isSigned() {
        return signed;
    }

    public int getSize() {
        return size;
    }

    /**
     * For example, int24 has size 3, so 3 * 8 = 24 bits.
     */
    public int getNumberOfBits() {
        return this.size * Byte.SIZE;
    }

    public boolean isInteger() {
        return integer;
    }

    public boolean isReal() {
        return !integer;
    }

    public long getDefaultMissingValue() {
        return defaultMissingValue;
    }

    public long getMinAllowedValue() {
        return minAllowedValue;
    }

    public long getMaxAllowedValue() {
        return maxAllowedValue;
    }

    /**
     * Returns 0 when [min, max] fits the allowed range directly. Otherwise it returns min, which
     * the caller subtracts so values start at 0. Example for uint8 with min 1000 and max 1200:
     * range 201 is not inside 0..254 and is within 255, so the result is 1000.
     */
    public long requiredOffset(long min, long max) {
        // If max < min, or the span overflows a long, this is 0 or negative and the next line
        // throws.
        final long range = max - min + 1;
        if (range <= 0) throw new IllegalStateException("range > positiveRange, overflow");
        if (minAllowedValue <= min && max <= maxAllowedValue) return 0;
        // Caps the value at Long.MAX_VALUE so that adding 1 cannot wrap for int64 or uint64.
        final long positiveRange = maxAllowedValue == Long.MAX_VALUE ? Long.MAX_VALUE : maxAllowedValue + 1;
        if (range > positiveRange) throw new IllegalStateException(String.format("range %d > positiveRange %d", range, positiveRange));
        return min;
    }

    /**
     * Once the checks pass, bitCount 24 maps to index 2, which is uint24.
     */
    public static NumberType getUnsignedIntType(int bitCount) {
        Arguments.require.inRange(1, 64, bitCount).multiple(8, bitCount);
        return UNSIGNED_INTEGER_TYPES_ARRAY[bitCount / 8 - 1];
    }

    public static NumberType getSignedIntType(int bitCount) {
        Arguments.require.inRange(1, 64, bitCount).multiple(8, bitCount);
        return SIGNED_INTEGER_TYPES_ARRAY[bitCount / 8 - 1];
    }

    public static NumberType getFloatType(int bitCount) {
        // Only the two IEEE widths are accepted: 32 gives FLOAT and 64 gives DOUBLE.
        if (bitCount != 32 && bitCount != 64) throw new IllegalArgumentException("bitCount != 32 && bitCount != 64 " + bitCount);
        return bitCount == 32 ? FLOAT : DOUBLE;
    }

    public static NumberType getBestSuitableIntType(List<NumberType> allowedTypes, long min, long max) {
        return getBestSuitableIntType(allowedTypes, min, max, true);
    }

    public static NumberType getBestSuitableIntType(List<NumberType> allowedTypes, long min, long max, boolean allowPartial) {
        Arguments.require.notNull(allowedTypes).min(min, max);

        // Extreme bounds give null rather than a type.
        if (max == Long.MAX_VALUE) return null;
        if (min == Long.MIN_VALUE) return null;
        // A negative difference here means max - min overflowed.
        if (max - min < 0) return null;

        NumberType bestSigned = null;
        NumberType bestUnsigned = null;
        for (int i = 0, typeCount = allowedTypes.size(); i < typeCount; i++) {
            NumberType candidate = allowedTypes.get(i);
            // Any non-integer in the list throws, even if a suitable type came earlier.
            if (!candidate.integer) throw new IllegalArgumentException("allowedTypes should be integers");
            // containsRange: the values can be stored as they are.
            boolean containsRange = candidate.minAllowedValue <= min && max <= candidate.maxAllowedValue;
            // If allowPartial is false, only types that contain the whole range qualify.
            if (allowPartial || containsRange) {
                // fitsRange: the span fits after subtracting an offset, matching the check in
                // requiredOffset.
                boolean fitsRange = max - min <= candidate.maxAllowedValue;
                if (containsRange || fitsRange) {
                    if (candidate.signed) {
                        // The >= test keeps the smallest size; among equal sizes, the later
                        // candidate in the list wins.
                        if (bestSigned == null || bestSigned.size >= candidate.size) bestSigned = candidate;
                    } else {
                        if (bestUnsigned == null || bestUnsigned.size >= candidate.size) bestUnsigned = candidate;
                    }
                }
            }
        }

        // Return smallest, signed when sizes are equal
        if (bestSigned == null && bestUnsigned == null) return null;
        if (bestSigned == null) return bestUnsigned;
        if (bestUnsigned == null) return bestSigned;
        if (bestSigned.size < bestUnsigned.size) return bestSigned;
        if (bestUnsigned.size < bestSigned.size) return bestUnsigned;

        // On a size tie the signed type is preferred. Example with INT8 and UINT8, min 0 and max
        // 100: both contain the range and are one byte, so the result is INT8. With max 200, INT8
        // fails both tests (200 > 127), so the result is UINT8.
        return bestSigned;
    }

}
