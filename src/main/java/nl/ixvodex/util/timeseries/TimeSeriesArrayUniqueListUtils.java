/*
 * Stores per-time-step values as small integer codes that point into a shared UniqueList, so each
 * distinct value is kept once and byte or int arrays refer to it. A code of 0 means null, and any
 * other code is the list position plus one. Byte codes are also capped, so a new value that
 * arrives when the list is full collapses to an overflow code. The setters and copy methods write
 * codes, interning values into the target list, while the getters, equality checks and
 * unique-value collectors read codes back through that same list. compact shrinks a list to the
 * values still referenced and rewrites the codes in place.
 */
package nl.ixvodex.util.timeseries;

import nl.ixvodex.util.BooleanArrayUtils;
import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.IntSet;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.UniqueList;

final class TimeSeriesArrayUniqueListUtils {
    /**
     * A byte code holds 0 for null, 1 to 254 for list positions 0 to 253, and 255 (stored as the
     * signed byte -1) for a value that did not fit. Position 254 is therefore the overflow
     * position, and the readers here never look it up in a list.
     */
    static final int MAX_NUMBER_OF_UNIQUE_BYTE_INDICES = 254;

    private TimeSeriesArrayUniqueListUtils() {
    }

    /**
     * Writes the byte code for value at indices[index]. Null gives 0, and a value not yet in a
     * list that already has 254 entries gives the overflow code without touching the list. For
     * example, a value found at position 5 is written as 6, and a new value with a full list is
     * written as (byte) 255.
     */
    static <T> void setByteIndex(UniqueList<T> uniqueList, byte[] indices, int index, T value) {
        int uniqueIndex;
        if (value == null)
            uniqueIndex = -1;
        else if (uniqueList.size() >= MAX_NUMBER_OF_UNIQUE_BYTE_INDICES && !uniqueList.contains(value))
            uniqueIndex = MAX_NUMBER_OF_UNIQUE_BYTE_INDICES;
        else {
            // An interned index above 254 is clamped so the cast below still lands on the overflow
            // code, instead of wrapping round to a small code that names another entry.
            uniqueIndex = uniqueList.internIndexOf(value);
            if (uniqueIndex > MAX_NUMBER_OF_UNIQUE_BYTE_INDICES)
                uniqueIndex = MAX_NUMBER_OF_UNIQUE_BYTE_INDICES;
        }
        // The +1 shift makes null 0; codes of 128 and above become negative bytes, which readers
        // undo with & 0xFF.
        indices[index] = (byte) (uniqueIndex + 1);
    }

    /**
     * The int form has no cap: the code is the interned position plus one, or 0 for null.
     */
    static <T> void setIntIndex(UniqueList<T> uniqueList, int[] indices, int index, T value) {
        int uniqueIndex = value == null ? -1 : uniqueList.internIndexOf(value);
        indices[index] = uniqueIndex + 1;
    }

    /**
     * Reports whether any code in indices[offset, offset+count) is nonzero. A null or empty list
     * returns false without reading indices. In the byte form an overflow code also counts as
     * non-null.
     */
    static <T> boolean containsNonNull(UniqueList<T> uniqueList, byte[] indices, int offset, int count) {
        if (uniqueList == null || uniqueList.isEmpty())
            return false;

        assert indices != null;
        int end = offset + count;
        for (int i = offset; i < end; i++)
            if (indices[i] != 0)
                return true;

        return false;
    }

    /**
     * Same scan over int codes, with the same short-circuit on a null or empty list.
     */
    static <T> boolean containsNonNull(UniqueList<T> uniqueList, int[] indices, int offset, int count) {
        if (uniqueList == null || uniqueList.isEmpty())
            return false;

        assert indices != null;
        int end = offset + count;
        for (int i = offset; i < end; i++)
            if (indices[i] != 0)
                return true;

        return false;
    }

    /**
     * Decodes the byte code at index: 0 gives null, the overflow code gives the caller's
     * placeholder, and any other code gives the list entry. A null or empty list gives null
     * whatever the code.
     */
    static <T> T get(UniqueList<T> uniqueList, byte[] indices, int index, T overflowValuePlaceholder) {
        if (uniqueList == null || uniqueList.isEmpty())
            return null;

        assert indices != null;
        // & 0xFF turns the signed byte back into 0 to 255, so a stored -1 becomes 255 and then
        // overflow position 254.
        int uniqueIndex = (indices[index] & 0xFF) - 1;
        if (uniqueIndex == -1)
            return null;
        else if (uniqueIndex == MAX_NUMBER_OF_UNIQUE_BYTE_INDICES)
            return overflowValuePlaceholder;
        else
            return uniqueList.get(uniqueIndex);
    }

