/*
 * Converts a time series array to and from a versioned binary stream, and can read back only the
 * slice selected by a wanted period or index range. The stream opens with a length-prefixed tag, a
 * version string, an optionals bit mask from version 10 on, a compressed flag, the size and the
 * time step; getPeriod and getSize walk exactly that order. The section readers must be called in
 * the same order the writers emitted their sections. Writers pick the lowest version that holds
 * every optional set in the mask, and isOptionalWritten tells readers which sections exist.
 * Compression scratch arrays are cached through ThreadLocalCache and reused across calls.
 */
package nl.ixvodex.util.timeseries;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.DataFormatException;

import javax.annotation.Nullable;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.BinaryUtils;
import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.BytesSegment;
import nl.ixvodex.util.BytesSegmentResource;
import nl.ixvodex.util.BytesSegmentsOutput;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.CompressUtils;
import nl.ixvodex.util.Cursor;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.FloatRange;
import nl.ixvodex.util.IndexedExtendOnlyHashSet;
import nl.ixvodex.util.IntArrayBuilder;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.IntIntMap;
import nl.ixvodex.util.IntRange;
import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.LongLongMap;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.NumberType;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertyType;
import nl.ixvodex.util.PropertyUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.ThreadLocalCache;
import nl.ixvodex.util.UniqueList;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.FastBufferedOutputStream;
import nl.ixvodex.util.output.IntegerOutput;
import nl.ixvodex.util.output.Output;
import nl.ixvodex.util.ratingcurve.RatingCurve;
import nl.ixvodex.util.ratingcurve.RatingCurveType;
import nl.ixvodex.util.scalars.ScalarMap;

final class TimeSeriesArrayPersistence {

    /**
     * Byte forms of the two tags a stream may start with. checkTag and isTimeSeriesArrayStream
     * accept either one, each preceded by an unsigned 16-bit byte count.
     */
    private static final byte[] TAG = "TimeSeriesArray".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SMALL_TAG = "TSA".getBytes(StandardCharsets.UTF_8);

    /**
     * Bits of the optionals mask written from version 10 on. Each is a distinct power of two, so
     * getOptionals ORs them together and readers test them with AND, mostly through
     * isOptionalWritten. COMPRESSED and TIME_STEP only mean something inside that mask, because
     * older versions store a compressed boolean and always store the time step.
     */
    private static final short COMPRESSED = 1;
    private static final short TIME_STEP = 2;
    static final short VALUE_SOURCES = 4;
    static final short FLAG_SOURCES = 8;
    static final short FLAG_SOURCE_COLUMNS = 16;
    static final short STATES = 32;
    static final short OUT_OF_DETECTION = 64;
    static final short COMMENTS = 128;
    static final short USERS = 256;
    static final short PROPERTIES = 512;
    static final short RANGES = 1024;
    /**
     * When set, irregular time deltas are stored in milliseconds instead of whole seconds, so
     * decoders multiply by 1 rather than 1000.
     */
    private static final short TIMES_NOT_ROUNDED_ON_THE_SECOND = 2048;
    /**
     * When set, text resource bytes go to the BytesSegmentsOutput instead of inline. Readers then
     * find them in a shared BytesSegmentResource through a cursor.
     */
    private static final short SEGMENTED_TEXT_RESOURCE = 4096;

    /**
     * Scratch arrays for compressed output, for the byte form of int or float data during
     * compression and expansion, and for irregular time deltas. The getters below return the
     * cached array whenever it is long enough, so it may be longer than requested, hold old data,
     * and be handed out again by a later call. Callers therefore use it only within one call. The
     * three caches are separate, so one call can hold a compress buffer and a byte-int buffer at
     * once, as marshallInts does.
     */
    private static final ThreadLocalCache<byte[]> BYTE_COMPRESS_BUFFER_CACHE = new ThreadLocalCache<byte[]>();
    private static final ThreadLocalCache<byte[]> BYTE_INT_BUFFER_CACHE = new ThreadLocalCache<byte[]>();
    private static final ThreadLocalCache<int[]> DELTA_SECONDS_BUFFER_CACHE = new ThreadLocalCache<int[]>();

    private TimeSeriesArrayPersistence() {
    }

    /**
     * Checks a peeked header for either tag: the first two bytes give the tag length and the tag
     * bytes follow. A header shorter than two bytes, or one whose declared length exceeds the
     * header, is rejected before any comparison. For example, a length of 3 followed by the three
     * bytes of the short tag matches.
     */
    static boolean isTimeSeriesArrayStream(byte[] header) {
        if (header.length < 2) return false;
        final int length = BinaryUtils.getUnsignedShort(header, 0);
        if (length > header.length)
            return false;
        if (ByteArrayUtils.equals(header, 2, length, SMALL_TAG, 0, SMALL_TAG.length))
            return true;
        return ByteArrayUtils.equals(header, 2, length, TAG, 0, TAG.length);
    }

    // readers

    static void checkTag(FastBufferedInputStream in) throws IOException {
        // tag="TimeSeriesArray" or "TSA"
        final int length = in.readUnsignedShort();
        // getDirectBytes returns an array and, through this output, the position where the
        // requested bytes start in it. That is why every comparison and the error text read from
        // offset.get() rather than from zero.
        final IntegerOutput offset = Output.of(0);
        final byte[] bytes = in.getDirectBytes(length, offset);
        if (ByteArrayUtils.equals(bytes, offset.get(), length, SMALL_TAG, 0, SMALL_TAG.length)) return;
        if (ByteArrayUtils.equals(bytes, offset.get(), length, TAG, 0, TAG.length)) return;
        throw new IOException("Illegal format; TimeSeriesArray tag missing;" + new String(bytes, offset.get(), length, StandardCharsets.UTF_8));
    }

    static int parseVersion(FastBufferedInputStream in) throws IOException {
        // version="x.y or xy.y"
        final int versionStringSize = in.readUnsignedShort();
        final IntegerOutput offset = Output.of(0);
        final byte[] bytes = in.getDirectBytes(versionStringSize, offset);

        // Hardcode this version parsing
        final byte d1 = (versionStringSize == 4 ? bytes[offset.get() + 0] : (byte) '0');
        final byte d2 = (versionStringSize == 3 || versionStringSize == 4 ? bytes[offset.get() + versionStringSize - 3] : (byte) 'x');
        final byte c = (versionStringSize == 3 || versionStringSize == 4 ? bytes[offset.get() + versionStringSize - 2] : (byte) 'x');
        final byte d3 = (versionStringSize == 3 || versionStringSize == 4 ? bytes[offset.get() + versionStringSize - 1] : (byte) 'x');
        final int versionNr = (d1 - '0') * 10 + (d2 - '0');

        // Only versions 1 to 13 with minor digit 0 are accepted. A non-digit, a missing dot,
        // another minor digit or an out-of-range number ends in an IOException quoting the raw
        // string.
        if (!(TextUtils.isDigit((char) d1) && TextUtils.isDigit((char) d2)) || c != '.' || d3 != '0' || versionNr < 1 || versionNr > 13)
            throw new IOException("Illegal format; Unknown version format;"
                    + new String(bytes, offset.get(), versionStringSize, StandardCharsets.UTF_8));
        return versionNr;
    }

    static TimeStep parseTimeStep(TimeStep timeStep, FastBufferedInputStream in, int version, short optionals) throws IOException {
        // timeStepType, maximumStepMillis
        final int code = version >= 10 && (optionals & TIME_STEP) == 0 ? -1 : in.readInt();
        if (code == -1) {
            if (timeStep == null) throw new IOException("Time step is missing, when not marshalled time step should be passed as argument");
            return timeStep;
        }
        final TimeStepType timeStepType = TimeStepType.getByIntId(code);
        if (timeStepType == null) throw new IOException("Illegal format; Unknown time step type int id;" + code);
        // A caller-supplied step must have the same type as the stored one, and its value then
        // wins over the stored value.
        if (timeStep != null && timeStep.getType() != timeStepType)
            throw new IOException("Illegal format;  Expected time step " + timeStep.getType() + " found time step " + timeStepType);

        // For this type the stored step is skipped as two longs instead of being unmarshalled.
        // This keeps the stream aligned without building an object that would be thrown away.
        if (timeStepType == TimeStepType.SIMPLE_EQUIDISTANT && timeStep != null) {
            in.skipNBytes(2 * Long.BYTES);
            return timeStep; // overrule read time step with given time step
        }

        // Otherwise the stored step is unmarshalled even when the given step will be returned,
        // since that is how the stream moves past it. Only with assertions enabled are the two
        // compared, by maximum step.
        final TimeStep readTimeStep = timeStepType.getUnmarshaller().unmarshal(in);
        if (timeStep == null) return readTimeStep;

        assert timeStep.getMaximumStepMillis() == readTimeStep.getMaximumStepMillis();
        return timeStep; // overrule read time step with given time step
    }

    /**
     * Reads a flags section written by marshallFlags into flags[0..fromWanted.size()), whatever
     * the wanted offset in the series. A first byte of 100 means the full array follows and
     * readBytes slices it. A 0 clears the slice, and any other byte is the value of every flag,
     * filled without further reads.
     */
    static void readFlags(FastBufferedInputStream in, boolean compressed, byte[] flags, int size, IntRange fromWanted) throws IOException {
        // first byte: 100 = array follows, otherwise the constant flag value
        final byte first = in.readByte();
        if (first == (byte) 100)
            readBytes(in, compressed, flags, size, fromWanted);
        else if (first == (byte) 0)
            ByteArrayUtils.clear(flags, 0, fromWanted.size());
        else
            Arrays.fill(flags, 0, fromWanted.size(), first);
    }

    /**
     * Reads a sources section written by marshallSources and returns null when the first byte is
     * 0, meaning no sources. The array is reused only when its length is exactly maxSize,
     * otherwise a new one is made, so callers must take the returned array. Before version 9 any
     * non-zero first byte is followed by the full array; from version 9 only 99 is, and any other
     * value fills the slice as a constant.
     */
    static byte[] readSources(FastBufferedInputStream in, boolean compressed, byte[] sources,
                              int size, int maxSize, int version, IntRange fromWanted) throws IOException {
        // first byte: 0 = none, 99 = array follows, otherwise the constant source value (version >= 9)
        final byte first = in.readByte();
        if (first == (byte) 0) return null; // NONE
        if (sources == null || sources.length != maxSize) sources = new byte[maxSize];
        if (version < 9 || first == (byte) 99)
            readBytes(in, compressed, sources, size, fromWanted);
        else
            Arrays.fill(sources, 0, fromWanted.size(), first);
        return sources;
    }

    static byte[][] readFlagSourceColumns(FastBufferedInputStream in, boolean compressed, byte[][] flagSourceColumns,
                                          int size, int maxSize, int version, IntRange fromWanted) throws IOException {
        // The column count is one unsigned byte, matching marshallFlagSourceColumns. Existing
        // columns are passed on by position so readSources can reuse them, and any column may come
        // back null.
        final int flagSourceColumnsLength = in.readByte() & 0xff;
        if (flagSourceColumnsLength == 0) return Clasz.byteArrays.emptyArray();
        final byte[][] newFlagSourceColumns = new byte[flagSourceColumnsLength][];
        for (int i = 0; i < newFlagSourceColumns.length; i++) {
            final byte[] column = i < flagSourceColumns.length ? flagSourceColumns[i] : null;
            newFlagSourceColumns[i] = readSources(in, compressed, column, size, maxSize, version, fromWanted);
        }
        return newFlagSourceColumns;
    }

    /**
     * Allocates maxSize entries but fills only the first fromWanted.size(); the rest stay 0.
     */
    static byte[] readBytes(FastBufferedInputStream in, boolean compressed, int size, int maxSize, IntRange fromWanted) throws IOException {
        final byte[] bytes = new byte[maxSize];
        readBytes(in, compressed, bytes, size, fromWanted);
        return bytes;
    }

