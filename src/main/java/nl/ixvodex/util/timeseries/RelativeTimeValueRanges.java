/*
 * A growable store of (start time, end time, minimum value, maximum value) entries, kept as four
 * parallel column arrays that stay null until a nonzero value is written to them. Reading a null
 * column gives 0, so columns that hold only zeros cost no memory. Entries are added with
 * addIndexOf, or with addIfAbsentIndexOf, which first looks for a matching entry among the last
 * 100; callers then refer to entries by the returned index. ensureCapacity resizes every non-null
 * column together so the indices stay aligned. marshall writes the size, a flag byte and then each
 * present column; unmarshall reads that layout back into this instance.
 */
package nl.ixvodex.util.timeseries;

import java.io.IOException;
import java.util.Arrays;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.Duplicable;
import nl.ixvodex.util.IntRange;
import nl.ixvodex.util.MemorySizeProvider;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.FastBufferedOutputStream;

final class RelativeTimeValueRanges implements Duplicable<RelativeTimeValueRanges>, MemorySizeProvider {
    public final static Clasz<RelativeTimeValueRanges> clasz = Clasz.get(RelativeTimeValueRanges.class);
    /**
     * Bit flags in the marshalled mask byte; START, END, MIN and MAX record which columns follow
     * in the stream.
     */
    private final static byte COMPRESSED = 0x01, START = 0x02, END = 0x04, MIN = 0x08, MAX = 0x10;
    /**
     * size counts used entries and never exceeds capacity, which is the length every column array
     * is allocated or resized to.
     */
    private int size = 0, capacity = 0;
    /**
     * A null column stands for an entry value of 0 at every index.
     */
    long[] relativeStartTimes;
    long[] relativeEndTimes;
    private float[] relativeMinValues;
    private float[] relativeMaxValues;

    private RelativeTimeValueRanges(final int size, final int capacity, final long[] relativeStartTimes, final long[] relativeEndTimes, final float[] relativeMinValues, final float[] relativeMaxValues) {
        this.size = size;
        this.capacity = capacity;
        this.relativeStartTimes = relativeStartTimes;
        this.relativeEndTimes = relativeEndTimes;
        this.relativeMinValues = relativeMinValues;
        this.relativeMaxValues = relativeMaxValues;
    }

    RelativeTimeValueRanges() {
        this.relativeStartTimes = null;
        this.relativeEndTimes = null;
        this.relativeMinValues = null;
        this.relativeMaxValues = null;
    }

    private void ensureCapacity(final int minCapacity) {
        if (minCapacity <= capacity) return;
        // Growth beyond 20,000,000 entries is refused with an IllegalStateException.
        if (minCapacity > 20_000_000)
            throw new IllegalStateException("minCapacity (" + minCapacity + ") > " + 20_000_000);
        // Capacity grows by half plus one, for example 10 to 16 and 0 to 1; if that is still too
        // small, minCapacity itself is used.
        int newCapacity = capacity * 3 / 2 + 1;
        if (newCapacity < minCapacity) newCapacity = minCapacity;
        setCapacity(newCapacity);
    }

    private void setCapacity(final int newCapacity) {
        assert size <= newCapacity;
        if (newCapacity == capacity) return;
        // Only columns that exist are resized to newCapacity, keeping their first size entries;
        // null columns stay null and are later created at the current capacity.
        if (relativeStartTimes != null)
            this.relativeStartTimes = Clasz.longs.copyOfArrayRange(relativeStartTimes, 0, size, newCapacity);
        if (relativeEndTimes != null)
            this.relativeEndTimes = Clasz.longs.copyOfArrayRange(relativeEndTimes, 0, size, newCapacity);
        if (relativeMinValues != null)
            this.relativeMinValues = Clasz.floats.copyOfArrayRange(relativeMinValues, 0, size, newCapacity);
        if (relativeMaxValues != null)
            this.relativeMaxValues = Clasz.floats.copyOfArrayRange(relativeMaxValues, 0, size, newCapacity);
        this.capacity = newCapacity;
    }

    /**
     * Copies one entry from another instance; a column that is null there reads as 0.
     */
    int addIfAbsentIndexOf(final RelativeTimeValueRanges otherRanges, final int otherIndex) {
        return addIfAbsentIndexOf(
                get(otherRanges.relativeStartTimes, otherIndex),
                get(otherRanges.relativeEndTimes, otherIndex),
                get(otherRanges.relativeMinValues, otherIndex),
                get(otherRanges.relativeMaxValues, otherIndex)
        );
    }

