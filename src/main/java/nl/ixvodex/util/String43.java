/*
 * Stores a Latin-1 string of 36 to 43 characters as a length byte, five little-endian 64-bit words
 * and three trailing bytes, all read straight from the String's internal byte array. charAt
 * unpacks one character on demand, and compareTo and indexOf build on it. equals, equalsString and
 * hashCode work on the packed fields directly, so no String is rebuilt for them. toString reverses
 * the packing into a fresh byte array. Slots past the length always hold zero, which is what lets
 * equality and hashing compare field by field.
 */
package nl.ixvodex.util;

public final class String43 implements CompactString<String43> {

    /**
     * Class descriptor shared by all instances; getMemorySize reports its shallow size.
     */
    public static final Clasz<String43> clasz = Clasz.get(String43.class);

    /**
     * Holds 36 to 43 per the constructor asserts, so it always fits a byte without going negative.
     */
    private final byte length;

    /**
     * Character i (below 40) sits in bits 8*(i%8) to 8*(i%8)+7 of word i/8; for example, index 13
     * is ch8to15 shifted right by 40.
     */
    private final long ch0to7;
    private final long ch8to15;
    private final long ch16to23;
    private final long ch24to31;
    private final long ch32to39;

    /**
     * Characters 40 to 42, or zero where the string is shorter.
     */
    private final byte ch40;
    private final byte ch41;
    private final byte ch42;

    String43(final String s) {
        assert TextUtils.isLatin(s);

        // Reads the String's own backing bytes by field offset; the asserts only run with
        // assertions enabled, so callers must keep to Latin text of 36 to 43 characters.
        final byte[] value = (byte[]) ReflectionUtils.get(s, TextUtils.STRING_VALUE_FIELD_OFFSET);
        this.length = (byte) value.length;

        assert length > 35;
        assert length <= 43;

        // A length above 35 guarantees bytes 0 to 31 exist, so these four words are read whole.
        this.ch0to7 = BinaryUtils.getLongLE(value, 0);
        this.ch8to15 = BinaryUtils.getLongLE(value, 8);
        this.ch16to23 = BinaryUtils.getLongLE(value, 16);
        this.ch24to31 = BinaryUtils.getLongLE(value, 24);
        // Uses the private reader because for lengths 36 to 39 this word runs past the array; that
        // reader bounds by the length field, so the assignment above must come first.
        this.ch32to39 = getLongLE(value, 32);

        // Unused trailing slots are zeroed so that equal strings always have equal fields.
        this.ch40 = length >= 41 ? value[40] : 0;
        this.ch41 = length >= 42 ? value[41] : 0;
        this.ch42 = length == 43 ? value[42] : 0;
    }

    @Override
    public int length() {
        return length;
    }

    @Override
    public char charAt(final int index) {
        // Each branch picks the word for the index range, shifts the character down to the low
        // byte and masks it to 0..255, so a byte above 127 comes back as its unsigned Latin char.
        if (0 <= index && index <= 7) {
            return (char) ((ch0to7 >>> (index * 8)) & 0xff);
        } else if (8 <= index && index <= 15) {
            return (char) ((ch8to15 >>> ((index - 8) * 8)) & 0xff);
        } else if (16 <= index && index <= 23) {
            return (char) ((ch16to23 >>> ((index - 16) * 8)) & 0xff);
        } else if (24 <= index && index <= 31) {
            return (char) ((ch24to31 >>> ((index - 24) * 8)) & 0xff);
        } else if (32 <= index && index <= 39) {
            return (char) ((ch32to39 >>> ((index - 32) * 8)) & 0xff);
        } else if (index == 40) {
            return (char) (ch40 & 0xff);
        } else if (index == 41) {
            return (char) (ch41 & 0xff);
        } else if (index == 42) {
            return (char) (ch42 & 0xff);
        } else {
            // Negative indices and indices above 42 end here.
            throw new StringIndexOutOfBoundsException(index);
        }
    }

    @Override
    public CharSequence subSequence(final int start, final int end) {
        // Rebuilds the whole String first and leaves range checking to String.substring.
        return toString().substring(start, end);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        String43 that = (String43) o;

        // Comparing fields one by one is enough because unused bytes are always zero in both
        // objects.
        if (length != that.length) return false;
        if (ch0to7 != that.ch0to7) return false;
        if (ch8to15 != that.ch8to15) return false;
        if (ch16to23 != that.ch16to23) return false;
        if (ch24to31 != that.ch24to31) return false;
        if (ch32to39 != that.ch32to39) return false;
        if (ch40 != that.ch40) return false;
        if (ch41 != that.ch41) return false;
        if (ch42 != that.ch42) return false;

        return true;
    }

