/*
 * Presents an array of strings as one CharSequence made by joining its non-null elements, without
 * building the joined text until toString is called. length() adds up the element lengths, and
 * toString and toString(char) copy the elements into a char buffer sized from that total. charAt
 * and subSequence go through toString, so each call copies the whole text.
 */
package nl.ixvodex.util;

import java.util.Arrays;

import javax.annotation.concurrent.Immutable;

/**
 * A CharSequence wrapper for an array of strings. The CharSequence is not explicitly created.
 */
@Immutable
public class StringArrayWrapper implements CharSequence {

    public static final Clasz<StringArrayWrapper> clasz = Clasz.get(StringArrayWrapper.class);

    private final String[] array;

    public StringArrayWrapper(String[] array) {
        this.array = ObjectUtils.unsafe(array);
    }

    public String[] getArray() {
        return ObjectUtils.unsafe(array);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StringArrayWrapper that = (StringArrayWrapper) o;

        return StringArrayUtils.equals(array, that.array);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(array);
    }

    /**
     * Null elements count as zero characters, so for {"ab", null, "c"} the length is 3.
     */
    @Override
    public int length() {
        int length = 0;
        for (String s : array) {
            if (s != null) length += s.length();
        }
        return length;

    }

    @Override
    public char charAt(int index) {
        assert false;
        return toString().charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        assert false;
        return toString().substring(start, end);
    }

    @Override
    public String toString() {
        // The buffer is sized exactly by length(), and null elements are skipped in both places,
        // so {"ab", null, "c"} gives "abc" and fills all 3 chars.
        char[] chars = new char[length()];
        int movingPos = 0;
        for (String s : array) {
            if (s != null) {
                int sLength = s.length();
                s.getChars(0, sLength, chars, movingPos);
                movingPos += sLength;
            }
        }
        return new String(chars);
    }

    /**
     * Joins the elements with sep placed between them. For an empty array it returns "" here,
     * because otherwise the buffer size would work out to -1.
     */
    public String toString(char sep) {
        if (array.length == 0) return "";

        // The buffer allows room for a separator between every pair of elements. Null elements
        // write nothing, so the result is cut to movingPos: {"ab", null, "c"} with '-' gives a
        // buffer of 3 + 2 = 5 but returns "ab-c" of 4.
        char[] chars = new char[length() + array.length - 1];
        int movingPos = 0;
        for (int i = 0; i < array.length; i++) {
            String s = array[i];
            if (s != null) {
                if (i > 0) chars[movingPos++] = sep;
                int sLength = s.length();
                s.getChars(0, sLength, chars, movingPos);
                movingPos += sLength;
            }
        }
        return new String(chars, 0, movingPos);
    }
}