    /**
     * Int decoding has no overflow case; a null or empty list gives null for every index.
     */
    static <T> T get(UniqueList<T> uniqueList, int[] indices, int index) {
        if (uniqueList == null || uniqueList.isEmpty())
            return null;

        assert indices != null;
        int uniqueIndex = indices[index] - 1;
        if (uniqueIndex == -1)
            return null;
        else
            return uniqueList.get(uniqueIndex);
    }

    /**
     * Returns the distinct strings named by the first count codes, in list order, with one leading
     * null when any code is 0; overflow codes add nothing. A null indices array stands for all
     * nulls, hence the one-element array holding null. For example, codes {0, 2, 2, 1} set
     * hasNone, used[1] and used[0], giving {null, list[0], list[1]}.
     */
    static String[] getStrings(UniqueList<String> uniqueList, byte[] indices, int count) {
        if (count == 0)
            return Clasz.strings.emptyArray();
        else if (indices == null)
            return new String[]{null};

        // used is sized to the list, so every real code must fall inside it; the overflow test
        // below keeps position 254 out of it.
        boolean[] used = new boolean[uniqueList.size()];
        boolean hasNone = false;
        for (int i = 0; i < count; i++) {
            int uniqueIndex = (indices[i] & 0xFF) - 1;
            if (uniqueIndex == -1)
                hasNone = true;
            else if (uniqueIndex != MAX_NUMBER_OF_UNIQUE_BYTE_INDICES)
                used[uniqueIndex] = true;
        }

        int usedCount = BooleanArrayUtils.count(used, true);
        String[] values = new String[hasNone ? usedCount + 1 : usedCount];
        int j = 0;
        if (hasNone)
            values[j++] = null;
        for (int i = 0; i < used.length; i++)
            if (used[i])
                values[j++] = uniqueList.get(i);
        assert values.length == j;
        return values;
    }

    /**
     * Copies count codes from si to di, rewriting each one through the value it names so that the
     * result refers into d. When both arrays are the same object, the codes are moved with a plain
     * array copy and s and d are not consulted. A null si writes 0 codes, and null and overflow
     * codes pass through unchanged.
     */
    static <T> void copyByteIndices(UniqueList<T> s, byte[] si, UniqueList<T> d, byte[] di,
                                    int srcPos, int dstPos, int count) {
        if (si == di)
            ByteArrayUtils.arraycopy(di, srcPos, di, dstPos, count);
        else {
            assert s != null;
            for (int i = srcPos, j = dstPos, scrEndPos = srcPos + count; i < scrEndPos; i++, j++) {
                int uniqueIndex = si == null ? -1 : (si[i] & 0xFF) - 1;
                if (uniqueIndex == -1 || uniqueIndex == MAX_NUMBER_OF_UNIQUE_BYTE_INDICES)
                    di[j] = (byte) (uniqueIndex + 1);
                else {
                    T value = s.get(uniqueIndex);
                    // When d already holds 254 or more entries, a value not yet in d becomes the
                    // overflow marker, and an index past the byte range is clamped to it.
                    int dstIndex = (d.size() >= MAX_NUMBER_OF_UNIQUE_BYTE_INDICES && !d.contains(value)) ?
                            MAX_NUMBER_OF_UNIQUE_BYTE_INDICES : Math.min(d.internIndexOf(value), MAX_NUMBER_OF_UNIQUE_BYTE_INDICES);
                    di[j] = (byte) (dstIndex + 1);
                }
            }
        }
    }

    /**
     * Int form of the same remapping, without overflow handling: each non-null code becomes one
     * plus the value's interned position in d.
     */
    static <T> void copyIntIndices(UniqueList<T> s, int[] si, UniqueList<T> d, int[] di,
                                   int srcPos, int dstPos, int count) {
        if (si == di)
            IntArrayUtils.arraycopy(di, srcPos, di, dstPos, count);
        else {
            assert s != null;
            for (int i = srcPos, j = dstPos, scrEndPos = srcPos + count; i < scrEndPos; i++, j++) {
                int uniqueIndex = si == null ? -1 : si[i] - 1;
                if (uniqueIndex == -1)
                    di[j] = 0;
                else {
                    int dstIndex = d.internIndexOf(s.get(uniqueIndex));
                    di[j] = dstIndex + 1;
                }
            }
        }
    }