    int addIfAbsentIndexOf(final long startTime, final long endTime, final float minValue, final float maxValue) {
        // An all-zero entry is never stored, and -1 is returned in place of an index.
        if (startTime == 0 && endTime == 0 && minValue == 0 && maxValue == 0) return -1;
        // only the last 100 entries are searched for a duplicate
        final int fromIndex = Math.max(size - 100, 0);
        // The search runs backwards, so the most recent match is returned; an identical entry
        // older than the last 100 is appended again.
        final int index = lastIndexOf(fromIndex, size - fromIndex, startTime, endTime, minValue, maxValue);
        if (index != -1) return index;
        return addIndexOf(startTime, endTime, minValue, maxValue);
    }

    int addIndexOf(final long startTime, final long endTime, final float minValue, final float maxValue) {
        // Capacity is ensured before size is incremented so that every existing column has a slot
        // at the new index.
        ensureCapacity(size + 1);
        final int index = size++;
        setRelativeStartTime(index, startTime);
        setRelativeEndTime(index, endTime);
        setRelativeMinValue(index, minValue);
        setRelativeMaxValue(index, maxValue);
        return index;
    }

    private void setRelativeStartTime(final int index, final long time) {
        long[] array = relativeStartTimes;
        // Writing 0 into a null column is skipped because a null column already reads as 0; the
        // first nonzero value allocates the column at the current capacity, and earlier indices
        // keep reading as 0.
        if (array == null && time == 0) return;
        if (array == null) relativeStartTimes = array = new long[capacity];
        array[index] = time;
    }

    private void setRelativeEndTime(final int index, final long time) {
        long[] array = relativeEndTimes;
        if (array == null && time == 0) return;
        if (array == null) relativeEndTimes = array = new long[capacity];
        array[index] = time;
    }

    private void setRelativeMinValue(final int index, final float value) {
        // NaN is kept out because duplicate lookup compares values with ==, and NaN never equals
        // itself.
        assert !Float.isNaN(value);
        float[] array = relativeMinValues;
        if (array == null && value == 0) return;
        if (array == null) relativeMinValues = array = new float[capacity];
        array[index] = value;
    }

    private void setRelativeMaxValue(final int index, final float value) {
        assert !Float.isNaN(value);
        float[] array = relativeMaxValues;
        if (array == null && value == 0) return;
        if (array == null) relativeMaxValues = array = new float[capacity];
        array[index] = value;
    }

    long getRelativeStartTime(final int index) {
        return get(relativeStartTimes, index);
    }

    long getRelativeEndTime(final int index) {
        return get(relativeEndTimes, index);
    }

    float getRelativeMinValue(final int index) {
        return get(relativeMinValues, index);
    }

    float getRelativeMaxValue(final int index) {
        return get(relativeMaxValues, index);
    }

    private int lastIndexOf(final int fromIndex, final int length, final long startTime, final long endTime, final float minValue, final float maxValue) {
        final long[] relativeStartTimes = this.relativeStartTimes;
        final long[] relativeEndTimes = this.relativeEndTimes;
        final float[] relativeMinValues = this.relativeMinValues;
        final float[] relativeMaxValues = this.relativeMaxValues;
        // Values are read through get, so a null column matches a searched value of 0.
        for (int i = fromIndex + length - 1; i >= fromIndex; i--)
            if (get(relativeStartTimes, i) == startTime &&
                    get(relativeEndTimes, i) == endTime &&
                    get(relativeMinValues, i) == minValue &&
                    get(relativeMaxValues, i) == maxValue) return i;
        return -1;
    }

    private static long get(final long[] array, final int index) {
        if (array == null) return 0;
        return array[index];
    }

    private static float get(final float[] array, final int index) {
        if (array == null) return 0;
        return array[index];
    }

    public void marshall(final FastBufferedOutputStream stream, final float minFloatMax, final float maxFloatMax, final short resolution) throws IOException {
        // An empty instance cannot be marshalled; unmarshall likewise rejects a size of 0 or less.
        if (size == 0) throw new IllegalStateException("Can not marshall empty ranges");
        stream.writeInt(size);
        // Compression is used only when there are more than 10 entries, and the choice is stored
        // in the mask so the reader follows it.
        final boolean compressed = size > 10;
        // Only non-null columns are flagged and written, always in the order start, end, minimum,
        // maximum, which unmarshall reads in the same order.
        final byte mask = getFlags(compressed);
        stream.writeByte(mask);
        if ((mask & START) != 0)
            TimeSeriesArrayPersistence.marshallNonEquidistantTimes(stream, compressed, relativeStartTimes, size, resolution);
        if ((mask & END) != 0)
            TimeSeriesArrayPersistence.marshallNonEquidistantTimes(stream, compressed, relativeEndTimes, size, resolution);
        if ((mask & MIN) != 0)
            TimeSeriesArrayPersistence.marshallFloats(stream, compressed, relativeMinValues, size, minFloatMax, maxFloatMax);
        if ((mask & MAX) != 0)
            TimeSeriesArrayPersistence.marshallFloats(stream, compressed, relativeMaxValues, size, minFloatMax, maxFloatMax);
    }