    /**
     * Reads one byte section of size entries and keeps the fromWanted slice, leaving the stream
     * just past the section either way. Uncompressed, the bytes around the slice are skipped: for
     * size 10 and wanted 3..5 it skips 3, reads 3 and skips 10-1-5 = 4. Compressed, an int length
     * precedes a block that is expanded only for the wanted range.
     */
    static void readBytes(FastBufferedInputStream in, boolean compressed, byte[] bytes, int size, IntRange fromWanted) throws IOException {
        assert size > fromWanted.getMaxInt();
        if (!compressed) {
            // Case 1: raw values
            in.skipNBytes(fromWanted.getMinInt());
            in.readFully(bytes, 0, fromWanted.size());
            in.skipNBytes(size - 1L - fromWanted.getMaxInt());
            return;
        }

        // dataLength
        final int dataLength = in.readInt();

        // array
        final IntegerOutput dataOffset = Output.of(0);
        // Taking the whole block with getDirectBytes moves the stream past it, even though only
        // part of it is expanded.
        final byte[] data = in.getDirectBytes(dataLength, dataOffset);
        try {
            CompressUtils.expand(data, dataOffset.get(), dataLength, bytes, 0, fromWanted.size(), fromWanted);
        } catch (DataFormatException e) {
            // Expansion failures from CompressUtils surface as IOException, like every other
            // format error here.
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Allocates maxSize ints and fills the first fromWanted.size() through the private readInts.
     */
    static int[] readInts(FastBufferedInputStream in, boolean compressed, int size, int maxSize, IntRange fromWanted) throws IOException {
        final int[] ints = new int[maxSize];
        readInts(in, compressed, ints, size, fromWanted);
        return ints;
    }

    /**
     * Reads property indices stored as one byte per entry, the layout marshallProperties uses
     * before version 13. Every entry of the maxSize array is converted, not only the wanted slice,
     * so entries past the slice come out as 0.
     */
    static int[] readOldFormatPropertiesIndices(FastBufferedInputStream in, boolean compressed, int size, int maxSize, IntRange fromWanted)
            throws IOException {
        final byte[] bytes = readBytes(in, compressed, size, maxSize, fromWanted);
        final int[] indices = new int[maxSize];
        for (int i = 0; i < indices.length; i++) {
            int index = bytes[i] & 0xff;
            if (index == 255) index = 0; // converts 255 to 0 which is NONE;
            indices[i] = index;
        }
        return indices;
    }

    /**
     * Int counterpart of readBytes with 4-byte entries. Skip lengths are multiplied by
     * Integer.BYTES in long arithmetic, so large series do not overflow an int. The values are
     * indices, so any negative one in the wanted slice is rejected as corrupt on both the raw and
     * the compressed path.
     */
    private static void readInts(FastBufferedInputStream in, boolean compressed, int[] ints, int size, IntRange fromWanted) throws IOException {
        if (!compressed) {
            // Case 1: raw values
            in.skipNBytes(fromWanted.getMinInt() * (long) Integer.BYTES);
            final IntegerOutput bytesOffset = Output.of(0);
            BinaryUtils.copy(in.getDirectBytes(fromWanted.size() * Integer.BYTES, bytesOffset), bytesOffset.get(), fromWanted.size() * Integer.BYTES, ints, 0, fromWanted.size(), NumberType.INT32, 0);
            in.skipNBytes((size - 1 - fromWanted.getMaxInt()) * (long) Integer.BYTES);
            if (IntArrayUtils.containsNegative(ints, 0, fromWanted.size()))
                throw new IOException("Negative index detected");
            return;
        }

        // dataLength
        final int dataLength = in.readInt();

        // array
        final IntegerOutput dataOffset = Output.of(0);
        final byte[] data = in.getDirectBytes(dataLength, dataOffset);
        try {
            // Expansion needs a byte scratch area of four bytes per wanted int, taken from the
            // byte-int cache.
            CompressUtils.expand(data, dataOffset.get(), dataLength, ints, 0, fromWanted.size(), getByteIntBuffer(fromWanted.size() * Integer.BYTES), fromWanted);
        } catch (DataFormatException e) {
            throw new IOException(e.getMessage(), e);
        }
        if (IntArrayUtils.containsNegative(ints, 0, fromWanted.size()))
            throw new IOException("Negative index detected");
    }

    /**
     * Returns null rather than an empty list when the stored count is 0.
     */
    static UniqueList<String> readUniqueStrings(FastBufferedInputStream in, int maxLength) throws IOException {
        String[] strings = readStringArray(in, maxLength);
        return strings.length == 0 ? null : Clasz.strings.newUniqueList(strings);
    }

    /**
     * Reads an int count and that many strings, keeping at most maxLength and skipping the rest;
     * negative counts are rejected. With maxLength Integer.MAX_VALUE each string is read with
     * readUTF. Otherwise each is an unsigned-short length plus bytes decoded as UTF-8 and
     * interned. ASCII bytes with a non-zero hash are first looked up with
     * TextUtils.getInternFromLatin, and a new String is built only when that lookup gives null.
     */
    private static String[] readStringArray(FastBufferedInputStream in, int maxLength) throws IOException {
        // stringCount
        // string[]

        int size = in.readInt();
        if (size < 0) throw new IOException("Illegal format; string count < 0;" + size);
        if (size == 0) return Clasz.strings.emptyArray();
        String[] strings = new String[Math.min(size, maxLength)];
        for (int i = 0; i < strings.length; i++) {
            if (maxLength == Integer.MAX_VALUE) {
                strings[i] = in.readUTF();
            } else {
                int length = in.readUnsignedShort();
                IntegerOutput offset = Output.of(0);
                byte[] bytes = in.getDirectBytes(length, offset);
                int hash = getAsciiHash(bytes, offset.get(), length);
                String internFromLatin = hash == 0 ? null : TextUtils.getInternFromLatin(hash, bytes, offset.get(), length);
                if (internFromLatin == null)
                    internFromLatin = TextUtils.intern(new String(bytes, offset.get(), length, StandardCharsets.UTF_8));
                strings[i] = internFromLatin;
            }
        }
        // Strings beyond maxLength are skipped by their 2-byte length prefix, so the stream ends
        // after the whole array.
        for (int i = strings.length; i < size; i++) {
            in.skipNBytes(in.readUnsignedShort());
        }
        return strings;
    }

    /**
     * Computes the same 31-based hash String.hashCode gives for ASCII text; for example "ab" gives
     * 97*31+98 = 3105. It returns 0 as soon as a byte is negative, that is outside ASCII, and
     * readStringArray skips the intern lookup for 0.
     */
    private static int getAsciiHash(byte[] bytes, int offset, int length) {
        int h = 0;
        for (int i = offset, toOffset = offset + length; i < toOffset; i++) {
            byte b = bytes[i];
            if (b < 0) return 0;
            h = 31 * h + b;
        }
        return h;
    }

    /**
     * Reads what marshallProperties writes before its indices: a count, one string table shared by
     * all entries, then each Properties encoded against that table. A count of 0 returns null. A
     * negative count, or one above 100,000,000, throws IllegalArgumentException rather than
     * IOException. One builder is passed to every readProperties call.
     */
    static UniqueList<Properties> readUniqueProperties(FastBufferedInputStream in) throws IOException {
        // propertiesCount
        // uniqueString[] (references in properties)
        // properties+[] (plus means one ore more)
        final int propertiesCount = in.readInt();
        ExceptionUtils.illegalArgumentWhen(propertiesCount < 0 || propertiesCount > 100_000_000,
                "Illegal property count %d", propertiesCount);
        if (propertiesCount == 0) return null;

        String[] strings = readStringArray(in, Integer.MAX_VALUE);
        UniqueList<Properties> properties = Properties.clasz.newUniqueList(propertiesCount);
        Properties.Builder builder = new Properties.Builder();
        for (int i = 0; i < propertiesCount; i++) {
            properties.add(PropertyUtils.readProperties(in, strings, builder));
        }
        return properties;
    }

    /**
     * Dispatches on the time step: irregular series store every time, equidistant ones only their
     * start and end. The returned range holds full-series indices of the times copied to
     * times[0..], or IntRange.NONE when nothing overlaps. For irregular times only the copied
     * slice is checked to be ascending.
     */
    static IntRange readTimes(FastBufferedInputStream in, boolean compressed, TimeStep timeStep,
                              long[] times, int size, Period fromWantedPeriod, short optionals) throws IOException {
        if (timeStep == IrregularTimeStep.INSTANCE) {
            IntRange fromWanted = readIrregularTimes(in, compressed, times, size, optionals, fromWantedPeriod, null);
            if (!LongArrayUtils.isAscending(times, 0, fromWanted.size()))
                throw new IOException("Time series corrupt, times not ascending");
            return fromWanted;
        } else {
            return readEquidistantTimes(in, timeStep, times, size, fromWantedPeriod);
        }
    }

    /**
     * Reads an irregular times section. A non-zero int length means a compressed delta block
     * preceded by the start time; a length of 0, or an uncompressed stream with no length at all,
     * means size raw longs. When fromWantedPeriod is Period.MAX_VALUE only the period is wanted:
     * the first and last longs are read, the rest skipped, times is left untouched and NONE is
     * returned. A non-null timePeriod receives the series period.
     */
    static IntRange readIrregularTimes(FastBufferedInputStream in, boolean compressed, long[] times, int size,
                                       short optionals, Period fromWantedPeriod, Output<Period> timePeriod) throws IOException {
        // dataLengthTimes
        // times

        final int dataLengthTimes = compressed ? in.readInt() : 0;
        if (dataLengthTimes != 0) {
            final long startTime = in.readLong();
            final IntegerOutput dataOffset = Output.of(0);
            final byte[] data = in.getDirectBytes(dataLengthTimes, dataOffset);
            try {
                return expandIrregularTimeStepDeltas(data, dataOffset.get(), dataLengthTimes, times, size, optionals, startTime, fromWantedPeriod, timePeriod);
            } catch (DataFormatException e) {
                throw new IOException(e.getMessage(), e);
            }
        } else if (fromWantedPeriod == Period.MAX_VALUE) {
            final long startTime = in.readLong();
            if (size == 1) {
                if (timePeriod != null) timePeriod.set(Period.create(startTime));
                return IntRange.NONE;
            }
            in.skipNBytes((size - 2) * (long) Long.BYTES);
            final long endTime = in.readLong();
            if (timePeriod != null) timePeriod.set(Period.create(startTime, endTime));
            return IntRange.NONE;
        } else {
            // On the raw path times must hold at least size entries, because all of them are read
            // before slicing. The wanted slice is then moved to the front of the array.
            IntegerOutput offset = Output.of(0);
            BinaryUtils.copy(in.getDirectBytes(size * Long.BYTES, offset), offset.get(), size * Long.BYTES, times, 0, size, NumberType.INT64, ByteOrder.BIG_ENDIAN);
            if (timePeriod != null) timePeriod.set(Period.create(times[0], times[size - 1]));
            if (!fromWantedPeriod.isAnyTimeCommon(times[0], times[size - 1]))
                return IntRange.NONE;
            // When there is no exact match, both bounds include one neighbouring time outside the
            // wanted period, as getStartIndex and getEndIndex show.
            final int startIndex = getStartIndex(times, 0, size, fromWantedPeriod.getStartTime());
            final int endIndex = getEndIndex(times, 0, size, fromWantedPeriod.getEndTime());
            LongArrayUtils.arraycopy(times, startIndex, times, 0, endIndex - startIndex + 1);
            return IntRange.create(startIndex, endIndex);
        }
    }

    /**
     * Equidistant series store only their first and last time, so the times are rebuilt. For
     * fixed-millisecond steps the size must equal (end - start) / step + 1; for example start 0,
     * end 3,600,000 and step 900,000 give 5, and the slice is then computed arithmetically. Other
     * steps take a full time array from UnmodifiableTimesArrayPool, require its last entry to
     * equal the stored end, and slice it by binary search.
     */
    private static IntRange readEquidistantTimes(FastBufferedInputStream in, TimeStep timeStep, long[] times, int size, Period fromWantedPeriod) throws IOException {
        // startTime
        // endTime

        final long startTime = in.readLong();
        final long endTime = in.readLong();
        if (!fromWantedPeriod.isAnyTimeCommon(startTime, endTime)) return IntRange.NONE;
        if (timeStep.isEquidistantMillis()) {
            if (size != (endTime - startTime) / timeStep.getStepMillis() + 1)
                throw new IOException("Time series corrupt, size " + size + " does not match number of time steps in period " + timeStep.getNrOfTimesInPeriod(Period.create(startTime, endTime)));
            final IntRange fromWanted = getEquidistantMillisRange(startTime, endTime, size, timeStep.getStepMillis(), fromWantedPeriod);
            assert !fromWanted.isNone();
            fillTimes(times, startTime, timeStep.getStepMillis(), fromWanted);
            return fromWanted;
        }

        long[] fullTimes = UnmodifiableTimesArrayPool.get(size, timeStep, startTime);
        assert fullTimes[0] == startTime;
        if (fullTimes[size - 1] != endTime)
            throw new IOException("Time series corrupt, size " + size + " does not match number of time steps in period " + timeStep.getNrOfTimesInPeriod(Period.create(startTime, endTime)));

        final int startIndex = getStartIndex(fullTimes, 0, size, fromWantedPeriod.getStartTime());
        final int endIndex = getEndIndex(fullTimes, 0, size, fromWantedPeriod.getEndTime());
        LongArrayUtils.arraycopy(fullTimes, startIndex, times, 0, endIndex - startIndex + 1);
        return IntRange.create(startIndex, endIndex);
    }

    /**
     * Finds the first index to keep: an exact match, otherwise the time just before the wanted
     * start, so the period is bracketed. For times 0,10,20,30 and a start of 15, binarySearch
     * gives insertion point 2 and 1 is returned. Long.MIN_VALUE means no lower bound.
     */
    private static int getStartIndex(long[] times, int offset, int size, long fromWantedStartTime) {
        if (fromWantedStartTime == Long.MIN_VALUE) return offset;
        final int found = Arrays.binarySearch(times, offset, size, fromWantedStartTime);
        if (found >= 0) return found; // found at exact start index
        final int insertionIndex = -(found + 1);
        if (insertionIndex == 0) return 0;
        return insertionIndex - 1; // return range start -1 unless minus is start of time series
    }

    /**
     * Finds the last index to keep: an exact match, otherwise the first time after the wanted end,
     * clamped to the last index. For times 0,10,20,30 and an end of 25, insertion point 3 is
     * returned; together with a start of 15 the slice is 10,20,30. Long.MAX_VALUE means no upper
     * bound.
     */
    private static int getEndIndex(long[] times, int offset, int size, long fromWantedEndTime) {
        if (fromWantedEndTime == Long.MAX_VALUE) return (offset + size - 1);
        final int found = Arrays.binarySearch(times, offset, size, fromWantedEndTime);
        if (found >= 0) return found; // found at exact end time (corresponds with toIndex
        final int insertionIndex = -(found + 1);
        if (insertionIndex == offset + size) return offset + size - 1; // beyond last entry of time series
        return insertionIndex; // range end (toIndex is end  time minus 1
    }

    /**
     * Reads scalar maps as marshallScalarMaps writes them: an int count of null entries, then each
     * non-null map, preceded by its index only when that count is non-zero. Every stored map is
     * unmarshalled, even outside the wanted range, because each one is decoded against the
     * previous non-null map. Wanted entries are packed from scalarMaps[0].
     */
    static void readScalars(FastBufferedInputStream in, BytesSegmentResource strings, Cursor startPosition,
                            ScalarMap[] scalarMaps, int size, IntRange fromWanted) throws IOException {
        // null_count (0 when every entry is present)
        // scalar_maps+

        final int compactScalarMapSize = in.readInt();
        if (compactScalarMapSize == 0) {
            ScalarMap previous = null;
            int outIndex = 0;
            for (int i = 0; i < size; i++) {
                ScalarMap scalarMap = ScalarMap.unmarshal(in, strings, startPosition, previous);
                if (fromWanted.contains(i)) scalarMaps[outIndex++] = scalarMap;
                previous = scalarMap;
            }
        } else {
            ScalarMap previous = null;
            int index = 0, outIndex = 0;
            for (int i = 0, to = size - compactScalarMapSize; i < to; i++) {
                int scalarMapIndex = in.readInt();
                while (index != scalarMapIndex) {
                    if (fromWanted.contains(index)) scalarMaps[outIndex++] = null;
                    index++;
                }
                ScalarMap scalarMap = ScalarMap.unmarshal(in, strings, startPosition, previous);
                if (fromWanted.contains(index++)) scalarMaps[outIndex++] = scalarMap;
                previous = scalarMap;
            }
        }
    }

    /**
     * Same layout and gap handling as readScalars, plus an int before each coverage that
     * marshallCoverages writes as 0 and that is read and dropped here. fromGeometry is passed to
     * every unmarshal call.
     */
    static void readCoverages(FastBufferedInputStream in, BytesSegmentResource strings, Cursor startPosition, @Nullable Geometry fromGeometry,
                              Coverage[] coverages, int size, IntRange fromWanted) throws IOException {
        // null_count (0 when every entry is present)
        // coverage+

        final int compactCoverageSize = in.readInt();
        if (compactCoverageSize == 0) {
            Coverage previous = null;
            int outIndex = 0;
            for (int i = 0; i < size; i++) {
                int ignore = in.readInt(); // coverage size
                Coverage coverage = Coverage.unmarshal(in, strings, startPosition, previous, fromGeometry);
                if (fromWanted.contains(i)) coverages[outIndex++] = coverage;
                previous = coverage;
            }
        } else {
            Coverage previous = null;
            int index = 0, outIndex = 0;
            for (int i = 0, to = size - compactCoverageSize; i < to; i++) {
                int coverageIndex = in.readInt();
                while (index != coverageIndex) {
                    if (fromWanted.contains(index)) coverages[outIndex++] = null;
                    index++;
                }
                int ignore = in.readInt(); // coverage size
                Coverage coverage = Coverage.unmarshal(in, strings, startPosition, previous, fromGeometry);
                if (fromWanted.contains(index++)) coverages[outIndex++] = coverage;
                previous = coverage;
            }
        }
    }

    /**
     * Same null-count layout as readScalars, but each curve carries an int type id whose
     * unmarshaller reads the rest, and curves are not decoded against a previous one. An unknown
     * type id throws.
     */
    static void readRatingCurves(FastBufferedInputStream in, RatingCurve[] ratingCurves, int size, IntRange fromWanted) throws IOException {
        // null_count (0 when every entry is present)
        // rating_curve+

        int compactRatingCurvesSize = in.readInt();
        if (compactRatingCurvesSize == 0) {
            // Here index counts output slots, not series positions.
            int index = 0;
            for (int i = 0; i < size; i++) {
                int typeIndex = in.readInt();
                RatingCurveType type = RatingCurveType.getByIntId(typeIndex);
                if (type == null) throw new IOException("Unknown rating curve type " + typeIndex);
                RatingCurve ratingCurve = type.getUnmarshaller().unmarshal(in);
                if (fromWanted.contains(i)) ratingCurves[index++] = ratingCurve;
            }
        } else {
            int index = 0, outIndex = 0;
            for (int i = 0, to = size - compactRatingCurvesSize; i < to; i++) {
                int ratingCurveIndex = in.readInt();
                while (index != ratingCurveIndex) {
                    if (fromWanted.contains(index)) ratingCurves[outIndex++] = null;
                    index++;
                }
                int typeIndex = in.readInt();
                RatingCurveType type = RatingCurveType.getByIntId(typeIndex);
                if (type == null) throw new IOException("Unknown rating curve type " + typeIndex);
                RatingCurve ratingCurve = type.getUnmarshaller().unmarshal(in);
                if (fromWanted.contains(index++)) ratingCurves[outIndex++] = ratingCurve;
            }
        }
    }

    /**
     * Parses the header of a compressed irregular delta block: a four-byte number type field, a
     * common base added to every delta, a byte choosing raw (0) or run-length (1) deltas, the data
     * byte count when run-length, and a byte with the delta width. The byte count must equal (size
     * - 1) times the width, one delta per pair of neighbouring times. Deltas are in seconds unless
     * TIMES_NOT_ROUNDED_ON_THE_SECOND is set, so a base of 3600 plus a stored 0 steps 3,600,000
     * ms.
     */
    private static IntRange expandIrregularTimeStepDeltas(byte[] values, int offset, int length, long[] toTimes, int size,
                                                          short optionals, long startTime, Period fromWantedPeriod, Output<Period> timePeriod)
            throws DataFormatException {
        // A wanted period that ends before the first time cannot overlap, so nothing is decoded
        // and timePeriod stays unset.
        if (fromWantedPeriod.getEndTime() < startTime)
            return IntRange.NONE;

        final NumberType deltaType = CompressUtils.getNumberType(values, offset, length);
        offset += Integer.BYTES;
        length -= Integer.BYTES;

        final int commonBase = BinaryUtils.getInt(values, offset);
        offset += Integer.BYTES;
        length -= Integer.BYTES;

        final int compressedByte = values[offset++];
        length--;
        if (compressedByte != 0 && compressedByte != 1)
            throw new DataFormatException("compressedByte != 0 && compressedByte != 1:" + compressedByte);

        final int byteSize;
        if (compressedByte == 0) {
            // The one subtracted is the delta width byte that still lies ahead of the data.
            byteSize = length - 1;    // No size saved, remainder
        } else {
            byteSize = BinaryUtils.getInt(values, offset);
            offset += Integer.BYTES;
            length -= Integer.BYTES;
        }
        if (byteSize % deltaType.getSize() != 0)
            throw new DataFormatException("byteSize % numberType.getSize() != 0");
        if ((size - 1) * deltaType.getSize() != byteSize)
            throw new IllegalArgumentException("(size - 1) * numberType.getSize() != byteSize");

        final byte deltaSize = values[offset++];
        length--;
        assert deltaType.getSize() == deltaSize;

        final long multiplier = (optionals & TIMES_NOT_ROUNDED_ON_THE_SECOND) != 0 ? 1L : 1000L;
        if (compressedByte == 0)
            return convertDeltasToMillis(values, offset, length, toTimes, size, startTime, fromWantedPeriod, deltaType, commonBase, multiplier, timePeriod);
        else
            return expandDeltasToMillis(values, offset, length, toTimes, size, startTime, fromWantedPeriod, deltaType, commonBase, multiplier, timePeriod);
    }

    /**
     * Writes fromWanted.size() times into times[0..], starting at the time of index
     * fromWanted.getMinInt(). With start 0, step 900,000 and wanted 1..3 it writes 900,000,
     * 1,800,000 and 2,700,000.
     */
    private static void fillTimes(long[] times, long startTime, long stepTime, IntRange fromWanted) {
        long t = startTime + fromWanted.getMinInt() * stepTime;
        for (int i = 0, size = fromWanted.size(); i < size; i++) {
            times[i] = t;
            t = t + stepTime;
        }
    }

    /**
     * Maps a wanted period onto indices of an equidistant series. The start index is the step
     * count from the series start rounded down and the end index is rounded up, each clamped to
     * the series. With start 0, step 900,000, size 5 and wanted 1,000,000..2,000,000 this gives
     * 1..3, one time outside the period on each side, like the binary search path. Period.ANY_TIME
     * returns the whole series.
     */
    private static IntRange getEquidistantMillisRange(long startTimeMillis, long endTimeMillis, int size, long stepTimeMillis,
                                                      Period fromWantedPeriod) {
        if (fromWantedPeriod == Period.ANY_TIME) return IntRange.create(0, size - 1);
        assert endTimeMillis == startTimeMillis + (size - 1) * stepTimeMillis;
        assert fromWantedPeriod.isAnyTimeCommon(startTimeMillis, endTimeMillis);
        int fromIndex = (int) Math.max(0, MathUtils.inc(fromWantedPeriod.getStartTime(), -startTimeMillis) / stepTimeMillis);
        int toIndex = (int) Math.min(size - 1, MathUtils.divideAndCeil(MathUtils.inc(fromWantedPeriod.getEndTime(), -startTimeMillis), stepTimeMillis));
        return IntRange.create(fromIndex, toIndex);
    }

    /**
     * Decodes raw big-endian deltas of the given width into a running time that starts at
     * startTime. Before each delta the current time is stored if it has reached fromMillis, and
     * the loop returns as soon as it passes toMillis, with the range i - destIndex to i - 1 of
     * stored times. timePeriod is set only when every delta has been applied. FLOAT widths, and a
     * data length other than (size - 1) times the width, are rejected up front.
     */
    private static IntRange convertDeltasToMillis(byte[] values, int offset, int length, long[] toTimes, int size, long startTime, Period fromWantedPeriod,
                                                  NumberType deltaType, long base, long multiplier, Output<Period> timePeriod) {
        Arguments.require.notNullArrayWithValidPosLength(values, offset, length).equals((size - 1) * deltaType.getSize(), length)
                .notSame(NumberType.FLOAT, deltaType);
        int i = 0;
        int pos = offset;
        long milliSecondsSum = startTime;
        int destIndex = 0;

        final long fromMillis = fromWantedPeriod.getStartTime();
        final long toMillis = fromWantedPeriod.getEndTime();
        if (deltaType == NumberType.INT8) {
            while (i < size - 1) {
                if (milliSecondsSum > toMillis) return IntRange.create(i - destIndex, i - 1);
                if (milliSecondsSum >= fromMillis) toTimes[destIndex++] = milliSecondsSum;
                milliSecondsSum += (base + values[pos++]) * multiplier;
                i++;
            }
        } else if (deltaType == NumberType.UINT8) {
            while (i < size - 1) {
                if (milliSecondsSum > toMillis) return IntRange.create(i - destIndex, i - 1);
                if (milliSecondsSum >= fromMillis) toTimes[destIndex++] = milliSecondsSum;
                milliSecondsSum += (base + (values[pos++] & 0xFF)) * multiplier;
                i++;
            }
        } else if (deltaType == NumberType.INT16) {
            while (i < size - 1) {
                if (milliSecondsSum > toMillis) return IntRange.create(i - destIndex, i - 1);
                if (milliSecondsSum >= fromMillis) toTimes[destIndex++] = milliSecondsSum;
                // Two bytes form a big-endian 16-bit value and the short cast makes it signed, so
                // 0xFF 0xFE adds base - 2.
                milliSecondsSum += (base + (short) (((values[pos++] & 0xFF) << 8) + (values[pos++] & 0xFF))) * multiplier;
                i++;
            }
        } else if (deltaType == NumberType.UINT16) {
            while (i < size - 1) {
                if (milliSecondsSum > toMillis) return IntRange.create(i - destIndex, i - 1);
                if (milliSecondsSum >= fromMillis) toTimes[destIndex++] = milliSecondsSum;
                milliSecondsSum += (base + (((values[pos++] & 0xFF) << 8) + (values[pos++] & 0xFF))) * multiplier;
                i++;
            }
        } else if (deltaType == NumberType.INT24) {
            while (i < size - 1) {
                if (milliSecondsSum > toMillis) return IntRange.create(i - destIndex, i - 1);
                if (milliSecondsSum >= fromMillis) toTimes[destIndex++] = milliSecondsSum;
                int intvalue = ((values[pos++] & 0xFF) << 16) + ((values[pos++] & 0xFF) << 8) + (values[pos++] & 0xFF);
                // Three bytes have no Java type, so values at or above 0x800000 are sign-extended
                // by subtracting 0x1000000; 0xFFFFFF becomes -1.
                if (intvalue >= 0x800000) intvalue -= 0x1000000;
                milliSecondsSum += (base + intvalue) * multiplier;
                i++;
            }
        } else if (deltaType == NumberType.UINT24) {
            while (i < size - 1) {
                if (milliSecondsSum > toMillis) return IntRange.create(i - destIndex, i - 1);
                if (milliSecondsSum >= fromMillis) toTimes[destIndex++] = milliSecondsSum;
                milliSecondsSum += (base + (((values[pos++] & 0xFF) << 16) + ((values[pos++] & 0xFF) << 8) + (values[pos++] & 0xFF))) * multiplier;
                i++;
            }
        } else if (deltaType == NumberType.INT32) {
            while (i < size - 1) {
                if (milliSecondsSum > toMillis) return IntRange.create(i - destIndex, i - 1);
                if (milliSecondsSum >= fromMillis) toTimes[destIndex++] = milliSecondsSum;
                milliSecondsSum += (base + (((values[pos++] & 0xFF) << 24) + ((values[pos++] & 0xFF) << 16) + ((values[pos++] & 0xFF) << 8) +
                        (values[pos++] & 0xFF))) * multiplier;
                i++;
            }
        } else {
            throw new IllegalArgumentException("unsupported number type " + deltaType);
        }

        // After the loop milliSecondsSum is the last time of the series, which the loop never
        // stored. If it lies in the wanted period it is stored and the range ends at size - 1;
        // otherwise the range ends at size - 2. For times 0,10,20,30 and wanted 5..25, times 10
        // and 20 are stored, 30 falls outside, and the result is 1..2.
        if (timePeriod != null) timePeriod.set(Period.create(startTime, milliSecondsSum));
        if (milliSecondsSum <= toMillis && milliSecondsSum >= fromMillis) {

            toTimes[destIndex++] = milliSecondsSum;
            return IntRange.create(size - destIndex, size - 1);
        } else {
            if (destIndex == 0)
                return IntRange.NONE;
            return IntRange.create(size - destIndex - 1, size - 2);
        }
    }

    /**
     * Decodes the run-length form of the deltas. The block for the most significant byte comes
     * first, and CompressUtils.size measures each block so that pos to pos4 start at their own.
     * Storing times, the early return and the final range follow convertDeltasToMillis. An early
     * return leaves later blocks unread, which does not disturb the stream because the caller
     * already took the whole block.
     */
    private static IntRange expandDeltasToMillis(byte[] values, int offset, int length, long[] times, int size, long startTime, Period fromWantedPeriod,
                                                 NumberType numberType, long base, long multiplier, Output<Period> timePeriod)
            throws DataFormatException {
        long milliSecondsSum = startTime;
        int destIndex = 0;
        final long fromMillis = fromWantedPeriod.getStartTime();
        final long toMillis = fromWantedPeriod.getEndTime();

        // each byte of the delta values is run-length encoded in its own block
        int pos = offset;
        int pos2 = offset + (numberType.getSize() > 1 ? CompressUtils.size(values, pos, length) : 0);
        int pos3 = pos2 + (numberType.getSize() > 2 ? CompressUtils.size(values, pos2, offset + length - pos2) : 0);
        int pos4 = pos3 + (numberType.getSize() > 3 ? CompressUtils.size(values, pos3, offset + length - pos3) : 0);

        int countDown1 = 0;
        int countDown2 = 0;
        int countDown3 = 0;
        int countDown4 = 0;
        int value1 = 0;
        int value2 = 0;
        int value3 = 0;
        // Only the 8-bit signed width keeps the sign of its single byte; the other widths mask
        // each byte to 0..255 and sign only the combined value.
        if (numberType == NumberType.INT8) {
            for (int i = 0; i < size - 1; i++) {
                if (milliSecondsSum > toMillis) return IntRange.create(i - destIndex, i - 1);
                if (milliSecondsSum >= fromMillis) times[destIndex++] = milliSecondsSum;

                // A control byte is read whenever a block's count is spent. A positive n means the
                // next byte repeats for n deltas; a negative n means -n literal bytes follow, each
                // read as it is used. Either way the count moves toward 0, so control 3 with value
                // 7 yields 7,7,7 and control -2 yields the next two bytes.
                if (countDown1 == 0) {
                    countDown1 = values[pos++];
                    if (countDown1 > 0)
                        value1 = values[pos++];
                }
                if (countDown1 > 0) {
                    countDown1--;
                } else {
                    countDown1++;
                    value1 = values[pos++];
                }
                milliSecondsSum += (base + value1) * multiplier;
            }
        } else if (numberType == NumberType.UINT8) {
            for (int i = 0; i < size - 1; i++) {
                if (milliSecondsSum > toMillis) return IntRange.create(i - destIndex, i - 1);
                if (milliSecondsSum >= fromMillis) times[destIndex++] = milliSecondsSum;

                if (countDown1 == 0) {
                    countDown1 = values[pos++];
                    if (countDown1 > 0)
                        value1 = values[pos++] & 0xFF;
                }
                if (countDown1 > 0) {
                    countDown1--;
                } else {
                    countDown1++;
                    value1 = values[pos++] & 0xFF;
                }
                milliSecondsSum += (base + value1) * multiplier;
            }
        } else if (numberType == NumberType.INT16) {
            for (int i = 0; i < size - 1; i++) {
                if (milliSecondsSum > toMillis) return IntRange.create(i - destIndex, i - 1);
                if (milliSecondsSum >= fromMillis) times[destIndex++] = milliSecondsSum;

                // Every block reads its control byte before any block takes a value, so all blocks
                // advance by exactly one delta per iteration.
                if (countDown1 == 0) {
                    countDown1 = values[pos++];
                    if (countDown1 > 0) value1 = values[pos++] & 0xFF;
                }

                if (countDown2 == 0) {
                    countDown2 = values[pos2++];
                    if (countDown2 > 0)
                        value2 = values[pos2++] & 0xFF;
                }
                if (countDown1 > 0) {
                    countDown1--;
                } else {
                    countDown1++;
                    value1 = values[pos++] & 0xFF;
                }

                if (countDown2 > 0) {
                    countDown2--;
                } else {
                    countDown2++;
                    value2 = values[pos2++] & 0xFF;
                }

                // Blocks combine big-endian as in convertDeltasToMillis, so value1 0xFF and value2
                // 0xFE give -2 after the short cast.
                milliSecondsSum += (base + (short) ((value1 << 8) + value2)) * multiplier;

            }
        } else if (numberType == NumberType.UINT16) {
            for (int i = 0; i < size - 1; i++) {
                if (milliSecondsSum > toMillis) return IntRange.create(i - destIndex, i - 1);
                if (milliSecondsSum >= fromMillis) times[destIndex++] = milliSecondsSum;

                if (countDown1 == 0) {
                    countDown1 = values[pos++];
                    if (countDown1 > 0) value1 = values[pos++] & 0xFF;
                }

                if (countDown2 == 0) {
                    countDown2 = values[pos2++];
                    if (countDown2 > 0)
                        value2 = values[pos2++] & 0xFF;
                }
                if (countDown1 > 0) {
                    countDown1--;
                } else {
                    countDown1++;
                    value1 = values[pos++] & 0xFF;
                }

                if (countDown2 > 0) {
                    countDown2--;
                } else {
                    countDown2++;
                    value2 = values[pos2++] & 0xFF;
                }

                milliSecondsSum += (base + ((value1 << 8) + value2)) * multiplier;

            }
        } else if (numberType == NumberType.INT24) {
            for (int i = 0; i < size - 1; i++) {
                if (milliSecondsSum > toMillis) return IntRange.create(i - destIndex, i - 1);
                if (milliSecondsSum >= fromMillis) times[destIndex++] = milliSecondsSum;

                if (countDown1 == 0) {
                    countDown1 = values[pos++];
                    if (countDown1 > 0) value1 = values[pos++] & 0xFF;
                }

                if (countDown2 == 0) {
                    countDown2 = values[pos2++];
                    if (countDown2 > 0)
                        value2 = values[pos2++] & 0xFF;
                }

                if (countDown3 == 0) {
                    countDown3 = values[pos3++];
                    if (countDown3 > 0)
                        value3 = values[pos3++] & 0xFF;
                }

                if (countDown1 > 0) {
                    countDown1--;
                } else {
                    countDown1++;
                    value1 = values[pos++] & 0xFF;
                }

                if (countDown2 > 0) {
                    countDown2--;
                } else {
                    countDown2++;
                    value2 = values[pos2++] & 0xFF;
                }

                if (countDown3 > 0) {
                    countDown3--;
                } else {
                    countDown3++;
                    value3 = values[pos3++] & 0xFF;
                }

                // Same 24-bit sign extension as in the raw decoder.
                int intvalue = (value1 << 16) + (value2 << 8) + value3;
                if (intvalue >= 0x800000) intvalue -= 0x1000000;
                milliSecondsSum += (base + intvalue) * multiplier;
            }
        } else if (numberType == NumberType.UINT24) {
            for (int i = 0; i < size - 1; i++) {
                if (milliSecondsSum > toMillis) return IntRange.create(i - destIndex, i - 1);
                if (milliSecondsSum >= fromMillis) times[destIndex++] = milliSecondsSum;

                if (countDown1 == 0) {
                    countDown1 = values[pos++];
                    if (countDown1 > 0) value1 = values[pos++] & 0xFF;
                }

                if (countDown2 == 0) {
                    countDown2 = values[pos2++];
                    if (countDown2 > 0)
                        value2 = values[pos2++] & 0xFF;
                }

                if (countDown3 == 0) {
                    countDown3 = values[pos3++];
                    if (countDown3 > 0)
                        value3 = values[pos3++] & 0xFF;
                }

                if (countDown1 > 0) {
                    countDown1--;
                } else {
                    countDown1++;
                    value1 = values[pos++] & 0xFF;
                }

                if (countDown2 > 0) {
                    countDown2--;
                } else {
                    countDown2++;
                    value2 = values[pos2++] & 0xFF;
                }

                if (countDown3 > 0) {
                    countDown3--;
                } else {
                    countDown3++;
                    value3 = values[pos3++] & 0xFF;
                }

                milliSecondsSum += (base + ((value1 << 16) + (value2 << 8) + value3)) * multiplier;
            }
        } else if (numberType == NumberType.INT32) {
            int value4 = 0;
            for (int i = 0; i < size - 1; i++) {
                if (milliSecondsSum > toMillis) return IntRange.create(i - destIndex, i - 1);
                if (milliSecondsSum >= fromMillis) times[destIndex++] = milliSecondsSum;

                if (countDown1 == 0) {
                    countDown1 = values[pos++];
                    if (countDown1 > 0) value1 = values[pos++] & 0xFF;
                }

                if (countDown2 == 0) {
                    countDown2 = values[pos2++];
                    if (countDown2 > 0)
                        value2 = values[pos2++] & 0xFF;
                }

                if (countDown3 == 0) {
                    countDown3 = values[pos3++];
                    if (countDown3 > 0)
                        value3 = values[pos3++] & 0xFF;
                }

                if (countDown4 == 0) {
                    countDown4 = values[pos4++];
                    if (countDown4 > 0)
                        value4 = values[pos4++] & 0xFF;
                }

                if (countDown1 > 0) {
                    countDown1--;
                } else {
                    countDown1++;
                    value1 = values[pos++] & 0xFF;
                }

                if (countDown2 > 0) {
                    countDown2--;
                } else {
                    countDown2++;
                    value2 = values[pos2++] & 0xFF;
                }

                if (countDown3 > 0) {
                    countDown3--;
                } else {
                    countDown3++;
                    value3 = values[pos3++] & 0xFF;
                }

                if (countDown4 > 0) {
                    countDown4--;
                } else {
                    countDown4++;
                    value4 = values[pos4++] & 0xFF;
                }

                // The sum of the four shifted bytes wraps into a signed int by itself, so no
                // separate sign step is needed.
                milliSecondsSum += (base + ((value1 << 24) + (value2 << 16) + (value3 << 8) + value4)) * multiplier;
            }
        } else {
            throw new IllegalArgumentException("unsupported number type " + numberType);
        }

        // After all size - 1 deltas, every run must be used up and each block must end on a 0
        // byte. Any other byte means the encoding and the series size disagree, which is reported
        // as a DataFormatException.
        assert countDown1 == 0;
        assert countDown2 == 0;
        assert countDown3 == 0;
        assert countDown4 == 0;
        if (values[pos] != 0x00) throw new DataFormatException();
        if (numberType.getSize() > 1 && values[pos2] != 0x00) throw new DataFormatException();
        if (numberType.getSize() > 2 && values[pos3] != 0x00) throw new DataFormatException();
        if (numberType.getSize() > 3 && values[pos4] != 0x00) throw new DataFormatException();
        // The final time and range follow the same rule as in convertDeltasToMillis.
        if (timePeriod != null) timePeriod.set(Period.create(startTime, milliSecondsSum));
        if (milliSecondsSum <= toMillis && milliSecondsSum >= fromMillis) {
            times[destIndex++] = milliSecondsSum;
            return IntRange.create(size - destIndex, size - 1);
        } else {
            if (destIndex == 0)
                return IntRange.NONE;
            return IntRange.create(size - destIndex - 1, size - 2); // exclude last value
        }
    }

    // buffers

    static byte[] getByteIntBuffer(int length) {
        // Returns the cached array when it has at least length bytes. Otherwise a new array of
        // exactly that length is cached, with its memory size from MemorySizeUtils, and returned.
        byte[] bytes = BYTE_INT_BUFFER_CACHE.get();
        if (bytes != null && bytes.length >= length)
            return bytes;
        bytes = new byte[length];
        BYTE_INT_BUFFER_CACHE.set(bytes, MemorySizeUtils.sizeOf(bytes));
        return bytes;
    }

    /**
     * Same reuse rule for the output of compress calls. Each writer copies dataLength bytes of it
     * to the stream before another call can reuse it.
     */
    private static byte[] getCompressBuffer(int length) {
        byte[] bytes = BYTE_COMPRESS_BUFFER_CACHE.get();
        if (bytes != null && bytes.length >= length)
            return bytes;
        bytes = new byte[length];
        BYTE_COMPRESS_BUFFER_CACHE.set(bytes, MemorySizeUtils.sizeOf(bytes));
        return bytes;
    }

    /**
     * Same reuse rule for the int delta arrays of size - 1 entries used by the irregular time
     * writers.
     */
    private static int[] getDeltaIrregularTimeStepBuffer(int size) {
        int[] doubles = DELTA_SECONDS_BUFFER_CACHE.get();
        if (doubles == null || doubles.length < size) {
            doubles = new int[size];
            DELTA_SECONDS_BUFFER_CACHE.set(doubles, MemorySizeUtils.sizeOf(doubles));
        }
        return doubles;
    }

    // writers

    static void marshallFlags(FastBufferedOutputStream out, boolean compressed, byte[] flags, int size) throws IOException {
        // getConstant yields the common value when all size flags agree and the marker 100
        // otherwise, the form readFlags expects, so a constant series costs one byte.
        final byte first = TimeSeriesUtils.getConstant(flags, size, (byte) 100);
        out.writeByte(first);
        if (first != (byte) 100) return; // done writing
        marshallBytes(out, compressed, flags, size);
    }

    /**
     * Null sources and constant zero sources both write a single 0, which readSources turns into
     * null. Before version 9 the array always follows a non-zero byte; from version 9 only the
     * marker 99 is followed by it.
     */
    static void marshallSources(FastBufferedOutputStream out, boolean compressed, byte[] sources, int size, int version) throws IOException {
        final byte first = sources == null ? (byte) 0 : TimeSeriesUtils.getConstant(sources, size, (byte) 99);
        out.writeByte(first);
        if (first == 0) return;
        if (version < 9 || first == (byte) 99) marshallBytes(out, compressed, sources, size);
    }

    static void marshallFlagSourceColumns(FastBufferedOutputStream out, boolean compressed, byte[][] sources, int size, int version) throws IOException {
        // Trailing columns that are constant NONE are dropped: for three columns whose last is all
        // NONE, 2 is written. Columns before the last kept one are written even when they are
        // NONE.
        final int length = getFlagSourceColumnCount(sources, size);
        assert length <= 127;
        out.writeByte(length);
        for (int i = 0; i < length; i++) marshallSources(out, compressed, sources[i], size, version);
    }

    /**
     * Scans from the last column backwards and returns one past the first column that is not
     * constant FlagSource.Bytes.NONE, or 0 when every column is.
     */
    private static int getFlagSourceColumnCount(byte[][] flagSourceColumns, int size) {
        for (int i = flagSourceColumns.length - 1; i >= 0; i--) {
            if (TimeSeriesUtils.getConstant(flagSourceColumns[i], size, (byte) 99) != FlagSource.Bytes.NONE)
                return i + 1;
        }
        return 0;
    }

    /**
     * Writes the unique user count, the users as UTF strings, then one byte index per entry. Since
     * the indices are single bytes, more than 254 users throw IllegalStateException. A count of 0
     * writes nothing more.
     */
    static void marshallUsers(FastBufferedOutputStream out, int version, boolean compressed, UniqueList<String> uniqueUsers,
                              byte[] userByteIndices, int size) throws IOException {
        int uniqueUserSize = uniqueUsers == null ? 0 : uniqueUsers.size();
        out.writeInt(uniqueUserSize);
        if (uniqueUserSize == 0) {
            assert version < 10;
            return;
        }
        if (uniqueUserSize > (1 << 8) - 2) throw new IllegalStateException("Too many unique strings.");

        for (int i = 0; i < uniqueUserSize; i++) {
            out.writeUTF(uniqueUsers.get(i));
        }
        marshallBytes(out, compressed, userByteIndices, size);
    }

    /**
     * Writes a count, a shared string table holding every key and every string value, each
     * Properties encoded against that table, then one index per entry. Before version 13 the
     * indices are bytes, narrowed by a cast, with an assert limiting the list to fewer than 255
     * entries; from version 13 they are ints. readUniqueProperties reads back everything before
     * the indices.
     */
    static void marshallProperties(FastBufferedOutputStream out, boolean compressed, UniqueList<Properties> uniqueProperties,
                                   int[] propertyIndices, int size, int version) throws IOException {
        int uniquePropertiesCount = uniqueProperties == null ? 0 : uniqueProperties.size();
        out.writeInt(uniquePropertiesCount); // hasProperties
        if (uniquePropertiesCount == 0) return;

        IndexedExtendOnlyHashSet<CharSequence> strings = collectUniqueStrings(uniqueProperties, uniquePropertiesCount);
        out.writeInt(strings.size());
        CharSequence[] stringArray = strings.toArray();
        for (int i = 0, arraySize = strings.size(); i < arraySize; i++) out.writeUTF(stringArray[i].toString());
        for (int i = 0, arraySize = uniqueProperties.size(); i < arraySize; i++) {
            PropertyUtils.marshallProperties(out, strings, uniqueProperties.get(i));
        }

        if (version < 13) {
            assert uniqueProperties.size() < 255;
            final byte[] bytes = new byte[size];
            for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) propertyIndices[i];
            marshallBytes(out, compressed, bytes, size);
        } else {
            marshallInts(out, compressed, propertyIndices, size);
        }
    }

    /**
     * RelativeTimeValueRanges writes the ranges themselves, using the resolution bounds and
     * optionals, and one int index per entry follows.
     */
    static void marshallRanges(FastBufferedOutputStream out, boolean compressed, RelativeTimeValueRanges uniqueRanges,
                               int[] rangeIndices, int size, float minResolution, float maxResolution, short optionals) throws IOException {
        uniqueRanges.marshall(out, minResolution, maxResolution, optionals);
        marshallInts(out, compressed, rangeIndices, size);
    }

    /**
     * Collects keys and, for STRING-typed entries, their values into an extend-only set. intern
     * adds each string once, so a key repeated across entries appears once in the table.
     */
    private static IndexedExtendOnlyHashSet<CharSequence> collectUniqueStrings(UniqueList<Properties> uniqueProperties, int uniquePropertiesCount) {
        IndexedExtendOnlyHashSet<CharSequence> strings = new IndexedExtendOnlyHashSet<>(Clasz.charSequences);
        for (int i = 0; i < uniquePropertiesCount; i++) {
            Properties properties = uniqueProperties.get(i);
            for (int j = 0, size = properties.size(); j < size; j++) {
                strings.intern(properties.getKey(j));
                if (properties.getType(j) == PropertyType.STRING)
                    strings.intern(properties.getCharSequence(j));
            }
        }
        return strings;
    }

    // writers help methods

    private static void marshallBytes(FastBufferedOutputStream out, boolean compressed, byte[] values, int size) throws IOException {
        // Uncompressed bytes are written raw. Compressed ones are an int length followed by that
        // many bytes from the compress buffer, the layout readBytes expects; the buffer is sized
        // by CompressUtils.getMaxCompressedSize.
        if (!compressed) {
            // no compression
            // array
            out.write(values, 0, size);
            return;
        }

        // dataLength
        // array
        final int compressBufferSize = CompressUtils.getMaxCompressedSize(size, NumberType.INT8);
        final byte[] compressBuffer = getCompressBuffer(compressBufferSize);
        final int dataLength = CompressUtils.compress(values, 0, size, compressBuffer, 0, compressBufferSize, 1);
        out.writeInt(dataLength);
        out.write(compressBuffer, 0, dataLength);
    }

    /**
     * Writes text values and comments, but only when the type is TEXT or comments are written in
     * this version. Before version 12 only comments exist, and they use the older per-string form.
     * From 12 a shared text resource is written, then the text ids of TEXT values, then the
     * comment ids, each mapped through oldToNewMap to offsets in the new resource, with 0 kept as
     * no text. The inputs take the form getOldToNewTextResourceMap produces.
     */
    static void marshallTextAndComments(TimeSeriesTextResource textResource, int version, short optionals, int[] sortedTextIds, int bytesInTextResourceCount,
                                        IntIntMap oldToNewMap, TimeSeriesArray.Type type, float[] values, int[] commentIds, int size, FastBufferedOutputStream out,
                                        boolean compressed, BytesSegmentsOutput segmentsWriter) throws IOException {
        final boolean hasComments = isOptionalWritten(version, optionals, COMMENTS);
        if (type != TimeSeriesArray.Type.TEXT && !hasComments) return;
        if (version < 12) {
            assert sortedTextIds.length < (1 << 8) - 2;
            assert type != TimeSeriesArray.Type.TEXT;
            marshallObsoleteComments(textResource, version, sortedTextIds, oldToNewMap, commentIds, size, out, compressed);
            return;
        }

        marshallTextResource(textResource, version, optionals, sortedTextIds, bytesInTextResourceCount, out, segmentsWriter);
        // One int array serves both text and comment ids, because marshallInts writes out the
        // first pass before the second overwrites it.
        int[] newTextIndices = new int[size];
        if (type == TimeSeriesArray.Type.TEXT) {
            for (int i = 0; i < newTextIndices.length; i++) {
                final int textId = TimeSeriesTextResource.toInt(values[i]);
                newTextIndices[i] = textId == 0 ? 0 : oldToNewMap.get(textId, -1);
            }
            marshallInts(out, compressed, newTextIndices, size);
        }
        if (hasComments) {
            for (int i = 0; i < newTextIndices.length; i++) {
                final int textId = commentIds[i];
                newTextIndices[i] = textId == 0 ? 0 : oldToNewMap.get(textId, -1);
            }
            marshallInts(out, compressed, newTextIndices, size);
        }
    }

    /**
     * Writes the total byte count, then the bytes of each distinct text in sortedTextIds order,
     * matching the offsets getOldToNewTextResourceMap assigned. Without SEGMENTED_TEXT_RESOURCE
     * the bytes go inline. Otherwise segments are packed into chunks of at least 8 KiB, or one
     * segment if larger, never more than the bytes still due, and each chunk is trimmed and sent
     * to segmentsWriter. A written total that differs from the count throws
     * IllegalArgumentException.
     */
    private static void marshallTextResource(TimeSeriesTextResource text, int version, short optionals, int[] sortedTextIds, int bytesInTextResourceCount,
                                             FastBufferedOutputStream out, BytesSegmentsOutput segmentsWriter) throws IOException {
        out.writeInt(bytesInTextResourceCount);

        byte[] first = Clasz.bytes.emptyArray();
        int firstSize = 0;
        int bytesWritten = 0;
        boolean writeDirect = !isOptionalWritten(version, optionals, SEGMENTED_TEXT_RESOURCE);
        for (int textId : sortedTextIds) {
            BytesSegment segment = text.getBytes(textId);

            if (writeDirect) {
                out.write(segment.bytes, segment.pos, segment.length);
                bytesWritten += segment.length;
            } else {
                if (firstSize + segment.length > first.length) {
                    if (firstSize > 0)
                        segmentsWriter.write(Clasz.bytes.resizeArray(first, firstSize));
                    // With 20,000 bytes in 3,000-byte segments, the first chunk is 8,192 bytes and
                    // takes two segments. The third does not fit, so 6,000 bytes are flushed and a
                    // new chunk of min(14,000, 8,192) is started.
                    first = new byte[Math.min(bytesInTextResourceCount - bytesWritten, Math.max(segment.length, 8 * 1024))];
                    firstSize = 0;
                }
                ByteArrayUtils.arraycopy(segment.bytes, segment.pos, first, firstSize, segment.length);
                firstSize += segment.length;
                bytesWritten += segment.length;
            }
        }
        if (firstSize > 0) segmentsWriter.write(Clasz.bytes.resizeArray(first, firstSize));

        ExceptionUtils.illegalArgumentWhen(bytesWritten != bytesInTextResourceCount, "bytesWritten != textResourceLength");
    }

    /**
     * Gives each distinct text, first from the comment ids and then from TEXT values, an offset in
     * a compact new resource. Offsets start at 1 so that 0 can mean no text, and each new text
     * moves the offset on by its byte count. Texts with equal long hashes share one offset and are
     * listed once in sortedTextIds. For comments A (5 bytes), B with A's text and C (3 bytes): A
     * and B map to 1, C maps to 6, the count is 8 and sortedTextIds is A, C. With no text at all
     * the map is null.
     */
    static IntIntMap getOldToNewTextResourceMap(TimeSeriesTextResource oldText, TimeSeriesArray.Type type, int[] oldTextResourceIds, float[] values, int size,
                                                IntegerOutput bytesInTextResourceCount, Output<int[]> sortedTextIds) {
        IntIntMap oldToNewTextIndex = null;
        LongLongMap textHashToOffset = null;
        IntArrayBuilder sortedTextIdsBuilder = null;
        int offset = 1;
        if (oldTextResourceIds != null) {
            for (int i = 0; i < size; i++) {
                int textId = oldTextResourceIds[i];
                if (textId == 0) continue; // no text

                if (oldToNewTextIndex == null) oldToNewTextIndex = new IntIntMap(10);
                if (!oldToNewTextIndex.containsKey(textId)) {
                    if (textHashToOffset == null) textHashToOffset = new LongLongMap(10);
                    if (sortedTextIdsBuilder == null) sortedTextIdsBuilder = Clasz.ints.newArrayBuilder();
                    offset = addValue(oldText, oldToNewTextIndex, textHashToOffset, sortedTextIdsBuilder, offset, textId);
                }
            }
        }
        if (type == TimeSeriesArray.Type.TEXT) {
            for (int i = 0; i < size; i++) {
                float value = values[i];
                // NaN values carry no text and are skipped.
                if (!Float.isNaN(value)) {
                    int textId = TimeSeriesTextResource.toInt(value);
                    if (oldToNewTextIndex == null) oldToNewTextIndex = new IntIntMap(10);
                    if (!oldToNewTextIndex.containsKey(textId)) {
                        if (textHashToOffset == null) textHashToOffset = new LongLongMap(10);
                        if (sortedTextIdsBuilder == null) sortedTextIdsBuilder = Clasz.ints.newArrayBuilder();
                        offset = addValue(oldText, oldToNewTextIndex, textHashToOffset, sortedTextIdsBuilder, offset, textId);
                    }
                }
            }
        }
        // Offsets started at 1, so the final offset minus 1 is the total byte count.
        bytesInTextResourceCount.set(offset - 1);
        sortedTextIds.set(sortedTextIdsBuilder == null ? Clasz.ints.emptyArray() : sortedTextIdsBuilder.build());
        return oldToNewTextIndex;
    }

    /**
     * Adds one old id. putIfAbsent either stores the current offset for the text's hash, seen here
     * as the offset itself or -1, which marks a new text, or returns the offset stored earlier for
     * the same hash, which this id then shares. Only new texts are appended to sortedTextIds and
     * advance the offset.
     */
    private static int addValue(TimeSeriesTextResource oldText, IntIntMap oldToNewTextIndex, LongLongMap textHashToOffset, IntArrayBuilder sortedTextIdsBuilder,
                                int offset, int textId) {
        assert textId != 0;
        final int textOffset = (int) textHashToOffset.putIfAbsent(oldText.getLongHash(textId), offset, -1);
        if (textOffset == offset || textOffset == -1) {
            oldToNewTextIndex.put(textId, offset, -1);
            sortedTextIdsBuilder.add(textId);
            offset = offset + oldText.getByteCount(textId);
        } else {
            oldToNewTextIndex.put(textId, textOffset, -1);

        }
        return offset;
    }

    /**
     * Writes comments in the pre-12 form: the count, each comment as a UTF string in
     * sortedCommentIds order, then one byte per entry holding the comment's list position plus 1,
     * with 0 for none. Offsets are recomputed as getOldToNewTextResourceMap assigns them, so
     * textResourceOffsetToId turns a mapped offset back into a list position. With offsets 1 and 6
     * for A and C, an entry holding B's id writes 1.
     */
    private static void marshallObsoleteComments(TimeSeriesTextResource comments, int version, int[] sortedCommentIds,
                                                 IntIntMap oldToNewCommentIndex, int[] oldCommentIds, int size, FastBufferedOutputStream out,
                                                 boolean compressed) throws IOException {
        assert sortedCommentIds.length < (1 << 8) - 2;
        final int commentsSize = sortedCommentIds.length;
        out.writeInt(commentsSize);
        if (commentsSize == 0) {
            assert version < 10;
            return;
        }

        IntIntMap textResourceOffsetToId = new IntIntMap();
        int textResourceOffset = 1;
        for (int i = 0; i < sortedCommentIds.length; i++) {
            int commentId = sortedCommentIds[i];
            out.writeUTF(comments.getText(commentId));
            textResourceOffsetToId.put(textResourceOffset, i, -1);
            textResourceOffset += comments.getByteCount(commentId);
        }
        final byte[] commentIndices = new byte[size];
        for (int i = 0; i < commentIndices.length; i++) {
            int oldCommentId = oldCommentIds[i];
            if (oldCommentId != 0) {
                int oldTextOffset = oldToNewCommentIndex.get(oldCommentId, -1);
                int commentId = textResourceOffsetToId.get(oldTextOffset, -1);
                commentIndices[i] = (byte) (commentId + 1);
            }
        }
        marshallBytes(out, compressed, commentIndices, size);
    }

    /**
     * Reads what marshallTextAndComments wrote and returns the text resource that the ids refer
     * to, or null when none is needed. ids receives TEXT values as floats via
     * TimeSeriesTextResource.toFloat and commentIds the comment ids, both for the wanted slice
     * only.
     */
    static TimeSeriesTextResource readTextAndComments(int version, short optionals, TimeSeriesArray.Type type, float[] ids, int[] commentIds, int size,
                                                      FastBufferedInputStream in, boolean compressed, BytesSegmentResource strings,
                                                      Cursor startPosition, IntRange fromWanted, boolean requiresCommentIndices) throws IOException {
        final boolean hasComments = isOptionalWritten(version, optionals, COMMENTS);
        if (type != TimeSeriesArray.Type.TEXT && !hasComments) return null;

        if (version < 12) {
            assert type != TimeSeriesArray.Type.TEXT;
            if (!requiresCommentIndices) {
                // When indices are not needed the section is still consumed, reading only index 0
                // into a throwaway one-element array.
                readObsoleteComments(in, version, compressed, new int[1], size, IntRange.ZERO_TO_ZERO);
                return null; // comments not needed
            }
            return TimeSeriesArrayPersistence.readObsoleteComments(in, version, compressed, commentIds, size, fromWanted);
        }

        final TimeSeriesTextResource oldResource = readTextResource(version, optionals, in, strings, startPosition);
        if (type == TimeSeriesArray.Type.TEXT) {
            final int[] textIds = TimeSeriesArrayPersistence.readInts(in, compressed, size, fromWanted.size(), fromWanted);
            for (int i = 0, valuesSize = fromWanted.size(); i < valuesSize; i++) {
                ids[i] = TimeSeriesTextResource.toFloat(textIds[i]);
            }
        }
        if (!hasComments) return oldResource; // comments not written;

        // The comment ids are skipped by reading only index 0. The resource is still returned for
        // TEXT series, because their values refer to it.
        if (!requiresCommentIndices) {
            // comments not needed
            readInts(in, compressed, new int[1], size, IntRange.ZERO_TO_ZERO);
            return type == TimeSeriesArray.Type.TEXT ? oldResource : null;
        }

        // comments required
        readInts(in, compressed, commentIds, size, fromWanted);
        return oldResource;
    }

    private static TimeSeriesTextResource readTextResource(int version, short optionals, FastBufferedInputStream in, BytesSegmentResource strings,
                                                           Cursor startPosition) throws IOException {
        // A length of 0 returns an empty resource, and negative lengths are corrupt. With
        // SEGMENTED_TEXT_RESOURCE the bytes live in the shared strings resource, and
        // startPosition.move advances the shared cursor by the length and gives this resource's
        // start. Otherwise the bytes follow inline.
        int bytesInTextResource = in.readInt();
        if (bytesInTextResource < 0) throw new IOException("Illegal format; text resource length < 0;" + bytesInTextResource);
        if (bytesInTextResource == 0) return new TimeSeriesTextResource(); // empty text resource

        if (isOptionalWritten(version, optionals, SEGMENTED_TEXT_RESOURCE)) {
            int start = startPosition.move(bytesInTextResource);
            return new TimeSeriesTextResource(strings, start, bytesInTextResource);
        } else {
            byte[] bytes = in.readBytes(bytesInTextResource);
            return new TimeSeriesTextResource(new EmbeddedTextBytesSegment(bytes), 0, bytesInTextResource);
        }
    }

    /**
     * Reads pre-12 comments: a count of 1 to 254 (0 means none and returns null), the strings,
     * then one byte per entry. A byte b gives list position b - 1, with bytes 0 and 255 meaning no
     * comment, and the position becomes that comment's id in the returned resource. For comments
     * "ab" and "xyz" the ids are 1 and 5, so byte 2 becomes id 5.
     */
    private static TimeSeriesTextResource readObsoleteComments(FastBufferedInputStream in, int version, boolean compressed, int[] commentIndices,
                                                               int size, IntRange fromWanted) throws IOException {
        int oldCommentCount = in.readInt();
        if (oldCommentCount == 0) {
            assert version < 10;
            return null; // no comments
        }
        // comment indices are stored as bytes, 0 and 255 mean no comment
        if (oldCommentCount < 0 || oldCommentCount > 254)
            throw new IOException("Illegal format; comment count out of range;" + oldCommentCount);

        int[] newTextOffsets = new int[oldCommentCount];
        TimeSeriesTextResource oldCommentsTextResource = readObsoleteTextResource(in, oldCommentCount, newTextOffsets);
        assert !IntArrayUtils.contains(newTextOffsets, 0);
        final byte[] commentIndicesRead = new byte[fromWanted.size()];
        TimeSeriesArrayPersistence.readBytes(in, compressed, commentIndicesRead, size, fromWanted);
        for (int i = 0, commentIndecesSize = fromWanted.size(); i < commentIndecesSize; i++) {
            final int oldCommentIndex = (commentIndicesRead[i] & 0xff) - 1;
            if (oldCommentIndex != -1 && oldCommentIndex != 254 && oldCommentIndex >= newTextOffsets.length)
                throw new IOException("Illegal format; comment index out of range;" + oldCommentIndex);
            final int newTextId = oldCommentIndex == -1 || oldCommentIndex == 254 ? 0 : newTextOffsets[oldCommentIndex];
            commentIndices[i] = newTextId;
        }
        return oldCommentsTextResource;
    }

    /**
     * Scans the comments once, giving each the id 1 plus the bytes before it; each comment counts
     * its 2-byte length prefix plus its bytes. It then resets to the mark and reads the whole
     * region as one block. The mark limit of Integer.MAX_VALUE keeps the reset valid however long
     * the comments are.
     */
    private static TimeSeriesTextResource readObsoleteTextResource(FastBufferedInputStream in, int commentCount, int[] commentIds) throws IOException {
        in.mark(Integer.MAX_VALUE); // allow skipping
        int bytesInTextResource = 0;
        for (int i = 0; i < commentCount; i++) {
            commentIds[i] = 1 + bytesInTextResource;

            final int byteLength = in.readUnsignedShort();
            in.skipNBytes(byteLength);
            bytesInTextResource = bytesInTextResource + 2; // Short.BYTES
            bytesInTextResource = bytesInTextResource + byteLength; // byteLength
        }
        in.reset();
        byte[] bytes = in.readBytes(bytesInTextResource);
        return new TimeSeriesTextResource(new EmbeddedTextBytesSegment(bytes), -1, bytes.length); // offset += -1 => id + offset = id -1 + offset + 1
    }

    /**
     * Uncompressed ints are written one writeInt at a time. Compressed ints are passed with the
     * array's min and max to CompressUtils and written as an int length plus block, the layout
     * readInts expects. The compress and byte-int buffers come from separate caches, so the two
     * scratch areas do not overlap.
     */
    private static void marshallInts(FastBufferedOutputStream out, boolean compressed, int[] values, int size) throws IOException {
        if (!compressed) {
            // no compression
            // values
            for (int i = 0; i < size; i++) {
                out.writeInt(values[i]);
            }
            return;
        }

        // dataLength
        // array
        final int dataSize = CompressUtils.getMaxCompressedSize(size, NumberType.INT32);
        final byte[] compressBuffer = getCompressBuffer(dataSize);
        final int dataLength = CompressUtils.compress(values, 0, size, compressBuffer, 0, dataSize,
                IntArrayUtils.min(values), IntArrayUtils.max(values), getByteIntBuffer(size * Integer.BYTES));
        out.writeInt(dataLength);
        out.write(compressBuffer, 0, dataLength);
    }

    /**
     * Writes the number of null maps, then each non-null map: preceded by its index only when some
     * entries are null, and encoded against the previous non-null map. readScalars mirrors both
     * rules.
     */
    static void marshallScalarMaps(FastBufferedOutputStream out, BytesSegmentsOutput segmentsWriter, ScalarMap[] scalarMaps, int size) throws IOException {
        // null_count
        // scalar_maps+
        final int compactScalarMapSize = ObjectArrayUtils.countNull(scalarMaps, 0, size);
        out.writeInt(compactScalarMapSize);
        ScalarMap previous = null;
        for (int i = 0; i < size; i++) {
            ScalarMap scalarMap = scalarMaps[i];
            if (scalarMap != null) {
                if (compactScalarMapSize > 0) out.writeInt(i); // ScalarMap non empty index
                scalarMap.marshall(out, segmentsWriter, previous);
                previous = scalarMap;
            }
        }
    }

    /**
     * Same layout as marshallScalarMaps, with a reserved 0 int before each coverage that
     * readCoverages drops.
     */
    static void marshallCoverages(FastBufferedOutputStream out, BytesSegmentsOutput segmentsWriter, boolean compressed, Coverage[] coverages, int size)
            throws IOException {
        // null_count
        // coverage+

        final int compactCoverageSize = ObjectArrayUtils.countNull(coverages, 0, size);
        out.writeInt(compactCoverageSize);
        Coverage previous = null;
        for (int i = 0; i < size; i++) {
            Coverage coverage = coverages[i];
            if (coverage != null) {
                if (compactCoverageSize > 0) out.writeInt(i); // coverage non empty index
                out.writeInt(0); // reserved int, always written as 0
                coverage.marshall(out, segmentsWriter, previous, compressed);
                previous = coverage;
            }
        }
    }

    /**
     * Same null-count layout; each curve is led by its type id so readRatingCurves can pick the
     * unmarshaller.
     */
    static void marshallRatingCurves(FastBufferedOutputStream out, RatingCurve[] ratingCurves, int size) throws IOException {
        // null_count
        // rating_curve+

        final int compactRatingCurvesSize = ObjectArrayUtils.countNull(ratingCurves, 0, size);
        out.writeInt(compactRatingCurvesSize);
        for (int i = 0; i < size; i++) {
            RatingCurve ratingCurve = ratingCurves[i];
            if (ratingCurve != null) {
                if (compactRatingCurvesSize > 0) out.writeInt(i); // rating curve non empty index
                out.writeInt(ratingCurve.getType().getIntId());
                ratingCurve.marshall(out);
            }
        }
    }

    /**
     * Uses the larger of the current and the minimum resolution, or the minimum when the current
     * is NaN; with 0.01 and 0.1, 0.1 is used. Compressed floats go through CompressUtils with
     * their min, max and that resolution. Uncompressed floats are written raw when the resolution
     * is NaN, and otherwise rounded to it first. readFloats reads either form.
     */
    static void marshallFloats(FastBufferedOutputStream out, boolean compressed, float[] values, int size,
                               float currentResolution, float minResolution) throws IOException {
        final float resolution = Float.isNaN(currentResolution) ? minResolution : minResolution > currentResolution ? minResolution : currentResolution;

        if (compressed) {
            FloatRange minMax = FloatArrayUtils.getMinMax(values, 0, size);
            final float min = minMax.getLowerValue();
            final float max = minMax.getUpperValue();

            final int dataSize = CompressUtils.getMaxCompressedSize(size, min, max, resolution);
            final byte[] compressBuffer = getCompressBuffer(dataSize);
            final int dataLength = CompressUtils.compress(values, 0, size, compressBuffer, 0, dataSize,
                    min, max, resolution, getByteIntBuffer(size * Integer.BYTES));
            out.writeInt(dataLength);
            out.write(compressBuffer, 0, dataLength);
        } else {
            if (Float.isNaN(resolution)) {
                for (int i = 0; i < size; i++) {
                    out.writeFloat(values[i]);
                }
            } else {
                final float reciprical = MathUtils.getReciprocalResolution(resolution);
                for (int i = 0; i < size; i++) {
                    out.writeFloat(MathUtils.roundToReciprocalResolution(values[i], reciprical));
                }
            }
        }
    }

    /**
     * Rejects times that are not ascending before writing anything. Regular steps store only the
     * first and last time, from which readEquidistantTimes rebuilds the rest and checks the size.
     */
    static void marshallTimes(FastBufferedOutputStream out, boolean compressed, TimeStep timeStep, long[] times,
                              int size, short optionals) throws IOException {
        // times: startTime/endTime | irregularTimes (with deltaTime method with common base)
        if (!LongArrayUtils.isAscending(times, 0, size))
            throw new IllegalStateException("Times are not ascending. " + timeStep);
        if (timeStep != IrregularTimeStep.INSTANCE) {
            out.writeLong(times[0]);
            out.writeLong(times[size - 1]);
        } else {
            marshallNonEquidistantTimes(out, compressed, times, size, optionals);
        }
    }

    /**
     * Uncompressed: size raw longs. Compressed: a constant delta takes the pseudo path; otherwise
     * deltas are computed in stored units and compressed after an int length and the start time,
     * matching readIrregularTimes. When the deltas cannot be computed, a 0 length followed by raw
     * longs is written, which readIrregularTimes reads as plain times.
     */
    static void marshallNonEquidistantTimes(FastBufferedOutputStream out, boolean compressed, long[] times, int size, short optionals) throws IOException {
        if (!compressed) {
            // no compression
            // values
            for (int i = 0; i < size; i++) {
                out.writeLong(times[i]);
            }
            return;
        }

        final long deltaTime = getConstantDelta(times, size);
        if (deltaTime != Long.MIN_VALUE) {
            marshallPseudoNonEquidistantTimes(out, times, size, optionals, deltaTime);
            return;
        }

        final int[] deltaTimes = getDeltaIrregularTimeStepBuffer(size - 1);
        final long minMaxDeltaTime = calculateDeltaSeconds(times, size, deltaTimes, optionals);
        // A packed min and max of 0 signals failure here. All-zero deltas never reach this point,
        // because they are constant and handled above.
        if (minMaxDeltaTime == 0) {
            out.writeInt(0);
            for (int i = 0; i < size; i++) {
                out.writeLong(times[i]);
            }
        } else {
            // The high 32 bits hold the minimum delta and the low 32 bits the maximum.
            final int min = (int) (minMaxDeltaTime >>> 32);
            final int max = (int) minMaxDeltaTime;

            int compressBufferSize = CompressUtils.getMaxCompressedSize(size - 1, min, max);
            byte[] compressBuffer = getCompressBuffer(compressBufferSize);
            final int dataLength = CompressUtils.compress(deltaTimes, 0, size - 1, compressBuffer, 0, compressBufferSize, min, max);
            out.writeInt(dataLength);
            out.writeLong(times[0]); // startTime
            out.write(compressBuffer, 0, dataLength);
        }
    }

    /**
     * Returns the delta shared by every neighbouring pair, for example 10 for 0,10,20, or the
     * sentinel Long.MIN_VALUE when any pair differs. Needs at least two times.
     */
    private static long getConstantDelta(long[] times, int size) {
        assert size > 1;
        long delta = times[1] - times[0];
        long stepTime = times[1];
        for (int i = 2; i < size; i++) {
            long t1 = times[i];
            if (delta != t1 - stepTime) return Long.MIN_VALUE;
            stepTime = t1;
        }
        return delta;
    }

    /**
     * Fills the delta buffer with the single delta in stored units and writes it in the same
     * compressed layout as irregular deltas. Hourly times rounded to the second have a delta of
     * 3,600,000 ms and store 3600. A delta outside the int range falls back to a 0 length plus raw
     * longs.
     */
    private static void marshallPseudoNonEquidistantTimes(FastBufferedOutputStream out, long[] times, int size, short optionals, long deltaTime) throws IOException {
        final int[] deltas = getDeltaIrregularTimeStepBuffer(size - 1);
        final long multiplier = (optionals & TIMES_NOT_ROUNDED_ON_THE_SECOND) != 0 ? 1 : 1000;
        final long deltaTimeSeconds = deltaTime / multiplier;
        if (deltaTimeSeconds >= Integer.MIN_VALUE && deltaTimeSeconds <= Integer.MAX_VALUE) {
            Arrays.fill(deltas, 0, size - 1, (int) deltaTimeSeconds);
            final int min = (int) deltaTimeSeconds;
            final int max = (int) deltaTimeSeconds;
            int compressBufferSize = CompressUtils.getMaxCompressedSize(size - 1, min, max);
            byte[] compressBuffer = getCompressBuffer(compressBufferSize);
            final int dataLength = CompressUtils.compress(deltas, 0, size - 1, compressBuffer, 0, compressBufferSize, min, max);
            out.writeInt(dataLength);
            out.writeLong(times[0]); // startTime
            out.write(compressBuffer, 0, dataLength);
        } else {
            // dataLengthTimes == 0, followed by the uncompressed times
            out.writeInt(0);
            for (int i = 0; i < size; i++) {
                out.writeLong(times[i]);
            }
        }
    }

    /**
     * Fills deltas with the differences between neighbouring times in stored units. It returns the
     * minimum in the high and the maximum in the low 32 bits, each masked so that a negative value
     * does not spill into the other half; minimum 60 and maximum 3600 give (60 << 32) + 3600. It
     * returns 0 when a subtraction overflows or a delta does not fit in an int.
     */
    private static long calculateDeltaSeconds(long[] times, int size, int[] deltas, short optionals) {
        deltas[0] = 0;
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        long lastTime = times[0];
        int i = 0;
        final long multiplier = (optionals & TIMES_NOT_ROUNDED_ON_THE_SECOND) != 0 ? 1 : 1000;
        final int last = size - 1;
        while (i < last) {
            long nextTime = times[i + 1];
            long deltaTime = nextTime - lastTime;
            // overflow of the subtraction
            if (nextTime > lastTime && deltaTime < 0) return 0;
            if (nextTime < lastTime && deltaTime > 0) return 0;
            assert deltaTime % multiplier == 0;
            long delta = deltaTime / multiplier;

            if (delta < Integer.MIN_VALUE || delta > Integer.MAX_VALUE) return 0;
            int deltaInt = (int) delta;
            if (delta < min) min = deltaInt;
            if (delta > max) max = deltaInt;
            deltas[i] = deltaInt;
            lastTime = nextTime;
            i++;
        }
        return ((min & 0xffffffffL) << 32) + (max & 0xffffffffL);
    }

    /**
     * Reads just enough to report a series period: the header fields in stream order, then either
     * the irregular times or the stored start and end. For irregular series it passes an empty
     * times array and a wanted period built from Long.MAX_VALUE, and the period comes back through
     * timePeriod.
     */
    static Period getPeriod(TimeStep timeStep, FastBufferedInputStream in) throws IOException {
        checkTag(in);
        int version = parseVersion(in);
        final short optionals = version >= 10 ? in.readShort() : (short) 0;
        boolean compressed = readCompressedFlag(in, version, optionals);
        final int size = in.readInt();
        if (size < 0)
            throw new IOException("Illegal format; size < 0;" + size);
        TimeStep readTimeStep = parseTimeStep(timeStep, in, version, optionals);
        if (readTimeStep == IrregularTimeStep.INSTANCE) {
            Output<Period> timePeriod = Output.of((Period) null);
            TimeSeriesArrayPersistence.readIrregularTimes(in, compressed, Clasz.longs.emptyArray(), size, optionals, Period.create(Long.MAX_VALUE), timePeriod);
            return timePeriod.get();
        } else {
            final long startTime = in.readLong();
            final long endTime = in.readLong();
            return new Period(startTime, endTime);
        }
    }

    /**
     * Reads the header up to the size and returns it. The compressed flag still has to be
     * consumed, since versions 2 to 9 store it as a boolean.
     */
    static int getSize(FastBufferedInputStream in) throws IOException {
        checkTag(in);
        int version = parseVersion(in);
        final short optionals = version >= 10 ? in.readShort() : (short) 0;
        readCompressedFlag(in, version, optionals);
        final int size = in.readInt();
        if (size < 0)
            throw new IOException("Illegal format; size < 0;" + size);
        return size;
    }

    /**
     * Compressed floats are an int length plus a block whose number type decides how many scratch
     * bytes each wanted value needs. Raw floats are big-endian and are sliced with skips, as in
     * readBytes.
     */
    static void readFloats(FastBufferedInputStream in, boolean compressed, float[] values, int size, IntRange fromWanted) throws IOException {
        if (compressed) {
            // dataLength
            final int length = in.readInt();

            // array
            final IntegerOutput offset = Output.of(0);
            final byte[] data = in.getDirectBytes(length, offset);
            try {
                final NumberType numberType = CompressUtils.getNumberType(data, offset.get(), length);
                CompressUtils.expand(data, offset.get(), length, values, 0, fromWanted.size(), getByteIntBuffer(fromWanted.size() * numberType.getSize()), fromWanted);
            } catch (DataFormatException e) {
                throw new IOException(e.getMessage(), e);
            }
        } else {
            // raw values
            in.skipNBytes(fromWanted.getMinInt() * (long) Float.BYTES);

            final IntegerOutput offset = Output.of(0);
            final byte[] direct = in.getDirectBytes(fromWanted.size() * Float.BYTES, offset);

            BinaryUtils.copy(direct, offset.get(), fromWanted.size() * Float.BYTES, values, 0, fromWanted.size(), ByteOrder.BIG_ENDIAN);
            in.skipNBytes((size - 1 - fromWanted.getMaxInt()) * (long) Float.BYTES);
        }
    }

    /**
     * Builds the optionals mask from the array's content; a column's bit is set only when its
     * first size entries hold a non-zero value. SEGMENTED_TEXT_RESOURCE is set when there are more
     * than 254 unique texts or reversedTextResourceLength exceeds 1024, and segmentTextResource is
     * false. COMMENTS needs unique texts as well as non-zero comment ids.
     * TIMES_NOT_ROUNDED_ON_THE_SECOND is set when any irregular time, or any range start or end,
     * is not a whole multiple of 1000 ms.
     */
    static short getOptionals(TimeSeriesArray array, boolean compressed, boolean hasTimeStep, boolean segmentTextResource, int uniqueTextCount, int reversedTextResourceLength) {
        short optionals = 0;
        if (hasTimeStep) optionals |= TIME_STEP;
        if (compressed) optionals |= COMPRESSED;
        if (containsNonZero(array.valueSources, array.size)) optionals |= VALUE_SOURCES;
        if (containsNonZero(array.flagSources, array.size)) optionals |= FLAG_SOURCES;
        if (containsNonZero(array.flagSourceColumns, array.size)) optionals |= FLAG_SOURCE_COLUMNS;
        if (containsNonZero(array.outOfDetectionRangeFlags, array.size)) optionals |= OUT_OF_DETECTION;
        if (containsNonZero(array.states, array.size)) optionals |= STATES;
        if (uniqueTextCount > (1 << 8) - 2 || reversedTextResourceLength > (1 << 10))
            if (!segmentTextResource) optionals |= SEGMENTED_TEXT_RESOURCE;
        if (uniqueTextCount > 0)
            if (containsNonZero(array.comments, array.size))
                optionals |= COMMENTS;
        if (containsNonZero(array.userByteIndices, array.size)) optionals |= USERS;
        if (containsNonZero(array.propertiesByteIndices, array.size)) optionals |= PROPERTIES;
        if (containsNonZero(array.rangeIndices, array.size)) optionals |= RANGES;
        if (array.getTimeStep() == IrregularTimeStep.INSTANCE && !allRoundedOnTheSecond(array.times, array.size))
            optionals |= TIMES_NOT_ROUNDED_ON_THE_SECOND;
        if (array.uniqueRanges != null && !allRoundedOnTheSecond(array.uniqueRanges.relativeStartTimes, array.uniqueRanges.size()))
            optionals |= TIMES_NOT_ROUNDED_ON_THE_SECOND;
        if (array.uniqueRanges != null && !allRoundedOnTheSecond(array.uniqueRanges.relativeEndTimes, array.uniqueRanges.size()))
            optionals |= TIMES_NOT_ROUNDED_ON_THE_SECOND;
        return optionals;
    }

    /**
     * Version 1 streams are never compressed and versions 2 to 9 store a boolean. From version 10
     * the COMPRESSED bit decides, with nothing read.
     */
    static boolean readCompressedFlag(FastBufferedInputStream in, int version, short optionals) throws IOException {
        if (version == 1) return false;
        else if (version >= 10) return (optionals & COMPRESSED) != 0;
        else return in.readBoolean();
    }

    /**
     * A null array counts as all zero; otherwise the result is true when fewer than size of the
     * first size bytes are 0.
     */
    private static boolean containsNonZero(byte[] array, int size) {
        if (array == null) return false;
        return ByteArrayUtils.count(array, 0, size, (byte) 0) != size;
    }

    private static boolean containsNonZero(int[] array, int size) {
        if (array == null) return false;
        return IntArrayUtils.containsNonZero(array, 0, size);
    }

    /**
     * A null array counts as rounded. Java's remainder keeps the sign, so -2000 passes and -1500
     * fails.
     */
    private static boolean allRoundedOnTheSecond(long[] times, int size) {
        if (times == null) return true;
        for (int i = 0; i < size; i++) {
            if (times[i] % 1000 != 0L) return false;
        }
        return true;
    }

    /**
     * True when any column has a non-zero byte; the outer array itself must not be null.
     */
    private static boolean containsNonZero(byte[][] array, int size) {
        for (byte[] bytes : array)
            if (containsNonZero(bytes, size)) return true;
        return false;
    }

    /**
     * Picks the lowest version that holds everything needed by testing features from newest to
     * oldest, so the first match wins: with only STATES and USERS set, 7 is written. writeUTF adds
     * a 2-byte length in front of the 3 or 4 bytes that parseVersion accepts.
     */
    static int marshallVersion(FastBufferedOutputStream out, short optionals, TimeSeriesArray.Type type, int uniqueTextCount, int reversedTextResourceLength)
            throws IOException {
        int version;
        String versionText;
        if (reversedTextResourceLength > (1 << 8) - 2) {
            versionText = "13.0";
            version = 13;
        } else if ((optionals & SEGMENTED_TEXT_RESOURCE) != 0 || type == TimeSeriesArray.Type.TEXT || uniqueTextCount > (1 << 8) - 2) {
            versionText = "12.0";
            version = 12;
        } else if ((optionals & TIMES_NOT_ROUNDED_ON_THE_SECOND) != 0) {
            versionText = "11.0";
            version = 11;
        } else if ((optionals & RANGES) != 0) {
            versionText = "10.0";
            version = 10;
        } else if ((optionals & FLAG_SOURCE_COLUMNS) != 0) {
            versionText = "9.0";
            version = 9;
        } else if ((optionals & PROPERTIES) != 0) {
            versionText = "8.0";
            version = 8;
        } else if ((optionals & USERS) != 0) {
            versionText = "7.0";
            version = 7;
        } else if ((optionals & STATES) != 0) {
            versionText = "6.0";
            version = 6;
        } else if ((optionals & (VALUE_SOURCES | FLAG_SOURCES | OUT_OF_DETECTION | COMMENTS)) != 0) {
            versionText = "5.0";
            version = 5;
        } else {
            versionText = "2.0";
            version = 2;
        }
        out.writeUTF(versionText);
        return version;
    }

    /**
     * From version 10 an optional is present exactly when its bit is set. Earlier versions have no
     * mask, so each column exists from the version that added it: at version 7, USERS is present
     * and PROPERTIES is not. RANGES, TIME_STEP, COMPRESSED, SEGMENTED_TEXT_RESOURCE and
     * TIMES_NOT_ROUNDED_ON_THE_SECOND are never reported before version 10.
     */
    static boolean isOptionalWritten(int version, short optionals, short mask) {
        if (version >= 10) return (optionals & mask) != 0;
        else switch (mask) {
            case FLAG_SOURCE_COLUMNS:
                return version >= 9;
            case PROPERTIES:
                return version >= 8;
            case USERS:
                return version >= 7;
            case STATES:
                return version >= 6;
            case VALUE_SOURCES:
            case FLAG_SOURCES:
            case OUT_OF_DETECTION:
            case COMMENTS:
                return version >= 5;
            default:
                return false;
        }
    }
}