    /**
     * Remaps range codes by having d.addIfAbsentIndexOf take entry uniqueIndex of s and return its
     * position in d. Null codes, and every code when si is null, become 0.
     */
    static void copyRangeIndices(
            RelativeTimeValueRanges s, int[] si,
            RelativeTimeValueRanges d, int[] di,
            int srcPos, int dstPos, int count) {
        if (si == di)
            IntArrayUtils.arraycopy(di, srcPos, di, dstPos, count);
        else {
            assert s != null;
            for (int i = srcPos, j = dstPos, scrEndPos = srcPos + count; i < scrEndPos; i++, j++) {
                int uniqueIndex = si == null ? -1 : si[i] - 1;
                if (uniqueIndex == -1)
                    di[j] = 0;
                else {
                    int dstIndex = d.addIfAbsentIndexOf(s, uniqueIndex);
                    di[j] = 1 + dstIndex;
                }
            }
        }
    }

    /**
     * Copies one code from srcPos to dstPos, remapping it through s into d unless both arrays are
     * the same object.
     */
    static <T> void copyByteIndices(UniqueList<T> s, byte[] si, UniqueList<T> d, byte[] di,
                                    int srcPos, int dstPos) {
        assert d != null;
        assert di != null;
        if (si == di)
            di[dstPos] = si[srcPos];
        else {
            int uniqueIndex = si == null ? -1 : (si[srcPos] & 0xFF) - 1;
            if (uniqueIndex == -1 || uniqueIndex == MAX_NUMBER_OF_UNIQUE_BYTE_INDICES)
                di[dstPos] = (byte) (uniqueIndex + 1);
            else {
                T value = s.get(uniqueIndex);
                if (d.size() >= MAX_NUMBER_OF_UNIQUE_BYTE_INDICES && !d.contains(value)) {
                    // -1 as a byte is 0xFF, the overflow code that the byte get maps to position
                    // 254.
                    di[dstPos] = -1; // too much
                } else {
                    int dstIndex = d.internIndexOf(value);
                    di[dstPos] = (byte) (dstIndex + 1);
                }
            }
        }
    }

    /**
     * Copies one int code, remapping it into d unless both arrays are the same object.
     */
    static <T> void copyIntIndices(UniqueList<T> s, int[] si, UniqueList<T> d, int[] di,
                                   int srcPos, int dstPos) {
        assert d != null;
        assert di != null;
        if (si == di)
            di[dstPos] = si[srcPos];
        else {
            int uniqueIndex = si == null ? -1 : si[srcPos] - 1;
            if (uniqueIndex == -1)
                di[dstPos] = 0;
            else {
                int dstIndex = d.internIndexOf(s.get(uniqueIndex));
                di[dstPos] = dstIndex + 1;
            }
        }
    }

    /**
     * Copies one range code; d.addIfAbsentIndexOf supplies the destination position.
     */
    static void copyRangeIndices(
            RelativeTimeValueRanges s, int[] si,
            RelativeTimeValueRanges d, int[] di,
            int srcPos, int dstPos) {
        assert d != null;
        assert di != null;
        if (si == di)
            di[dstPos] = si[srcPos];
        else {
            int uniqueIndex = si == null ? -1 : si[srcPos] - 1;
            if (uniqueIndex == -1)
                di[dstPos] = 0;
            else {
                int dstIndex = d.addIfAbsentIndexOf(s, uniqueIndex);
                di[dstPos] = dstIndex + 1;
            }
        }
    }

    /**
     * Collects the strings named by the codes in indices[offset, offset+count), skipping null and
     * overflow codes, in the order IntSet.toArray yields. A null indices array, or a range with no
     * real code, gives an empty array rather than null.
     */
    static String[] getUniqueStrings(byte[] indices, int offset, int count, UniqueList<String> uniqueValues) {
        if (indices == null)
            return Clasz.strings.emptyArray();

        IntSet uniqueIndices = getUsedUniqueIndices(indices, offset, count);
        if (uniqueIndices == null)
            return Clasz.strings.emptyArray();

        assert !uniqueIndices.isEmpty();
        int[] array = uniqueIndices.toArray();
        String[] result = new String[array.length];
        for (int i = 0; i < result.length; i++)
            result[i] = uniqueValues.get(array[i]);

        return result;
    }

    /**
     * Builds a new UniqueList, created through the element Clasz of uniqueValues, that holds each
     * value referenced in the range. Unlike getUniqueStrings, it returns null when indices is null
     * or every code is 0.
     */
    static <T> UniqueList<T> getUnique(int[] indices, int offset, int count, UniqueList<T> uniqueValues) {
        if (indices == null)
            return null;

        IntSet uniqueIndices = getUsedUniqueIndices(indices, offset, count);
        if (uniqueIndices == null)
            return null;

        assert !uniqueIndices.isEmpty();
        int[] array = uniqueIndices.toArray();
        UniqueList<T> result = uniqueValues.getElementClasz().newUniqueList(array.length);
        for (int i : array) {
            T value = uniqueValues.get(i);
            result.add(value);
        }
        return result;
    }