    private byte getFlags(final boolean compressed) {
        byte mask = 0;
        if (compressed) mask |= COMPRESSED;
        if (relativeStartTimes != null) mask |= START;
        if (relativeEndTimes != null) mask |= END;
        if (relativeMinValues != null) mask |= MIN;
        if (relativeMaxValues != null) mask |= MAX;
        return mask;
    }

    void unmarshall(final FastBufferedInputStream stream, final short resolution) throws IOException {
        final int size = stream.readInt();
        if (size <= 0) throw new IOException("Illegal format; size <= 0;" + size);
        // Existing arrays are reused and grown only if the incoming size exceeds the capacity.
        ensureCapacity(size);
        this.size = size;
        final byte mask = stream.readByte();
        final boolean isCompressed = (mask & COMPRESSED) != 0;
        // A column present in the stream is created if needed and filled; a column absent from the
        // stream that already exists has its first size entries zeroed, so values from earlier use
        // do not show through.
        if ((mask & START) != 0) {
            if (relativeStartTimes == null) relativeStartTimes = new long[capacity];
            TimeSeriesArrayPersistence.readIrregularTimes(stream, isCompressed, relativeStartTimes, size, resolution, Period.ANY_TIME, null);
        } else if (relativeStartTimes != null) Arrays.fill(relativeStartTimes, 0, size, 0L);
        if ((mask & END) != 0) {
            if (relativeEndTimes == null) relativeEndTimes = new long[capacity];
            TimeSeriesArrayPersistence.readIrregularTimes(stream, isCompressed, relativeEndTimes, size, resolution, Period.ANY_TIME, null);
        } else if (relativeEndTimes != null) Arrays.fill(relativeEndTimes, 0, size, 0L);
        if ((mask & MIN) != 0) {
            if (relativeMinValues == null) relativeMinValues = new float[capacity];
            TimeSeriesArrayPersistence.readFloats(stream, isCompressed, relativeMinValues, size, IntRange.create(0, size - 1));
        } else if (relativeMinValues != null) Arrays.fill(relativeMinValues, 0, size, 0f);
        if ((mask & MAX) != 0) {
            if (relativeMaxValues == null) relativeMaxValues = new float[capacity];
            TimeSeriesArrayPersistence.readFloats(stream, isCompressed, relativeMaxValues, size, IntRange.create(0, size - 1));
        } else if (relativeMaxValues != null) Arrays.fill(relativeMaxValues, 0, size, 0f);
    }

    @Override
    public RelativeTimeValueRanges duplicate() {
        // The copy's capacity equals size, and null columns stay null in the copy.
        return new RelativeTimeValueRanges(size, size, copyOf(relativeStartTimes, size), copyOf(relativeEndTimes, size), copyOf(relativeMinValues, size), copyOf(relativeMaxValues, size));
    }

    private static float[] copyOf(final float[] array, final int size) {
        if (array == null) return null;
        return Clasz.floats.copyOfArrayRange(array, 0, size);
    }

    private static long[] copyOf(final long[] array, final int size) {
        if (array == null) return null;
        return Clasz.longs.copyOfArrayRange(array, 0, size);
    }

    public void clear() {
        // Only size is reset and the arrays are kept; later adds overwrite old slots, because a
        // zero written into an existing array is stored instead of skipped.
        size = 0;
    }

    /**
     * Compares one entry of each instance column by column; a null column counts as 0 on either
     * side.
     */
    public static boolean equals(final RelativeTimeValueRanges thisRanges, final int thisIndex, final RelativeTimeValueRanges thatRanges, final int thatIndex) {
        if (get(thisRanges.relativeStartTimes, thisIndex) != get(thatRanges.relativeStartTimes, thatIndex)) return false;
        if (get(thisRanges.relativeEndTimes, thisIndex) != get(thatRanges.relativeEndTimes, thatIndex)) return false;
        if (get(thisRanges.relativeMinValues, thisIndex) != get(thatRanges.relativeMinValues, thatIndex)) return false;
        if (get(thisRanges.relativeMaxValues, thisIndex) != get(thatRanges.relativeMaxValues, thatIndex)) return false;
        return true;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    @Override
    public long getMemorySize() {
        // An instance already counted in the current measurement contributes 0, so shared
        // references are not counted twice.
        if (MemorySizeUtils.isAlreadyCounted(this)) return 0;
        return clasz.getShallowMemorySize() + MemorySizeUtils.sizeOf(relativeStartTimes) + MemorySizeUtils.sizeOf(relativeEndTimes) + MemorySizeUtils.sizeOf(relativeMinValues) + MemorySizeUtils.sizeOf(relativeMaxValues);
    }
}
