/*
 * Stores a Latin-1 string of 5 to 11 characters without any array: the first eight bytes are
 * packed little-endian into one long and the rest go into three byte fields, which are zero when
 * absent. The constructor reads the String's internal byte array through a field offset, and
 * equalsString packs a candidate the same way so it can compare field by field. charAt, compareTo,
 * indexOf and toString all unpack from these fields.
 */
package nl.ixvodex.util;

import javax.annotation.concurrent.Immutable;

@Immutable
public final class String11 implements CompactString<String11>
{
    public static final Clasz<String11> clasz = Clasz.get(String11.class);

    private final byte length;
    private final long ch0to7;
    private final byte ch8;
    private final byte ch9;
    private final byte ch10;

    String11(String s)
    {
        assert TextUtils.isLatin(s);

        byte[] bytes = (byte[])ReflectionUtils.get(s, TextUtils.STRING_VALUE_FIELD_OFFSET);
        // length must be set before getLongLE, because getByte reads this field to return 0 past
        // the end; for a 5-character string, bytes 5 to 7 of the long stay zero.
        length = (byte)bytes.length;
        assert length > 4;
        assert length <= 11;
        ch0to7 = getLongLE(bytes, 0);
        ch8 = length >= 9 ? bytes[8] : (byte)0;
        ch9 = length >= 10 ? bytes[9] : (byte)0;
        ch10 = length == 11 ? bytes[10] : (byte)0;
    }

    @Override public int length() { return length; }

    @Override
    public char charAt(int index)
    {
        // Character i sits in bits 8i to 8i+7, and masking with 0xFF keeps it unsigned, so byte
        // 0xE9 gives char 233 rather than a negative value.
        if (0 <= index && index <= 7)
            return (char)((ch0to7 >>> (index * 8)) & 0xFF);
        if (index == 8)
            return (char)(ch8 & 0xFF);
        if (index == 9)
            return (char)(ch9 & 0xFF);
        if (index == 10)
            return (char)(ch10 & 0xFF);
        throw new StringIndexOutOfBoundsException(index);
    }

    @Override
    public CharSequence subSequence(int start, int end)
    {
        return toString().substring(start, end);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        String11 that = (String11)o;

        if (length != that.length) return false;
        if (ch0to7 != that.ch0to7) return false;
        if (ch8 != that.ch8) return false;
        if (ch9 != that.ch9) return false;
        return ch10 == that.ch10;
    }

    @Override
    public boolean equalsString(String s)
    {
        // A string that is not Latin-1 cannot match, and its internal bytes would not be one per
        // character.
        if (!TextUtils.isLatin(s))
            return false;

        byte[] bytes = (byte[])ReflectionUtils.get(s, TextUtils.STRING_VALUE_FIELD_OFFSET);
        if (length != bytes.length)
            return false;

        if (ch0to7 != getLongLE(bytes, 0))
            return false;
        if (ch8 != getByte(bytes, 8))
            return false;
        if (ch9 != getByte(bytes, 9))
            return false;
        return ch10 == getByte(bytes, 10);
    }

    @Override public long getCh0to7() { return ch0to7; }

    private long getLongLE(byte[] bytes, int offset)
    {
        return
            (getByte(bytes, offset) & 0xffL) +
                ((getByte(bytes, offset + 1) & 0xffL) << 8) +
                ((getByte(bytes, offset + 2) & 0xffL) << 16) +
                ((getByte(bytes, offset + 3) & 0xffL) << 24) +
                ((getByte(bytes, offset + 4) & 0xffL) << 32) +
                ((getByte(bytes, offset + 5) & 0xffL) << 40) +
                ((getByte(bytes, offset + 6) & 0xffL) << 48) +
                ((getByte(bytes, offset + 7) & 0xffL) << 56);
    }

    private byte getByte(byte[] bytes, int index)
    {
        // Indices at or past this object's length read as 0, matching the padding used when
        // packing.
        return index >= length ? 0 : bytes[index + 0];
    }

    @Override
    public int hashCode()
    {
        int result = length;
        result = 31 * result + (int)(ch0to7 ^ (ch0to7 >>> 32));
        result = 31 * result + (int)ch8;
        result = 31 * result + (int)ch9;
        result = 31 * result + (int)ch10;
        return result;
    }

    @Override
    public String toString()
    {
        byte[] bytes = new byte[length];
        int n = Math.min(8, length);
        for (int i = 0; i < n; i++)
            bytes[i] = (byte)(ch0to7 >>> (i * 8));
        if (length >= 9)
            bytes[8] = ch8;
        if (length >= 10)
            bytes[9] = ch9;
        if (length == 11)
            bytes[10] = ch10;
        return IOUtils.toStringFromLatinBytes(bytes);
    }

    @Override
    public int compareTo(String11 other)
    {
        int commonLength = Math.min(length, other.length);
        for (int i=0; i<commonLength; i++)
        {
            char c = charAt(i);
            char oc = other.charAt(i);
            if (c == oc)
                continue;
            // Characters compare as unsigned values; when the common prefix matches, the shorter
            // string sorts first.
            return c-oc;
        }
        return length - other.length;
    }

    @Override
    public int indexOf(char ch, int fromIndex)
    {
        for (int i=fromIndex; i<length; i++)
        {
            if (charAt(i) == ch)
                return i;
        }
        return -1;
    }

    /**
     * Counts only the object itself, because the characters live in its own fields.
     */
    @Override
    public long getMemorySize()
    {
        return clasz.getShallowMemorySize();
    }
}