    /**
     * Returns the set of list positions used in the range, or null when there are none, so callers
     * test for null rather than emptiness. The set is allocated only once a real code is met.
     * Overflow codes are left out because position 254 has no list entry.
     */
    private static IntSet getUsedUniqueIndices(byte[] indices, int offset, int count) {
        IntSet uniqueIndices = null;
        for (int i = offset, end = offset + count; i < end; i++) {
            int uniqueIndex = (indices[i] & 0xFF) - 1;
            if (uniqueIndex == -1 || uniqueIndex == MAX_NUMBER_OF_UNIQUE_BYTE_INDICES)
                continue;
            if (uniqueIndices == null)
                uniqueIndices = new IntSet(10);
            uniqueIndices.add(uniqueIndex);
        }
        return uniqueIndices;
    }

    private static IntSet getUsedUniqueIndices(int[] indices, int offset, int count) {
        IntSet uniqueIndices = null;
        for (int i = offset, end = offset + count; i < end; i++) {
            int uniqueIndex = indices[i] - 1;
            if (uniqueIndex == -1)
                continue;
            if (uniqueIndices == null)
                uniqueIndices = new IntSet(10);
            uniqueIndices.add(uniqueIndex);
        }
        return uniqueIndices;
    }

    /**
     * Compares the string at srcPos with the one at dstPos. Two null lists, or one shared code
     * array, count as equal without decoding. Two overflow codes decode to the same placeholder
     * and so compare equal; otherwise, when a plain comparison fails, both values are compared
     * again after TextUtils.trimToNull.
     */
    static boolean stringEquals(UniqueList<String> s, byte[] si, int srcPos,
                                UniqueList<String> d, byte[] di, int dstPos) {
        if (s == null && d == null)
            return true;
        else if (si == di)
            return true;
        else {
            String sv = get(s, si, srcPos, "too many strings");
            String dv = get(d, di, dstPos, "too many strings");
            return TextUtils.equals(sv, dv) ||
                    TextUtils.equals(TextUtils.trimToNull(sv), TextUtils.trimToNull(dv));
        }
    }

    /**
     * Same shortcuts as stringEquals, with Properties.equals applied to the two decoded entries.
     */
    static boolean propertiesEquals(
            UniqueList<Properties> s, int[] si, int srcPos,
            UniqueList<Properties> d, int[] di, int dstPos) {
        if (s == null && d == null)
            return true;
        else if (si == di)
            return true;
        else
            return Properties.equals(
                    get(s, si, srcPos),
                    get(d, di, dstPos)
            );
    }

    /**
     * Compares positions 0 to count-1 in pairs with plain TextUtils.equals and no trimming;
     * overflow codes on both sides match through the shared placeholder.
     */
    static boolean allStringsEquals(UniqueList<String> s, byte[] si, UniqueList<String> d, byte[] di, int count) {
        if (s == null && d == null)
            return true;
        else if (si == di)
            return true;
        else {
            for (int i = 0; i < count; i++)
                if (!TextUtils.equals(get(s, si, i, "too many"), get(d, di, i, "too many")))
                    return false;
            return true;
        }
    }

    /**
     * Only the shared-array shortcut applies here; null resources are passed on to
     * TimeSeriesTextResource.equals for each position.
     */
    static boolean allCommentsEquals(
            TimeSeriesTextResource s, int[] si,
            TimeSeriesTextResource d, int[] di, int count) {
        if (si == di)
            return true;
        else
            for (int i = 0; i < count; i++)
                if (!TimeSeriesTextResource.equals(s, si, i, d, di, i))
                    return false;

        return true;
    }


    /**
     * Text values are addressed through float arrays. A null resource on only one side makes the
     * result false before any position is read.
     */
    static boolean allTextValuesEquals(
            TimeSeriesTextResource s, float[] si,
            TimeSeriesTextResource d, float[] di, int count) {
        if (s == null && d == null)
            return true;
        else if (si == di)
            return true;
        else if ((s == null) != (d == null))
            return false;
        else {
            for (int i = 0; i < count; i++)
                if (!TimeSeriesTextResource.equals(s, si, i, d, di, i))
                    return false;
            return true;
        }
    }