    @Override
    public boolean equalsString(final String s) {
        // Non-Latin strings are rejected before their backing array is treated as one byte per
        // character.
        if (!TextUtils.isLatin(s)) return false;

        final byte[] value = (byte[]) ReflectionUtils.get(s, TextUtils.STRING_VALUE_FIELD_OFFSET);
        // This length check must come first: the BinaryUtils reads need 32 bytes, which a length
        // above 35 guarantees, and the private readers below bound by this object's length, which
        // now also bounds value.
        if (length != value.length) return false;

        if (ch0to7 != BinaryUtils.getLongLE(value, 0)) return false;
        if (ch8to15 != BinaryUtils.getLongLE(value, 8)) return false;
        if (ch16to23 != BinaryUtils.getLongLE(value, 16)) return false;
        if (ch24to31 != BinaryUtils.getLongLE(value, 24)) return false;
        if (ch32to39 != getLongLE(value, 32)) return false;
        if (ch40 != getByte(value, 40)) return false;
        if (ch41 != getByte(value, 41)) return false;
        if (ch42 != getByte(value, 42)) return false;

        return true;
    }

    @Override
    public long getCh0to7() {
        return ch0to7;
    }

    /**
     * Assembles eight bytes little-endian and treats positions at or past length as zero; for
     * length 37, bytes 37 to 39 contribute zero, so the top 24 bits are clear.
     */
    private long getLongLE(final byte[] value, final int index) {
        //noinspection PointlessArithmeticExpression
        return ((getByte(value, index + 0) & 0xffL) << 0) +
                ((getByte(value, index + 1) & 0xffL) << 8) +
                ((getByte(value, index + 2) & 0xffL) << 16) +
                ((getByte(value, index + 3) & 0xffL) << 24) +
                ((getByte(value, index + 4) & 0xffL) << 32) +
                ((getByte(value, index + 5) & 0xffL) << 40) +
                ((getByte(value, index + 6) & 0xffL) << 48) +
                ((getByte(value, index + 7) & 0xffL) << 56);
    }

    /**
     * Bounds against the length field rather than value.length, so the array passed in must be at
     * least that long.
     */
    private byte getByte(final byte[] value, final int index) {
        if (index >= length) {
            return 0;
        }

        return value[index + 0];
    }

    @Override
    public int hashCode() {
        // Folds fields with multiplier 31, turning each long into an int by XOR of its high and
        // low halves; the trailing bytes enter sign-extended.
        int result = length;
        result = 31 * result + (int) (ch0to7 ^ (ch0to7 >>> 32));
        result = 31 * result + (int) (ch8to15 ^ (ch8to15 >>> 32));
        result = 31 * result + (int) (ch16to23 ^ (ch16to23 >>> 32));
        result = 31 * result + (int) (ch24to31 ^ (ch24to31 >>> 32));
        result = 31 * result + (int) (ch32to39 ^ (ch32to39 >>> 32));
        result = 31 * result + (int) ch40;
        result = 31 * result + (int) ch41;
        result = 31 * result + (int) ch42;
        return result;
    }

    @Override
    public String toString() {
        final byte[] value = new byte[length];

        for (int i = 0, count = Math.min(8, length); i < count; i++) {
            // The byte cast keeps only the low eight bits of the shifted word.
            value[0 + i] = (byte) (ch0to7 >>> (i * 8));
        }

        for (int i = 0, count = Math.min(8, length - 8); i < count; i++) {
            // Java masks a long shift distance to its low six bits, so (i - 8) * 8 shifts as far
            // as i * 8; for i = 2, -48 masks to 16.
            value[8 + i] = (byte) (ch8to15 >>> ((i - 8) * 8));
        }

        for (int i = 0, count = Math.min(8, length - 16); i < count; i++) {
            // Likewise (i - 16) * 8 equals 8i - 128, which masks to 8i.
            value[16 + i] = (byte) (ch16to23 >>> ((i - 16) * 8));
        }

        for (int i = 0, count = Math.min(8, length - 24); i < count; i++) {
            value[24 + i] = (byte) (ch24to31 >>> ((i - 24) * 8));
        }

        // Here length - 32 is 4 to 8, so this loop fills 4 to 8 bytes.
        for (int i = 0, count = Math.min(8, length - 32); i < count; i++) {
            value[32 + i] = (byte) (ch32to39 >>> ((i - 32) * 8));
        }

        if (length >= 41) {
            value[40] = ch40;
        }
        if (length >= 42) {
            value[41] = ch41;
        }
        if (length == 43) {
            value[42] = ch42;
        }

        return IOUtils.toStringFromLatinBytes(value);
    }

    @Override
    public int compareTo(final String43 that) {
        // Mimicking String.compareTo
        for (int i = 0, count = Math.min(length, that.length); i < count; i++) {
            // charAt yields unsigned values, so Latin bytes above 127 sort after ASCII; for
            // example 'a' against 'b' returns -1, and an equal prefix falls through to the length
            // difference.
            char l = this.charAt(i);
            char r = that.charAt(i);
            if (l != r) {
                return l - r;
            }
        }

        return this.length - that.length;
    }

    @Override
    public int indexOf(char c, int startIndex) {
        // A negative startIndex makes charAt throw; a startIndex at or past length returns -1.
        for (int i = startIndex; i < length; i++) {
            if (charAt(i) == c) return i;
        }

        return -1;
    }

    @Override
    public long getMemorySize() {
        // Shallow size covers all the characters, since they live in primitive fields rather than
        // a separate array.
        return clasz.getShallowMemorySize();
    }
}