    /**
     * Position-wise Properties comparison that stops at the first difference; a null list on only
     * one side is unequal.
     */
    static boolean allPropertiesEquals(
            UniqueList<Properties> s, int[] si,
            UniqueList<Properties> d, int[] di, int count) {
        if (s == null && d == null)
            return true;
        else if (si == di)
            return true;
        else if ((s == null) != (d == null))
            return false;
        else {
            for (int i = 0; i < count; i++)
                if (!Properties.equals(get(s, si, i), get(d, di, i)))
                    return false;
            return true;
        }
    }

    /**
     * getUniqueIndex turns a null code array into -1, so a missing array compares as all nulls.
     * Two nulls match, a null against a value does not, and two values go to
     * RelativeTimeValueRanges.equals.
     */
    static boolean rangesEquals(
            RelativeTimeValueRanges s, int[] si, int srcPos,
            RelativeTimeValueRanges d, int[] di, int dstPos) {
        if (s == null && d == null)
            return true;
        else if (si == di)
            return true;
        else {
            int si1 = getUniqueIndex(si, srcPos);
            int di1 = getUniqueIndex(di, dstPos);
            if (si1 == -1 && di1 == -1)
                return true;
            else if (si1 == -1 || di1 == -1)
                return false;
            else {
                assert s != null;
                return RelativeTimeValueRanges.equals(s, si1, d, di1);
            }
        }
    }

    /**
     * Position-wise form of rangesEquals over 0 to count-1, returning false at the first
     * difference.
     */
    static boolean allRangesEquals(
            RelativeTimeValueRanges s, int[] si,
            RelativeTimeValueRanges d, int[] di, int count) {
        if (si == di)
            return true;
        else {
            for (int i = 0; i < count; i++) {
                int si1 = getUniqueIndex(si, i);
                int di1 = getUniqueIndex(di, i);
                if (si1 == -1 && di1 == -1)
                    continue;
                else if (si1 == -1)
                    return false;
                else if (di1 == -1)
                    return false;
                if (!RelativeTimeValueRanges.equals(s, si1, d, di1))
                    return false;
            }
            return true;
        }
    }

    /**
     * Shrinks uniqueList to the values that the first count codes still reference, and rewrites
     * those codes. With no referenced value the list is cleared. If the number of used positions
     * equals the list size, every entry is in use and nothing changes. Otherwise the entries are
     * copied out, the list is cleared, and setByteIndex interns each referenced value again in
     * order of first use.
     */
    static <T> void compact(UniqueList<T> uniqueList, byte[] indices, int count, Clasz<T> elementClasz) {
        IntSet uniqueIndices = getUsedUniqueIndices(indices, 0, count);
        if (uniqueIndices == null)
            uniqueList.clear();
        else if (uniqueIndices.size() == uniqueList.size())
            return;
        else {
            // The copy must be taken before clear, because the codes still point at old positions
            // until each one is rewritten.
            T[] uniqueElements = elementClasz.newArrayFrom(uniqueList);
            uniqueList.clear();
            for (int i = 0; i < count; i++) {
                int uniqueIndex = (indices[i] & 0xFF) - 1;
                // Null and overflow codes are left as they are.
                if (uniqueIndex == -1 || uniqueIndex == MAX_NUMBER_OF_UNIQUE_BYTE_INDICES)
                    continue;
                // With list {a, b, c} and codes {3, 3, 1}, two positions are used, so compaction
                // runs: c is interned first and a second, and since internIndexOf appends new
                // values the codes become {1, 1, 2}.
                setByteIndex(uniqueList, indices, i, uniqueElements[uniqueIndex]);
            }
        }
    }

    /**
     * Int form of compact: setIntIndex does the re-interning, and there is no overflow code to
     * skip.
     */
    static <T> void compact(UniqueList<T> uniqueList, int[] indices, int count, Clasz<T> elementClasz) {
        IntSet uniqueIndices = getUsedUniqueIndices(indices, 0, count);
        if (uniqueIndices == null)
            uniqueList.clear();
        else if (uniqueIndices.size() == uniqueList.size())
            return;
        else {
            T[] uniqueElements = elementClasz.newArrayFrom(uniqueList);
            uniqueList.clear();
            for (int i = 0; i < count; i++) {
                int uniqueIndex = indices[i] - 1;
                if (uniqueIndex == -1)
                    continue;
                setIntIndex(uniqueList, indices, i, uniqueElements[uniqueIndex]);
            }
        }
    }

    /**
     * Decodes one int code to a list position, giving -1 both for a 0 code and for a null array.
     */
    static int getUniqueIndex(int[] indices, int index) {
        return indices == null ? -1 : indices[index] - 1;
    }
}
