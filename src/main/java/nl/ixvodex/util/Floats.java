/*
 * Stores a fixed-length vector of float values and keeps it either as a plain array, as compressed
 * bytes in memory, or as a compressed segment inside a BytesSegmentResource, with a background
 * compression Future as a fourth, transient state. On write, values are scanned for min, max and
 * missings, an integer encoding is chosen from the value resolution, and the values are packed to
 * big-endian bytes and compressed with CompressUtils. On read, the bytes are expanded and
 * converted back, with any deferred unit conversion and modifier overlays applied. Arithmetic put
 * and increment methods pull operands into per-thread scratch buffers, compute, then re-encode
 * through calculateMinMaxMissingValues and applyPrivateValues in that order. Most public methods
 * first call waitForFuture so a pending background result is merged before any field is read.
 * Instances can be linked through nextFloats so reads prefetch the segments of following instances
 * and report progress through shared static counters.
 */
package nl.ixvodex.util;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.DataFormatException;

import javax.annotation.Nullable;

import nl.ixvodex.util.BytesSegmentResource.CompareStorage;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.FastBufferedOutputStream;
import nl.ixvodex.util.output.Output;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static java.lang.Float.isNaN;
import static java.lang.Math.abs;
import static java.lang.Math.ceil;
import static java.lang.Math.floor;
import static java.lang.Thread.currentThread;
import static java.nio.ByteOrder.BIG_ENDIAN;
import static nl.ixvodex.util.Arguments.require;
import static nl.ixvodex.util.ArraySegmentIteratorUtils.createSingleSegmentIterator;
import static nl.ixvodex.util.BinaryUtils.copy;
import static nl.ixvodex.util.BytesSegmentResource.CompareStorage.DIFFERENT;
import static nl.ixvodex.util.BytesSegmentResource.CompareStorage.SAME_FILE;
import static nl.ixvodex.util.BytesSegmentResource.CompareStorage.SAME_SEGMENT;
import static nl.ixvodex.util.ElapsedTime.start;
import static nl.ixvodex.util.ExtendedThreadGroup.SYSTEM;
import static nl.ixvodex.util.FloatArrayUtils.arraycopy;
import static nl.ixvodex.util.FloatArrayUtils.arraycopySkipNaN;
import static nl.ixvodex.util.MathUtils.roundToResolution;
import static nl.ixvodex.util.MemoryManager.HEAP_SIZE;
import static nl.ixvodex.util.MemoryManager.getUsedMemoryAfterLastGC;
import static nl.ixvodex.util.MemorySizeUtils.isAlreadyCounted;
import static nl.ixvodex.util.MemorySizeUtils.sizeOf;
import static nl.ixvodex.util.Missings.ALL;
import static nl.ixvodex.util.Missings.NONE;
import static nl.ixvodex.util.Missings.SOME;
import static nl.ixvodex.util.Missings.UNKNOWN;
import static nl.ixvodex.util.NumberType.FLOAT;
import static nl.ixvodex.util.NumberType.INT16;
import static nl.ixvodex.util.NumberType.INT32;
import static nl.ixvodex.util.NumberType.INT8;
import static nl.ixvodex.util.NumberType.UINT24;
import static nl.ixvodex.util.NumberType.UINT32;
import static nl.ixvodex.util.NumberType.UINT8;
import static nl.ixvodex.util.ObjectArrayUtils.countNonNull;
import static nl.ixvodex.util.ObjectUtils.unsafe;
import static nl.ixvodex.util.ThreadUtils.checkInterrupted;
import static nl.ixvodex.util.ThreadUtils.newExecutorThreadFactory;
import static nl.ixvodex.util.ThreadUtils.waitFor;

/**
 * The storage state is read from field combinations: floatValues null with compressedLength -1 is
 * empty and reads as all NaN; a non-null floatValues is the uncompressed state; compressedValues
 * with compressedLength is in-memory compressed; resource with resourcePos and compressedLength is
 * resource-backed; a non-null future means the compressed form is still being built on the pool.
 */
@SuppressWarnings("UnnecessaryLocalVariable")
public final class Floats implements Duplicable<Floats>, FastEquals<Floats>, MemorySizeProvider {

    private final static Logger log = LogManager.getLogger();
    /**
     * Supplies empty arrays and array resizing for the modifiers field, and the shallow size used
     * in getMemorySize.
     */
    public static final Clasz<Floats> clasz = Clasz.get(Floats.class);

    /**
     * Each semaphore has one permit and is held from submission until its background task
     * finishes, so at most two background compressions are in flight across all instances,
     * matching the two pool threads.
     */
    private static final Semaphore BACKGROUND_COMPRESSION_SEMAPHORE_1 = new Semaphore(1);
    private static final Semaphore BACKGROUND_COMPRESSION_SEMAPHORE_2 = new Semaphore(1);

    /**
     * Chain progress counters: the number of chain entries queued for prefetch by the last head
     * read, and the reads done since then; getProgress divides them.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private static final AtomicInteger SINGLE_VALUE_TIME_STEPS_TO_READ = new AtomicInteger();
    @SuppressWarnings("FieldCanBeLocal")
    private static final AtomicInteger SINGLE_VALUE_TIME_STEPS_READ = new AtomicInteger();

    /**
     * Nanoseconds spent compressing on caller threads plus time spent waiting for background
     * futures; compress(float[]) skips timing on pool threads, so pool work is counted only
     * through the wait.
     */
    private static final AtomicLong COMPRESS_NANOS = new AtomicLong();

    /**
     * compress(float[]) compares the current thread's group with this one to tell pool threads
     * apart.
     */
    private static final ExtendedThreadGroup COMPRESS_THREAD_GROUP = new ExtendedThreadGroup(SYSTEM, "#Floats");
    /**
     * Two core and two maximum threads with an unbounded queue, so extra tasks wait in the queue
     * instead of starting more threads; the one-second keep-alive does not retire core threads
     * under the default ThreadPoolExecutor settings.
     */
    private static final ThreadPoolExecutor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(2, 2, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
        newExecutorThreadFactory(COMPRESS_THREAD_GROUP, 4, "_floats_compression-"));

    /**
     * Per-thread scratch arrays reused between calls: get and getBuffer only grow them, so an
     * array from here may be longer than needed and hold stale data, and callers always pass
     * explicit lengths.
     */
    private static final ThreadLocalCache<byte[]> COMPRESSED_BUFFER = new ThreadLocalCache<>();
    private static final ThreadLocalCache<byte[]> UNCOMPRESSED_BUFFER = new ThreadLocalCache<>();
    private static final ThreadLocalCache<float[]> MASK_BUFFER = new ThreadLocalCache<>();
    private static final ThreadLocalCache<float[]> FLOATS_BUFFER = new ThreadLocalCache<>();
    private static final ThreadLocalCache<float[]> MODIFIER_BUFFER = new ThreadLocalCache<>();
    /**
     * Each of the two background buffers belongs to the semaphore with the same number, so a
     * buffer is reused only after the task that read it has released its permit.
     */
    private static final ThreadLocalCache<float[]> BACKGROUND_COMPRESSION_BUFFER_1 = new ThreadLocalCache<>();
    private static final ThreadLocalCache<float[]> BACKGROUND_COMPRESSION_BUFFER_2 = new ThreadLocalCache<>();
    /**
     * Separate A, B and C buffers keep the operands and the intermediate result of one arithmetic
     * call from overwriting each other or the FLOATS_BUFFER result.
     */
    private static final ThreadLocalCache<float[]> A_FLOATS_BUFFER = new ThreadLocalCache<>();
    private static final ThreadLocalCache<float[]> B_FLOATS_BUFFER = new ThreadLocalCache<>();
    private static final ThreadLocalCache<float[]> C_FLOATS_BUFFER = new ThreadLocalCache<>();

    /**
     * Candidate integer encodings passed to NumberType.getBestSuitableIntType; when none fits the
     * quantised range, FLOAT is used.
     */
    private static final List<NumberType> DEFAULT_ALLOWED_INT_NUMBER_TYPES =
        List.of(INT8, UINT8, INT16, UINT24, INT32, UINT32);

    /**
     * Logical value count; with a mask it counts destination positions, while the encoded bytes
     * hold only the mask's unique source values.
     */
    private int size = -1;

    /**
     * frozen makes every write method throw; resizable false makes writes whose length differs
     * from size throw.
     */
    private boolean frozen = false;

    private boolean resizable = true;
    /**
     * Maps compact stored values to destination positions; set only while resizable, and it makes
     * the object non-resizable.
     */
    private IndexMap mask = null;

    /**
     * Pending background result; waitForFuture clears it and copies the compressed bytes and
     * statistics of the produced Floats into this one.
     */
    private Future<Floats> future = null;
    /**
     * In-memory compressed bytes; the methods that encode or expand set it and resource so that
     * only one of them is the live source.
     */
    private byte [] compressedValues = null;

    private BytesSegmentResource resource = null;
    private int resourcePos = -1;
    /**
     * -1 means no compressed form exists; otherwise the byte length of the compressed data in
     * compressedValues or in the resource.
     */
    private int compressedLength = -1;

    /**
     * Uncompressed values, kept only while instant compression is off or after expand(); length
     * equals size when set.
     */
    private float[] floatValues = null;

    /**
     * When true every write compresses at once and floatValues stays null; getValue and setValue
     * throw in this mode.
     */
    private boolean instantCompressionEnabled = true;

    private float minValue = Float.NaN;
    private float maxValue = Float.NaN;
    /**
     * Statistics of the stored values: min and max are NaN exactly when every value is missing,
     * which is reported as ALL.
     */
    private Missings missings = ALL;
    private NumberType numberType = NumberType.FLOAT;
    private List<NumberType> allowedIntNumberTypes = DEFAULT_ALLOWED_INT_NUMBER_TYPES;

    /**
     * Quantisation step for integer encodings; NaN forces the FLOAT encoding. A negative value can
     * arise from applyUnitConversion, which is why getValueResolution returns its absolute value.
     */
    private float valueResolution;

    /**
     * Base value added when decoding integer encodings; NaN for FLOAT.
     */
    private float valueOffset = Float.NaN;
    /**
     * Deferred conversion value * multiplier + incrementer, applied at decode time only to FLOAT
     * encodings; integer encodings fold it into valueOffset instead.
     */
    private float multiplier = 1;
    private float incrementer = 0;
    /**
     * Overlay instances applied, in the order added, to every decode through applyModifiers.
     */
    private Floats[] modifiers = clasz.emptyArray();
    /**
     * Integer code written in place of NaN in integer encodings.
     */
    private int missingValue = Integer.MIN_VALUE;

    /**
     * Next instance in a prefetch chain; reads walk this link to load later segments in the
     * background.
     */
    private Floats nextFloats = null;

    /**
     * Cleared on any instance that has been set as another's nextFloats; only instances still
     * marked first accept setNextFloats, and only they reset the progress counters when reading.
     */
    private boolean first = true;

    public static long getCompressNanos() {
        return COMPRESS_NANOS.get();
    }

    /**
     * NaN resolution means the FLOAT encoding is used until compress(float) sets a resolution.
     */
    public Floats(int size) {
        this(size, Float.NaN);
    }

    /**
     * Starts empty: no values are stored, so reads fill NaN until a put or fill.
     */
    public Floats(int size, float valueResolution) {
        this.size = size;
        this.valueResolution = valueResolution;
    }

    /**
     * freeze also pins the size, so both write checks apply from here on.
     */
    public void freeze() {
        frozen = true;
        resizable = false;
    }

    public boolean isFrozen() {
        return frozen;
    }

    public void freezeSize() {
        resizable = false;
    }

    public boolean isResizable() {
        return resizable;
    }

    /**
     * Goes through putValues, so the encoding may be built on the pool; the resolution must be
     * positive.
     */
    public Floats(float[] values, float valueResolution) {
        require.notNull(values).positive(valueResolution);
        this.valueResolution = valueResolution;
        putValues(values);
    }

    /**
     * Only a coarser resolution triggers re-encoding: the current values are decoded and
     * re-encoded with the new step, for example 0.01 to 0.1 re-encodes while 0.1 to 0.01 is
     * ignored because the finer detail is already gone. Resource-backed, all-missing and
     * NaN-resolution calls return without change.
     */
    public void compress(float valueResolution) {
        if (resource != null)
            return;

        waitForFuture();
        // No compressed form yet means the values must be in floatValues, so the number type is
        // chosen and compressed from there.
        if (compressedLength == -1) {
            assert floatValues != null;
            this.valueResolution = valueResolution;
            updateAutomaticNumberType();
            compress();
        } else {
            if (missings == ALL)
                return;

            if (valueResolution <= this.valueResolution || Float.isNaN(valueResolution))
                return;
            float[] privateValues = getPrivateValues(FLOATS_BUFFER);
            this.valueResolution = valueResolution;
            applyPrivateValues(privateValues);
        }
    }

    /**
     * The compressed bytes must hold the final values, so no deferred unit conversion or modifier
     * may be pending; afterwards the uncompressed array is dropped and the object is in the
     * in-memory compressed state.
     */
    private void compress() {
        assert multiplier == 1;
        assert incrementer == 0;
        assert countNonNull(modifiers) == 0;
        compressedValues = compress(floatValues);
        compressedLength = compressedValues.length;
        resource = null;
        resourcePos = -1;
        floatValues = null;
    }

    /**
     * Compresses into a per-thread buffer sized for the worst case, then returns an array trimmed
     * to the actual length, so the shared buffer can be reused by the next call on this thread.
     */
    private byte[] compress(float[] values) {
        ElapsedTime time = currentThread().getThreadGroup() == COMPRESS_THREAD_GROUP ? null : start();
        try {
            byte [] buffer = getBuffer(COMPRESSED_BUFFER, getMaxCompressedSize());
            int length = compress(values, buffer);
            return Clasz.bytes.copyOfArrayRange(buffer, 0, length);
        } finally {
            if (time != null)
                COMPRESS_NANOS.addAndGet(time.toNanos());
        }
    }

    /**
     * Packs the values to big-endian bytes of the current number type, then compresses them,
     * passing the element size in bytes to CompressUtils; returns the compressed byte count
     * written into bytes.
     */
    private int compress(float[] values, byte [] bytes) {
        int uncompressedByteSize = getUncompressedByteSize();
        byte[] buffer = getBuffer(UNCOMPRESSED_BUFFER, uncompressedByteSize);
        convertToBytes(values, buffer);

        int length = CompressUtils.compress(buffer, 0, uncompressedByteSize, bytes, 0, bytes.length, numberType.getSize());
        return length;
    }

    /**
     * Without a mask all size values are packed; with a mask the values are first gathered through
     * the mask's inverse into a compact per-thread array, and only those are packed.
     */
    private void convertToBytes(float[] values, byte[] bytes) {
        int uncompressedByteSize = getUncompressedByteSize();
        if (mask == null) {
            assert bytes.length >= uncompressedByteSize;
            copy(values, 0, size, bytes, 0, uncompressedByteSize, numberType, valueOffset, valueResolution, missingValue, BIG_ENDIAN);
        } else {
            float[] maskedValues = get(MASK_BUFFER, mask.size());
            mask.getInverse().copy(values, maskedValues);
            copy(maskedValues, 0, mask.size(), bytes, 0, uncompressedByteSize, numberType, valueOffset, valueResolution, missingValue, BIG_ENDIAN);
        }
    }

    /**
     * Outcome of expanding the compressed bytes: decoded, no data (the resource returned a null
     * segment), or a non-blocking read that would have had to wait.
     */
    private enum ExpandResult {
        SUCCESSFUL,
        DELETED,
        BLOCKED,
        ;
    }

    /**
     * Returns false only for BLOCKED, which occurs only in non-blocking mode, and then leaves
     * values untouched so the caller can retry; DELETED fills values with NaN and still counts as
     * handled.
     */
    private boolean expand(float[] values, boolean nonBlocking) throws IOException {
        int uncompressedByteSize = getUncompressedByteSize();
        byte[] buffer = getBuffer(UNCOMPRESSED_BUFFER, uncompressedByteSize);
        ExpandResult result = expand(buffer, nonBlocking);
        if (result != ExpandResult.SUCCESSFUL) {
            if (!nonBlocking || result == ExpandResult.DELETED)
                Arrays.fill(values, Float.NaN);
            return result != ExpandResult.BLOCKED;
        }

        convertToFloats(buffer, values);
        return true;
    }

    /**
     * Integer encodings already include any unit conversion in valueOffset, so multiplier and
     * incrementer are applied only for FLOAT. With a mask the compact values are decoded first,
     * then scattered through the mask into values.
     */
    private void convertToFloats(byte[] bytes, float[] values) throws IOException {
        int uncompressedByteSize = getUncompressedByteSize();
        if (mask == null) {
            copy(bytes, 0, uncompressedByteSize, values, 0, size, numberType, valueOffset, valueResolution, missingValue, BIG_ENDIAN);
            if (!numberType.isInteger())
                FloatArrayUtils.applyUnitConversion(values, 0, size, multiplier, incrementer);
            applyModifiers(values);
        } else {
            float[] maskedValues = get(MASK_BUFFER, mask.getUniqueSrcIndicesCount());
            copy(bytes, 0, uncompressedByteSize, maskedValues, 0, mask.getUniqueSrcIndicesCount(), numberType, valueOffset, valueResolution, missingValue, BIG_ENDIAN);
            if (!numberType.isInteger())
                FloatArrayUtils.applyUnitConversion(maskedValues, 0, mask.size(), multiplier, incrementer);
            // When the mask writes every destination position, the NaN pre-fill is skipped;
            // otherwise unmapped positions would keep stale data.
            if (mask.getUniqueDstIndicesCount() != size)
                Arrays.fill(values, Float.NaN);
            mask.copy(maskedValues, values);
            applyModifiers(values);
        }
    }

    /**
     * 0 for instances not backed by a resource.
     */
    public long getBytesSegmentDiskspace() {
        if (resource == null)
            return 0;
        return resource.getDiskspace(resourcePos, compressedLength);
    }

    /**
     * Blocking reads of more than 1000 bytes check for interruption first. The segment comes from
     * memory or the resource; after it is obtained and before decompression, the segments of
     * following chain entries are requested so loading overlaps with decoding. DataFormatException
     * is rethrown as IOException.
     */
    private ExpandResult expand(byte[] bytes, boolean nonBlocking) throws IOException {
        if (!nonBlocking && bytes.length > 1000)
            checkInterrupted();

        try {
            BytesSegment segment;
            if (resource == null) {
                segment = new BytesSegment(compressedValues, 0, compressedLength);
            } else {
                if (nonBlocking) {
                    segment = resource.getSegmentNonBlocking(resourcePos, compressedLength);
                    if (segment == BytesSegment.NONE)
                        return ExpandResult.BLOCKED;
                }
                else
                    segment = resource.getSegment(resourcePos, compressedLength);
            }
            loadNextSegmentAndOpenNextTenFilesInBackground();
            // A null segment from the resource means its data is gone; the caller turns that into
            // NaN values.
            if (segment == null)
                return ExpandResult.DELETED;

            assert segment.length > 0;
            @SuppressWarnings("unused") final int position = resource != null ? resourcePos : 0;
            CompressUtils.expand(segment, bytes, 0, getUncompressedByteSize());
            return ExpandResult.SUCCESSFUL;
        } catch (DataFormatException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public int getResourcePos() {
        return resourcePos;
    }

    public int getCompressedLength() {
        return compressedLength;
    }

    /**
     * Blocking fetch of the raw compressed bytes; null when not resource-backed.
     */
    public BytesSegment getResourceSegment() throws IOException {
        if (resource == null)
            return null;
        return resource.getSegment(resourcePos, compressedLength);
    }

    public BytesSegment getResourceSegmentNonBlocking() {
        if (resource == null)
            return null;
        return resource.getSegmentNonBlocking(resourcePos, compressedLength);
    }

    /**
     * Builds a resource-backed instance without reading anything: the statistics and encoding
     * parameters given here are taken as they are, and the bytes are fetched from resource at
     * resourcePos on the first read.
     */
    public Floats(BytesSegmentResource resource, int resourcePos, int compressedLength, int size, float minValue, float maxValue, Missings missings,
                  NumberType numberType, float valueResolution, float valueOffset, int missingValue) {
        require.notNull(resource).notNegative(resourcePos).notNegative(compressedLength).notNegative(size).notNull(numberType).notNull(missings);

        this.size = size;

        compressedValues = null;
        this.compressedLength = compressedLength;
        this.resource = resource;
        this.resourcePos = resourcePos;

        this.minValue = minValue;
        this.maxValue = maxValue;
        this.missings = missings;
        this.numberType = numberType;
        this.valueResolution = valueResolution;
        this.valueOffset = valueOffset;
        this.missingValue = missingValue;
    }

    /**
     * Size is taken from the uncompressed length recorded in the compressed data divided by the
     * element size, for example 400 uncompressed bytes of a two-byte type give 200 values; corrupt
     * data is reported as IllegalArgumentException.
     */
    public Floats(byte[] bytes, float minValue, float maxValue, Missings missings, NumberType numberType, float valueResolution, float valueOffset,
                  int missingValue) {
        require.notNull(bytes).notNull(numberType).notNull(missings);

        try {
            size = CompressUtils.getUncompressedSize(bytes, 0, bytes.length) / numberType.getSize();
        } catch (DataFormatException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        compressedValues = unsafe(bytes);
        compressedLength = bytes.length;
        resource = null;
        resourcePos = -1;

        this.minValue = minValue;
        this.maxValue = maxValue;
        this.missings = missings;
        this.numberType = numberType;
        this.valueResolution = valueResolution;
        this.valueOffset = valueOffset;
        this.missingValue = missingValue;
    }

    public void marshall(FastBufferedOutputStream stream, BytesSegmentsOutput output) throws IOException {
        marshall(stream, output, true);
    }
    
    /**
     * Writes the header fields to stream in a fixed order that unmarshal reads back: min, max, the
     * optional missings byte, the number type id, then for integer types missingValue, resolution
     * and offset, then the compressed length and, for non-inlined outputs, the value count. The
     * compressed bytes themselves go to output. Any pending unit conversion is baked in first,
     * because the header has no field for it.
     */
    public void marshall(FastBufferedOutputStream stream, BytesSegmentsOutput output, boolean writeMissings) throws IOException {
        waitForFuture();
        if (multiplier != 1 || incrementer != 0) {
            assert ! numberType.isInteger();
            float[] privateValues = getPrivateValues(FLOATS_BUFFER);
            applyPrivateValues(privateValues);
        }
        // The output's size before writing is the offset the bytes will have in its resource; it
        // becomes resourcePos when this instance is rebound at the end.
        int size = output.size();
        Output<BytesSegment> output1 = Output.of((BytesSegment) null);
        // If the resource bytes cannot be written or fetched, the values are replaced by NaN
        // before the header is written, so the header reflects that.
        if (!writeResourceBytesOrGetInlinedBytes(output, output1))
            put(Float.NaN);

        stream.writeFloat(minValue);
        stream.writeFloat(maxValue);
        if (writeMissings)
        	stream.writeByte(missings.getIntId());

        NumberType numberType = this.numberType;
        stream.writeByte(numberType.getIntId());

        if (numberType.isInteger()) {
            stream.writeInt(missingValue);
            stream.writeFloat(valueResolution);
            stream.writeFloat(valueOffset);
        }

        if (compressedLength == -1)
            compress();

        assert floatValues == null;

        // With a mask the written count is the number of compact stored values, not the
        // destination size.
        int i = mask == null ? this.size : mask.size();
        if (compressedValues != null) {
            stream.writeInt(compressedLength);
            // Inlined outputs omit the count because unmarshal derives it from the uncompressed
            // length in the segment.
            if (! output.isInlined())
                stream.writeInt(i);
            output.write(compressedValues);
        } else {
            assert resource != null;

            stream.writeInt(compressedLength);

            // For inlined outputs the segment fetched by writeResourceBytesOrGetInlinedBytes is
            // written here, after the header.
            if (output.isInlined())
                output.write(output1.get());
            else
                stream.writeInt(i);
        }

        // Once the bytes are in an output that has its own resource, this instance switches to
        // reading them from there and drops its in-memory copies; an instance that already has a
        // resource keeps it.
        BytesSegmentResource resource = output.getResource();
        if (this.resource == null && resource != null) {
            this.resource = resource;
            this.resourcePos = size;

            assert compressedLength != -1;
            floatValues = null;
            compressedValues = null;
        }
    }

    /**
     * Returns true without writing when there is no resource, since the in-memory bytes are
     * written later. For inlined outputs the segment is only fetched into output1 and false means
     * the fetch returned null; otherwise the resource copies the segment into output itself and
     * reports success.
     */
    private boolean writeResourceBytesOrGetInlinedBytes(BytesSegmentsOutput output, Output<BytesSegment> output1) throws IOException {
        if (resource == null)
            return true;

        assert compressedValues == null;

        if (output.isInlined())
            return output1.set(resource.getSegment(resourcePos, compressedLength)) != null;
        else
            return resource.writeSegment(resourcePos, compressedLength, output);
    }

    /**
     * The assertion checks that every mask destination lies within size.
     */
    public IndexMap getMask() {
        assert mask == null || mask.getMaxDstIndex() < size;

        return mask;
    }

    /**
     * The mask must have one entry per current value, start at destination 0 and reach at least
     * size - 1; size then becomes the highest destination plus one, for example three values
     * mapped to 0, 2 and 5 give size 6. Missings becomes SOME because unmapped positions read as
     * NaN, and the size is pinned, so a mask can be set only once.
     */
    public void setMask(IndexMap mask) {
        require.notNull(mask).equals(size, mask.size()).equals(0, mask.getMinDstIndex()).min(size - 1, mask.getMaxDstIndex());

        waitForFuture();
        if (! resizable)
            throw new IllegalStateException("!resizable");

        if (missings == NONE)
            missings = SOME;

        this.mask = mask;
        this.size = mask.getMaxDstIndex() + 1;

        resizable = false;
    }

    /**
     * Same as setMask(IndexMap), but takes the size as given and checks nothing about the mask
     * beyond null.
     */
    public void setMask(IndexMap mask, int size) {
        require.notNull(mask);

        waitForFuture();
        if (! resizable)
            throw new IllegalStateException("!resizable");

        if (missings == NONE)
            missings = SOME;

        this.mask = mask;
        this.size = size;

        resizable = false;
    }

    /**
     * Chains must be built from the tail backwards: after an instance has been made another's
     * next, its own setNextFloats calls are ignored. Passing null unlinks without restoring the
     * old next's first flag.
     */
    public void setNextFloats(Floats nextFloats) {
        require.notSame(this, nextFloats);
        if (!first)
            return;

        this.nextFloats = nextFloats;
        if (nextFloats == null)
            return;

        nextFloats.first = false;
    }

    /**
     * Rounded to the resolution, unlike getStatisticValue(MIN), which returns the stored value
     * unrounded.
     */
    public float getMinValue() {
        waitForFuture();
        return roundToResolution(minValue, valueResolution);
    }

    public float getMaxValue() {
        waitForFuture();
        return roundToResolution(maxValue, valueResolution);
    }

    /**
     * UNKNOWN is left by setValue, and a full scan of the decoded values resolves it.
     */
    public boolean containsNaN() {
        waitForFuture();
        if (missings == UNKNOWN)
            calculateMinMaxMissingValues(getPrivateValues(FLOATS_BUFFER));
        return missings == SOME || missings == ALL;
    }

    public void read(float[] values) throws IOException {
        read(values, false);
    }

    /**
     * values must hold at least size entries. An empty instance yields NaN, a float resource reads
     * directly, and with instant compression off the data is expanded and kept in floatValues.
     * Returns false only when nonBlocking is set and the data is not yet available; values is then
     * unchanged.
     */
    public boolean read(float[] values, boolean nonBlocking) throws IOException {
        waitForFuture();
        require.notNull(values).min(size, values.length);

        if (this.floatValues == null && compressedLength == -1) {
            Arrays.fill(values, 0, this.size, Float.NaN);
            return true;
        }

        if (resource != null && resource.isFloatResource())
            return resource.readFloats(values, nonBlocking);

        if (! instantCompressionEnabled) {
            if (this.floatValues == null)
                expand();
        }

        if (this.floatValues != null) {
            arraycopy(this.floatValues, 0, values, 0, this.size);
            return true;
        } else { // toch maar bestanden laden
            return expand(values, nonBlocking);
        }
    }

    /**
     * Same state handling as read, but an empty instance yields 255 for every byte, and decoded
     * values are converted to bytes through toColorComponent.
     */
    public boolean readColorComponent(byte[] bytes, boolean nonBlocking) throws IOException { // TODO: provide index map
        waitForFuture();
        require.notNull(bytes).min(size, bytes.length);

        if (this.floatValues == null && compressedLength == -1) {
            Arrays.fill(bytes, 0, this.size, (byte) 255);
            return true;
        }

        if (! instantCompressionEnabled) {
            if (this.floatValues == null) {
                expand();
            }
        }

        if (this.floatValues != null) {
            copyFloatsToColorBytes(this.floatValues, bytes);
            return true;
        } else { // toch maar bestanden laden
            // Decodes into a per-thread float buffer first, since the bytes cannot be filled
            // directly from the compressed data.
            float[] values = get(FLOATS_BUFFER);
            if (! read(values, nonBlocking))
                return false;

            copyFloatsToColorBytes(values, bytes);
            return true;
        }
    }

    private static void copyFloatsToColorBytes(float[] values, byte[] bytes) {
        for (int i = 0, n = Math.min(bytes.length, values.length); i < n; i++) {
            bytes[i] = toColorComponent(values[i]);
        }
    }

    /**
     * 0 is kept for NaN: real values are truncated and clamped to 1..255, for example 0.7 gives 1,
     * 128.9 gives 128 and 300 gives 255.
     */
    private static byte toColorComponent(float value) {
        if (Float.isNaN(value))
            return 0;

        int i = (int) value;
        if (i < 1)
            i = 1;
        if (i >= 255)
            i = 255;

        return (byte)(i & 0xFF);
    }

    public void read(float[] values, IndexMap indexMap) throws IOException {
        read(values, indexMap, null, null, null);
    }

    /**
     * Decodes only the values the map needs: the map's source indices must be below size and its
     * destinations must fit in values. Paths are tried in order: uncompressed copy, empty with
     * modifiers, mask-inverse fast path, single-value lookup, then full decode of the segment
     * through the map. The optional arrays are passed on to IndexMap.expand for time steps and
     * interpolation. An Interruption resets the progress counters before it is rethrown.
     */
    public void read(float[] values, IndexMap indexMap, int[] timeStepIndices, double[] vertFractions, double[] interpolationFactors) throws IOException {
        waitForFuture();
        require.notNull(values).notNull(indexMap).max(size - 1, indexMap.getMaxSrcIndex()).max(values.length - 1,indexMap.getMaxDstIndex());
        if (this.floatValues != null) {
            indexMap.copy(this.floatValues, values);
            return;
        }

        if (compressedLength == -1) {
            Arrays.fill(values, Float.NaN);
            if (this.modifiers.length == 0) {
                Arrays.fill(values, Float.NaN);
                return;
            }

            // With no stored data but queued modifiers, the overlays are evaluated on the unique
            // source positions only and then spread to the map's destinations.
            IndexMap copyUniqueSrcIndices = indexMap.getCopyUniqueSrcIndices();
            float[] buffer = get(FLOATS_BUFFER, copyUniqueSrcIndices.size());
            Arrays.fill(buffer, Float.NaN);
            applyModifiers(buffer, copyUniqueSrcIndices);
            indexMap.getReIndexed().copy(buffer, values);
            return;
        }

        try {
            // A map equal to the mask's inverse wants exactly the compact stored values, so the
            // bytes are decoded straight into values with no remapping.
            if (mask != null && indexMap == mask.getInverse()) {
                int byteCount = mask.size() * numberType.getSize();
                byte[] buffer = getBuffer(UNCOMPRESSED_BUFFER, byteCount);
                ExpandResult result = expand(buffer, false);
                assert result != ExpandResult.BLOCKED;
                if (result == ExpandResult.DELETED) {
                    Arrays.fill(values, 0, mask.size(), Float.NaN);
                    return;
                }

                copy(buffer, 0, byteCount, values, 0, mask.size(), numberType, valueOffset, valueResolution, missingValue, BIG_ENDIAN);
                assert modifiers.length == 0;

                loadNextSegmentAndOpenNextTenFilesInBackground();
                return;
            }

            if (tryReadSingleValue(values, indexMap))
                return;

            // The compressed bytes come from memory when present, otherwise from the resource,
            // blocking.
            BytesSegment segment = compressedValues == null
                ? resource.getSegment(resourcePos, compressedLength)
                : new BytesSegment(compressedValues, 0, compressedLength);

            if (segment == null) {
                Arrays.fill(values, Float.NaN);
                return;
            }

            // Value count recorded in the compressed data; it equals size unless a mask stores a
            // compact subset.
            int i = CompressUtils.getUncompressedSize(segment) / numberType.getSize();
            assert mask != null || size == i;

            if (mask != null) {
                // Source indices are translated from destination positions to compact stored
                // positions before decoding.
                indexMap.remapSrcIndices(mask.getInverse()).expand(segment, values, numberType, valueResolution, valueOffset, missingValue);
                loadNextHundredsTimeStepsInBackground(-1);
                return;
            }

            if (modifiers.length == 0) {
                indexMap.expand(segment, values, numberType, valueResolution, valueOffset, missingValue, timeStepIndices, vertFractions, interpolationFactors);
            } else {
                // Modifiers need a source-aligned array, so the unique sources are decoded and
                // overlaid first, then re-indexed to the destinations.
                IndexMap copyUniqueSrcIndices = indexMap.getCopyUniqueSrcIndices();
                float[] buffer = get(FLOATS_BUFFER, copyUniqueSrcIndices.size());
                copyUniqueSrcIndices.expand(segment, buffer, numberType, valueResolution, valueOffset, missingValue,
                    timeStepIndices, vertFractions, interpolationFactors);
                applyModifiers(buffer, copyUniqueSrcIndices);
                indexMap.getReIndexed().copy(buffer, values);
            }

            // Applied over the contiguous destination range from the map's lowest to highest
            // index.
            if (this.multiplier != 1 || this.incrementer != 0)
                FloatArrayUtils.applyUnitConversion(values, indexMap.getMinDstIndex(), indexMap.getMaxDstIndex() - indexMap.getMinDstIndex() + 1, multiplier, incrementer);

            loadNextHundredsTimeStepsInBackground(-1);
        } catch (Interruption interruption) {
            SINGLE_VALUE_TIME_STEPS_TO_READ.set(0);
            SINGLE_VALUE_TIME_STEPS_READ.set(0);
            throw interruption;
        } catch (DataFormatException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Applies only to a resource-backed instance read through a one-entry map into a one-element
     * array. The resource returns POSITIVE_INFINITY when it cannot supply the cell, and the caller
     * then decodes the segment instead; otherwise the cell value is scaled by the map weight.
     */
    private boolean tryReadSingleValue(float[] values, IndexMap indexMap) throws IOException {
        if (resource == null || indexMap.size() != 1 || values.length != 1)
            return false;

        int srcIndex = indexMap.getSrcIndex(0);
        // The last argument tells the resource whether more time steps follow in the chain.
        float cellValue = resource.getCellValue(resourcePos, compressedLength, srcIndex, nextFloats != null);

        if (cellValue == Float.POSITIVE_INFINITY)
            return false;

        values[0] = (float) (cellValue * indexMap.getWeight(0));

        loadNextHundredsTimeStepsInBackground(srcIndex);
        return true;
    }

    /**
     * Walks the chain, never touching its last entry, for at most 500 steps or until about 10 MiB
     * of disk space has been requested. The first entry is always requested, later ones only when
     * they lie in a different segment from the entry before. A head then restarts the progress
     * counters; other instances count one more read. For example, a head followed by 800 entries
     * stops at 500, so progress starts at 1 of 500.
     */
    private void loadNextHundredsTimeStepsInBackground(int srcIndex) throws IOException {
        int i = 0;
        long diskspace = 0;

        Floats former = this;
        Floats floats = nextFloats;
        while (floats != null && floats.nextFloats != null && i < 500 && diskspace < 10 * 1024 * 1024) {
           if (i <= 0 || compareStorage(former, floats) != SAME_SEGMENT)
               diskspace += floats.resource.loadInBackground(floats.resourcePos, floats.compressedLength, srcIndex);

            former = floats;
            floats = floats.nextFloats;
            ++i;
        }

        if (i == 0) {
            SINGLE_VALUE_TIME_STEPS_TO_READ.set(0);
            SINGLE_VALUE_TIME_STEPS_READ.set(0);
        } else if (first) {
            SINGLE_VALUE_TIME_STEPS_TO_READ.set(i);
            SINGLE_VALUE_TIME_STEPS_READ.set(1);
        } else {
            SINGLE_VALUE_TIME_STEPS_READ.incrementAndGet();
        }
    }

    /**
     * Only for resource-backed instances with a position and a next link. Requests the first
     * following entry in a different segment; if it is in the same file, also opens up to ten
     * further files ahead, each being the first entry beyond the previous one that lies outside
     * its file. I/O errors are logged and not thrown, so reads do not fail because of prefetching.
     */
    private void loadNextSegmentAndOpenNextTenFilesInBackground() {
        if (this.nextFloats == null)
            return;

        if (resource == null)
            return;

        if (resourcePos == -1)
            return;

        try {
            Floats floats = skipSameSegment(this);
            if (floats == null)
                return;

            floats.resource.loadInBackground(floats.resourcePos, floats.compressedLength, -1);

            if (compareStorage(this, floats) != SAME_FILE)
                return;

            for (int i = 0; i < 10; i++) {
                floats = skipSameFile(floats);
                if (floats == null)
                    return;

                floats.resource.openFileInBackground(floats.resourcePos, floats.compressedLength);
            }
        } catch (IOException e) {
            log.error(e);
        }
    }

    /**
     * Returns the first entry after start that is not in start's segment, or null within 50 steps.
     * It strides 11 links at a time while the entry that far ahead still shares the segment, then
     * steps singly. For example, with links 1 to 23 sharing the segment, it strides to 11 and 22,
     * sees 33 differ, then steps to 23 and returns 24.
     */
    private static Floats skipSameSegment(Floats start) throws IOException {
        int i = 0;
        Floats floats = start.nextFloats;
        Floats floats10 = start.getNextFloats10();
        while (floats10 != null && i < 50 && compareStorage(start, floats10) == SAME_SEGMENT) {
            floats = floats10;
            floats10 = floats.getNextFloats10();
            i += 10;
        }

        while(floats != null && i < 50) {
            if (compareStorage(start, floats) != SAME_SEGMENT)
                return floats;

            floats = floats.nextFloats;
            ++i;
        }

        return null;
    }

    /**
     * Same walk as skipSameSegment, but entries in the same segment or the same file are both
     * skipped, so the result is the first entry in another file.
     */
    private static Floats skipSameFile(Floats start) throws IOException {
        int i = 0;
        Floats floats = start.nextFloats;
        Floats floats10 = start.getNextFloats10();
        while (floats10 != null && i < 50) {
            CompareStorage compareStorage = compareStorage(start, floats10);
            if (compareStorage != SAME_SEGMENT && compareStorage != SAME_FILE)
                break;
            floats = floats10;
            floats10 = floats.getNextFloats10();
            i += 10;
        }

        while(floats != null && i < 50) {
            CompareStorage compareStorage = compareStorage(start, floats);
            if (compareStorage != SAME_SEGMENT && compareStorage != SAME_FILE)
                return floats;

            floats = floats.nextFloats;
            ++i;
        }

        return null;
    }

    /**
     * Returns the link eleven steps ahead of this one, since it starts at nextFloats and advances
     * ten more times, or null when the chain is shorter.
     */
    private Floats getNextFloats10() {
        Floats floats = nextFloats;
        int i = 0;
        while(floats != null && i < 10) {
            floats = floats.nextFloats;
            ++i;
        }

        return floats;
    }

    /**
     * The same instance counts as the same segment; a missing or unequal resource counts as
     * different; otherwise the resource decides from both positions and lengths.
     */
    private static CompareStorage compareStorage(Floats first, Floats second) throws IOException {
        assert first != null;
        assert second != null;
        if (first == second)
            return SAME_SEGMENT;
        if (first.resource == null)
            return DIFFERENT;
        if (!ObjectUtils.equals(first.resource, second.resource))
            return DIFFERENT;

        return first.resource.compareStorage(first.resourcePos, first.compressedLength, second.resource, second.resourcePos, second.compressedLength);
    }

    /**
     * The size follows the array length unless it is pinned. Compression moves to the pool only
     * when instant compression is on, free heap (heap minus memory used after the last GC) exceeds
     * both 200 MiB and a fifth of the heap, and a semaphore is free. For example, a 4 GiB heap
     * with 512 MiB free fails the one-fifth test, so encoding runs here.
     */
    public void putValues(float[] values) {
        waitForFuture();
        if (frozen)
            throw new IllegalStateException("frozen");
        if (! resizable && values.length != size)
            throw new IllegalStateException("!resizable && values.length != size");

        size = values.length;

        long freeMemory = HEAP_SIZE - getUsedMemoryAfterLastGC();

        if (instantCompressionEnabled && freeMemory > 200*1024*1024 && freeMemory > HEAP_SIZE/5
            && (compressInBackground(values, BACKGROUND_COMPRESSION_BUFFER_1, BACKGROUND_COMPRESSION_SEMAPHORE_1)
            || compressInBackground(values, BACKGROUND_COMPRESSION_BUFFER_2, BACKGROUND_COMPRESSION_SEMAPHORE_2)))
            return;

        calculateMinMaxMissingValues(values);
        applyPrivateValues(values);
    }

    /**
     * The values are copied into this thread's buffer, so the caller may reuse its array at once.
     * The task builds a fresh Floats from the captured mask, size and resolution, scans and
     * compresses the copy, and releases the permit in finally. waitForFuture later merges the
     * result. The copy is written and read under the buffer's monitor.
     */
    private boolean compressInBackground(float[] values, ThreadLocalCache<float[]> buffer, Semaphore semaphore) {
        if (values.length > 250)
            checkInterrupted();

        if(!semaphore.tryAcquire())
            return false;
        
        final float[] copy = get(buffer, values.length);
        synchronized (copy) {
            arraycopy(values, 0, copy, 0, values.length);
        }

        final IndexMap mask = this.mask;
        final int size = this.size;
        final float valueResolution = this.valueResolution;
        future = THREAD_POOL_EXECUTOR.submit(() -> {
            ExtendedThread thread = (ExtendedThread) currentThread();
            thread.register();

            try {
                Floats floats = new Floats(size, valueResolution);
                floats.mask = mask;

                synchronized (copy) {
                    floats.calculateMinMaxMissingValues(copy);
                    floats.applyPrivateValues(copy);
                }

                return floats;
            } finally {
                semaphore.release();
                thread.unregister();
            }
        });

        return true;
    }

    /**
     * Takes the statistics from the caller instead of scanning: both bounds must be finite, both
     * NaN or neither, and min must not exceed max. This path never compresses in the background.
     */
    public void putValues(float[] values, float minValue, float maxValue, Missings missings) {
        waitForFuture();
        require.notInfinity(minValue).notInfinity(maxValue).not(isNaN(minValue) ^ isNaN(maxValue)).min(minValue, maxValue).notNull(missings).not(!resizable && values.length != size);
        if (frozen)
            throw new IllegalStateException("frozen");

        this.minValue = minValue;
        this.maxValue = maxValue;
        this.missings = missings;
        this.size = values.length;
        applyPrivateValues(values);
    }

    /**
     * Converts each value v to v * multiplier + incrementer, at most once per instance. The bounds
     * are recomputed and swapped when the multiplier is negative, for example min 10 and max 20
     * with multiplier -2 and incrementer 5 give -35 and -15. The resolution is scaled too and can
     * become negative.
     */
    public void applyUnitConversion(float multiplier, float incrementer) {
        if (multiplier == 1 && incrementer == 0)
            return;

        waitForFuture();

        if (this.multiplier != 1)
            throw new IllegalStateException("Unit conversion already applied");
        if (this.incrementer != 0)
            throw new IllegalStateException("Unit conversion already applied");

        float converted0 = minValue * multiplier + incrementer;
        float converted1 = maxValue * multiplier + incrementer;
        minValue = Math.min(converted0, converted1);
        maxValue = Math.max(converted0, converted1);

        valueResolution *= multiplier;

        if (isEmpty())
            return;

        // Uncompressed values are converted in place, integer encodings absorb the conversion into
        // valueOffset, and FLOAT encodings record it for decode time.
        if (floatValues != null) {
            FloatArrayUtils.applyUnitConversion(floatValues, 0, size, multiplier, incrementer);
        } else if (numberType.isInteger()) {
            valueOffset *= multiplier;
            valueOffset += incrementer;
        } else {
            this.multiplier = multiplier;
            this.incrementer = incrementer;
        }
    }

    /**
     * The modifier must have no modifiers of its own; an empty or completely missing modifier is
     * ignored. Uncompressed values are overlaid at once through arraycopySkipNaN; otherwise the
     * modifier is queued and applied on every later decode.
     */
    public void applyModifier(Floats modifier) throws IOException {
        require.notNull(modifier).equals(0, modifier.modifiers.length);

        if (modifier.isEmpty() || modifier.isCompletelyMissing())
            return;

        waitForFuture();
        if (floatValues != null) {
            float[] values = get(MODIFIER_BUFFER, floatValues.length);
            modifier.read(values);
            arraycopySkipNaN(values, 0, floatValues, 0, floatValues.length);
        } else {
            modifiers = clasz.resizeArray(modifiers, modifiers.length + 1);
            modifiers[modifiers.length - 1] = modifier;
        }
    }

    /**
     * Each non-null modifier is read in full and laid over values in the order added, so each one
     * works on the result of the previous.
     */
    private void applyModifiers(float[] values) throws IOException {
        if (modifiers.length == 0 || countNonNull(modifiers) == 0)
            return;

        float[] buffer = get(MODIFIER_BUFFER, size);
        for (Floats modifier : modifiers) {
            if (modifier != null) {
                modifier.read(buffer);
                arraycopySkipNaN(buffer, 0, values, 0, size);
            }
        }
    }

    /**
     * Index-mapped variant: each modifier is read through the same map, so its values line up with
     * the buffer being built.
     */
    private void applyModifiers(float[] values, IndexMap indexMap) throws IOException {
        if (modifiers.length == 0 || countNonNull(modifiers) == 0)
            return;

        float[] buffer = get(MODIFIER_BUFFER, indexMap.size());
        for (Floats modifier : modifiers) {
            modifier.read(buffer, indexMap);
            arraycopySkipNaN(buffer, 0, values, 0, indexMap.size());
        }
    }

    /**
     * Only with instant compression off; the first call decodes the data once and keeps it in
     * floatValues, and later calls index that array directly.
     */
    public float getValue(int i) {
        waitForFuture();
        if (instantCompressionEnabled)
            throw new IllegalStateException("instantCompressionEnabled");

        if (this.floatValues == null && compressedLength == -1)
            return Float.NaN;

        if (this.floatValues == null)
            expand();

        return this.floatValues[i];
    }

    /**
     * Only with instant compression off. Writing to an empty instance first creates an all-NaN
     * array. A full rescan runs when a non-NaN old value was at a bound or the new value falls
     * outside the range, NaN included; for example min 1, max 5, old 3, new 7 rescans. Otherwise
     * the bounds are widened in place and missings becomes UNKNOWN, because a NaN may have been
     * overwritten.
     */
    public void setValue(int i, float variableValue) {
        waitForFuture();
        if (instantCompressionEnabled)
            throw new IllegalStateException("instantCompressionEnabled");
        if (frozen)
            throw new IllegalStateException("frozen");

        if (floatValues == null && compressedLength == -1) {
            floatValues = new float[size];
            Arrays.fill(floatValues, Float.NaN);
        } else if (floatValues == null)
            expand();

        float oldValue = floatValues[i];
        floatValues[i] = variableValue;

        if (!Float.isNaN(oldValue) && (oldValue == minValue || oldValue == maxValue || !(minValue <= variableValue) || !(variableValue <= maxValue))) {
            calculateMinMaxMissingValues(floatValues);
            return;
        }

        if (Float.isNaN(this.maxValue) || variableValue > this.maxValue)
            this.maxValue = variableValue;

        if (Float.isNaN(minValue) || variableValue < minValue)
            minValue = variableValue;

        missings = UNKNOWN;
    }

    /**
     * Returns floatValues itself when present, so writes to the result change this instance;
     * otherwise a per-thread buffer filled by read, which may be longer than size. With instant
     * compression off the data is expanded first, so the internal array is what comes back. Read
     * errors yield NaN.
     */
    private float[] getPrivateValues(ThreadLocalCache<float[]> threadLocal) {
        if (floatValues == null && ! instantCompressionEnabled)
            expand();

        if (floatValues != null)
            return floatValues;

        float[] values = get(threadLocal);
        assert values.length >= size;

        try {
            read(values);
        } catch (IOException e) {
            Arrays.fill(values, Float.NaN);
        }

        return values;
    }

    /**
     * Result is sized to the map's highest destination plus one and filled through read(values,
     * indexMap); with no map it falls back to the unmapped variant.
     */
    private float[] getPrivateValues(ThreadLocalCache<float[]> threadLocal, IndexMap indexMap) {
        if (indexMap == null)
            return getPrivateValues(threadLocal);

        if (floatValues == null && ! instantCompressionEnabled)
            expand();

        float[] values = get(threadLocal, getSize(indexMap));
        try {
            read(values, indexMap);
        } catch (IOException e) {
            Arrays.fill(values, 0, getSize(indexMap), Float.NaN);
        }
        return values;
    }

    /**
     * With instant compression off, discards every stored form and returns a fresh array, so
     * callers must write all size entries. Otherwise returns the per-thread buffer with stale
     * contents.
     */
    private float[] getPrivateWriteBuffer(ThreadLocalCache<float[]> threadLocal) {
        if (floatValues == null && ! instantCompressionEnabled) {
            resource = null;
            resourcePos = -1;
            compressedValues = null;
            compressedLength = -1;
            floatValues = new float[size];
        }

        if (floatValues != null)
            return floatValues;

        float[] values = get(threadLocal);
        assert values.length >= size;

        return values;
    }

    /**
     * Decodes into a new array and switches to the uncompressed state. Deferred conversion and
     * modifiers are cleared because they are already applied by the decode. Read errors leave the
     * values NaN.
     */
    private void expand() {
        assert floatValues == null;
        assert compressedLength != -1;

        float[] values = new float[size];
        try {
            expand(values, false);
        } catch (IOException e) {
            Arrays.fill(values, Float.NaN);
        }

        floatValues = values;
        multiplier = 1;
        incrementer = 0;
        modifiers = clasz.emptyArray();
        compressedValues = null;
        compressedLength = -1;
        resource = null;
        resourcePos = -1;
    }

    /**
     * Quantises the range: lowest and highest are the multiples of the resolution that enclose min
     * and max, and the loops correct for float rounding. For example, min 2, max 50 and resolution
     * 0.5 give 4 and 100. The best allowed integer type for that range is chosen, with its offset
     * and missing code. The compressed fields are cleared, so callers must re-encode right after.
     */
    private void updateAutomaticNumberType() {
        compressedValues = null;
        resource = null;
        resourcePos = -1;

        // No resolution or no non-missing values means no integer range, so FLOAT is used.
        if (Float.isNaN(valueResolution) || Float.isNaN(minValue)) {
            numberType = FLOAT;
            valueOffset = Float.NaN;
            missingValue = Integer.MIN_VALUE;
            return;
        }

        long lowest = (long) floor(minValue / valueResolution);
        while (lowest * valueResolution > minValue && lowest != Long.MIN_VALUE)
            --lowest;

        long highest = (long) ceil(maxValue / valueResolution);
        while (highest * valueResolution < maxValue && highest != Long.MAX_VALUE)
            ++highest;

        numberType = NumberType.getBestSuitableIntType(allowedIntNumberTypes, lowest, highest);
        if (numberType == null) {
            numberType = FLOAT;
            valueOffset = Float.NaN;
            missingValue = Integer.MIN_VALUE;

        } else {
            valueOffset = numberType.requiredOffset(lowest, highest) * valueResolution;
            missingValue = (int) numberType.getDefaultMissingValue();
        }
    }

    /**
     * Callers must already have set min, max and missings, because they choose the encoding. Only
     * the first size entries of values are used, so per-thread buffers longer than size are fine.
     * Deferred conversion and modifiers are reset because values are final.
     */
    private void applyPrivateValues(float[] values) {
        assert values != null;

        updateAutomaticNumberType();

        if (instantCompressionEnabled) {
            compressedValues = compress(values);
            compressedLength = compressedValues.length;

            resource = null;
            resourcePos = -1;
            floatValues = null;
        } else {
            compressedValues = null;
            compressedLength = -1;

            resource = null;
            resourcePos = -1;

            // When values is already the internal array nothing needs copying; applyUnitConversion
            // and applyModifier change that array directly, so nothing is pending.
            if (floatValues == values)
                return;
            if (floatValues == null)
                floatValues = new float[size];
            arraycopy(values, 0, floatValues, 0, size);
        }

        multiplier = 1;
        incrementer = 0;
        modifiers = clasz.emptyArray();
    }

    /**
     * Scans the first size entries. Infinities are rewritten to NaN in the array itself, so they
     * count as missing. NaN fails every comparison and leaves the bounds untouched. For example,
     * [1, +Inf, 3] becomes [1, NaN, 3] with min 1, max 3 and SOME. With no finite values, or size
     * 0, the result is NaN bounds and ALL.
     */
    private void calculateMinMaxMissingValues(float[] values) {
        checkInterrupted();

        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;
        boolean nan = false;
        for (int i = 0, incrementedSize = size; i < incrementedSize; i++) {
            float variable = values[i];

            if (variable == Float.POSITIVE_INFINITY || variable == Float.NEGATIVE_INFINITY) {
                variable = Float.NaN;
                values[i] = variable;
            }

            if (isNaN(variable))
                nan = true;
            if (variable < min)
                min = variable;
            if (variable > max)
                max = variable;
        }

        if (min == Float.POSITIVE_INFINITY)
            min = Float.NaN;

        if (max == Float.NEGATIVE_INFINITY)
            max = Float.NaN;

        minValue = min;
        maxValue = max;
        if (isNaN(min))
            missings = ALL;
        else if (nan)
            missings = SOME;
        else
            missings = NONE;
    }

    public boolean isInstantCompressionEnabled() {
        return instantCompressionEnabled;
    }

    /**
     * Enabling compresses any uncompressed array at once; disabling leaves the compressed form in
     * place until an access expands it.
     */
    public void setInstantCompressionEnabled(boolean instantCompressionEnabled) {
        waitForFuture();
        this.instantCompressionEnabled = instantCompressionEnabled;
        if (instantCompressionEnabled) {
            if (compressedLength == -1) {
                if (floatValues != null)
                    compress();
            }
        }
    }

    @Override
    public String toString() {
        waitForFuture();
        return minValue + " .. " + maxValue
            + ':' + numberType
            + ':' + valueResolution;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        return obj instanceof Floats && fastEquals((Floats) obj);
    }

    /**
     * A byte-level comparison is used when both sides are compressed without modifiers. The number
     * types must match, and for integer types so must resolution and offset, before the compressed
     * bytes are compared. Otherwise both sides are decoded and compared within this instance's
     * resolution. Unequal sizes are never equal, which keeps hashCode based on size consistent.
     */
    @Override
    public boolean fastEquals(@Nullable Floats other) {
        if (this == other)  // check references
            return true;

        if (other == null)
            return false;

        if (this.size != other.size)  // size must be equal
            return false;

        this.waitForFuture();
        other.waitForFuture();

        // check if values are equal
        if (this.floatValues == null && other.floatValues == null) {
            if (countNonNull(this.modifiers) > 0 || countNonNull(other.modifiers) > 0) {
                // Different buffers for the two sides so the second read does not overwrite the
                // first.
                float[] tv0 = this.getPrivateValues(B_FLOATS_BUFFER), tv1 = other.getPrivateValues(A_FLOATS_BUFFER);
                return FloatArrayUtils.equals(tv0, 0, this.size, tv1, 0, other.size, this.valueResolution);
            }

            if (this.numberType != other.numberType) // number types must be equal
                return false;

            if (this.numberType.isInteger()) {
                if (!MathUtils.equals(this.valueResolution, other.valueResolution, Float.NaN)) // value resolution must be equal
                    return false;
                if (!MathUtils.equals(this.valueOffset, other.valueOffset, Float.NaN)) // value offset must be equal
                    return false;
            }

            // Two resource-backed sides are compared by the resource; an I/O failure counts as
            // unequal.
            if (this.resource != null && other.resource != null) {
                try {
                    return this.resource.contentEquals(this.resourcePos, this.compressedLength, other.resource, other.resourcePos, other.compressedLength);
                } catch (IOException e) {
                    return false;
                }
            }

            BytesSegment v1 = this.getCompressedValues();
            BytesSegment v2 = other.getCompressedValues();
            // Both fetches returning null count as equal; only one returning null counts as
            // unequal.
            if (v1 == null && v2 == null)
                return true;

            if (v1 == null || v2 == null)
                return false;

            this.loadNextSegmentAndOpenNextTenFilesInBackground();
            other.loadNextSegmentAndOpenNextTenFilesInBackground();

            return v1.contentEquals(v2); // check if the resulting compressed string is equal
        } else {
            if (this.floatValues != null && other.floatValues != null)
                return FloatArrayUtils.equals(this.floatValues, 0, this.size, other.floatValues, 0, other.size, this.valueResolution);

            float[] tv0 = this.getPrivateValues(FLOATS_BUFFER);

            float[] tv1 = other.getPrivateValues(A_FLOATS_BUFFER);
            return FloatArrayUtils.equals(tv0, 0, this.size, tv1, 0, other.size, this.valueResolution);
        }

    }

    /**
     * Compares the decoded values with the given tolerance instead of the resolution.
     */
    public boolean equals(Floats other, float correct) {
        return FloatArrayUtils.equals(getPrivateValues(A_FLOATS_BUFFER), other.getPrivateValues(B_FLOATS_BUFFER), correct);
    }

    /**
     * Wraps the in-memory bytes, or fetches the resource segment with a blocking call; null when
     * the fetch throws.
     */
    private BytesSegment getCompressedValues() {
        if (compressedValues != null)
            return new BytesSegment(compressedValues, 0, compressedLength);
        assert resource != null;
        try {
            return resource.getSegment(resourcePos, compressedLength);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Size alone, so equal instances always share a hash.
     */
    @Override
    public int hashCode() {
        return size;
    }

    /**
     * Lengths must match, then each value must be equal within the resolution according to
     * MathUtils.equals.
     */
    public boolean valuesEquals(float[] otherValues) {
        waitForFuture();
        if (otherValues.length != size)
            return false;

        float[] values = getPrivateValues(FLOATS_BUFFER);
        for (int i = 0; i < otherValues.length; i++) {
            if (!MathUtils.equals(otherValues[i], values[i], valueResolution))
                return false;
        }

        return true;
    }

    /**
     * Waits for this instance's background result first, so copyFrom sees the merged state; the
     * size is passed to the constructor because copyFrom does not copy it.
     */
    @Override
    public Floats duplicate() {
        waitForFuture();
        Floats that = new Floats(size);
        that.copyFrom(this);
        return that;
    }

    /**
     * Compressed bytes, resource, mask and modifier instances are shared by reference, while
     * floatValues and the modifiers array get new arrays. Size, freezing, future and chain links
     * are left as they are on this instance.
     */
    public void copyFrom(Floats from) {
        this.compressedValues = from.compressedValues;
        this.compressedLength = from.compressedLength;

        this.resizable = from.resizable;
        this.mask = from.mask;

        this.resource = from.resource;
        this.resourcePos = from.resourcePos;

        this.floatValues = from.floatValues == null ? null : Clasz.floats.copyOfArray(from.floatValues);

        this.instantCompressionEnabled = from.instantCompressionEnabled;

        this.minValue = from.minValue;
        this.maxValue = from.maxValue;
        this.missings = from.missings;

        this.numberType = from.numberType;
        this.allowedIntNumberTypes = from.allowedIntNumberTypes;
        this.valueResolution = from.valueResolution;

        this.valueOffset = from.valueOffset;
        this.multiplier = from.multiplier;
        this.incrementer = from.incrementer;
        this.modifiers = clasz.copyOfArray(from.modifiers);
        this.missingValue = from.missingValue;
    }

    /**
     * Compressed length when known; for uncompressed values it compresses into scratch space just
     * to measure, without storing the result; 0 when empty.
     */
    public long getMarshalledSize() {
        waitForFuture();
        if (compressedLength != -1)
            return compressedLength;

        if (floatValues != null) {
            return compress(floatValues, getBuffer(COMPRESSED_BUFFER, getMaxCompressedSize()));
        }

        return 0;
    }

    /**
     * Sets every value to newValue. A call that matches the current constant content, either all
     * that value with no missings or NaN into an all-missing instance, returns without
     * re-encoding. The internal array is reused when present.
     */
    public void put(float newValue) {
        waitForFuture();
        if (frozen)
            throw new IllegalStateException("frozen");
        if (newValue == minValue && newValue == maxValue && missings == NONE)
            return;
        if (isNaN(newValue) && missings == ALL)
            return;

        float[] values = this.floatValues == null ? get(FLOATS_BUFFER) : this.floatValues;
        Arrays.fill(values, newValue);

        minValue = newValue;
        maxValue = newValue;
        missings = isNaN(newValue) ? ALL : NONE;

        applyPrivateValues(values);
    }

    /**
     * Replaces this content with that's values, optionally remapped; the size becomes the mapped
     * size, and a call with the same instance and no map does nothing.
     */
    public void put(Floats that, IndexMap indexMap) {
        waitForFuture();
        if (frozen)
            throw new IllegalStateException("frozen");
        if (this == that && indexMap == null)
            return;

        int newSize = that.getSize(indexMap);
        if (! resizable && newSize != size)
            throw new IllegalStateException("!resizable && newSize != size");

        float[] values = that.getPrivateValues(FLOATS_BUFFER, indexMap);

        this.size = newSize;
        calculateMinMaxMissingValues(values);
        applyPrivateValues(values);
    }

    /**
     * The size follows a's mapped size, and the result overwrites every value before the
     * statistics are rescanned and the data re-encoded.
     */
    public void put(OneArgFloatMathFunction function, Floats a, IndexMap aIndexMap) {
        waitForFuture();
        if (frozen)
            throw new IllegalStateException("frozen");

        int newSize = a.getSize(aIndexMap);
        if (! resizable && newSize != size)
            throw new IllegalStateException("!resizable && newSize != size");
        size = newSize;

        float[] aValues = a.getPrivateValues(A_FLOATS_BUFFER, aIndexMap);

        float[] values = getPrivateWriteBuffer(FLOATS_BUFFER);
        function.run(values, 0, size, aValues, 0, size);

        calculateMinMaxMissingValues(values);
        applyPrivateValues(values);
    }

    /**
     * Per element t1 * a + t2 * b in double precision, then stored as float; for example t1 0.25,
     * a 4, t2 0.75, b 8 gives 7. Both maps must give the current size, and NaN in either operand
     * gives NaN.
     */
    public void put(double t1, Floats a, IndexMap indexMap0, double t2, Floats b, IndexMap indexMap1) {
        waitForFuture();
        if (frozen)
            throw new IllegalStateException("frozen");

        require.equals(size, getSize(indexMap0)).equals(size, getSize(indexMap1));

        float[] aValues = a.getPrivateValues(A_FLOATS_BUFFER, indexMap0);
        float[] bValues = b.getPrivateValues(B_FLOATS_BUFFER, indexMap1);

        float[] values = getPrivateWriteBuffer(FLOATS_BUFFER);

        for (int i = 0, length = size; i < length; i++)
            values[i] = (float) (t1 * aValues[i] + t2 * bValues[i]);

        calculateMinMaxMissingValues(values);
        applyPrivateValues(values);
    }

    public void put(TwoArgFloatMathFunction function, Floats a, IndexMap aIndexMap, float floatArgument) {
        waitForFuture();
        if (frozen)
            throw new IllegalStateException("frozen");

        // Shortcut when a is integer encoded, uses the same mask, has no map, the argument is not
        // NaN and the function adds or multiplies its second argument. The result then reuses a's
        // compressed bytes and adjusts offset and resolution instead of decoding. For example,
        // offset 10 and resolution 0.5 multiplied by 2 become 20 and 1.0, while adding 3 gives
        // offset 13 with resolution 0.5.
        if (a.mask == mask && aIndexMap == null && a.compressedLength != -1 && a.numberType.isInteger() && ! isNaN(floatArgument) && (function.bIsIncrementer() || function.bIsMultiplier())) {
            assert !isNaN(minValue);
            assert !isNaN(maxValue);
            float min = function.run(a.minValue, floatArgument);
            float max = function.run(a.maxValue, floatArgument);
            minValue = Math.min(min, max);
            maxValue = Math.max(min, max);
            valueOffset = function.run(a.valueOffset, floatArgument);
            valueResolution = function.bIsMultiplier() ? function.run(a.valueResolution, floatArgument) : a.valueResolution;
            numberType = a.numberType;
            compressedValues = a.compressedValues;
            compressedLength = a.compressedLength;
            resource = a.resource;
            resourcePos = a.resourcePos;
            return;
        }

        if (size != a.getSize(aIndexMap))
            throw new IllegalArgumentException("size != a.getSize(aIndexMap)");

        float[] bValues = a.getPrivateValues(A_FLOATS_BUFFER, aIndexMap);
        float[] values = getPrivateWriteBuffer(FLOATS_BUFFER);
        function.run(values, 0, size, bValues, 0, size, floatArgument);

        calculateMinMaxMissingValues(values);
        applyPrivateValues(values);
    }

    /**
     * Mirror of the previous put with the float argument on the left; the same reuse of compressed
     * bytes applies when the function adds or multiplies its first argument.
     */
    public void put(TwoArgFloatMathFunction function, float floatArgument, Floats b, IndexMap bIndexMap) {
        waitForFuture();
        if (frozen)
            throw new IllegalStateException("frozen");

        if (b.mask == mask && bIndexMap == null && b.compressedLength != -1 && b.numberType.isInteger() && ! isNaN(floatArgument) && (function.aIsIncrementer() || function.aIsMultiplier())) {
            assert !isNaN(minValue);
            assert !isNaN(maxValue);
            float min = function.run(b.minValue, floatArgument);
            float max = function.run(b.maxValue, floatArgument);
            minValue = Math.min(min, max);
            maxValue = Math.max(min, max);
            valueOffset = function.run(floatArgument, b.valueOffset);
            valueResolution = function.bIsMultiplier() ? function.run(floatArgument, b.valueResolution) : b.valueResolution;
            numberType = b.numberType;
            compressedValues = b.compressedValues;
            compressedLength = b.compressedLength;
            resource = b.resource;
            resourcePos = b.resourcePos;
            return;
        }

        int newSize = b.getSize(bIndexMap);
        if (! resizable && newSize != size)
            throw new IllegalStateException("!resizable && newSize != size");
        size = newSize;

        float[] values = getPrivateWriteBuffer(FLOATS_BUFFER);
        float[] bValues = b.getPrivateValues(B_FLOATS_BUFFER, bIndexMap);
        function.run(values, 0, size, floatArgument, bValues, 0, size);

        calculateMinMaxMissingValues(values);
        applyPrivateValues(values);
    }

    /**
     * Both operands must map to the same size. Their values are fetched before the write buffer,
     * because getPrivateWriteBuffer can discard this instance's stored data when it is also an
     * operand.
     */
    public void put(TwoArgFloatMathFunction function, Floats a, IndexMap aIndexMap, Floats b, IndexMap bIndexMap) {
        waitForFuture();
        if (frozen)
            throw new IllegalStateException("frozen");

        int newSize = a.getSize(aIndexMap);
        require.equals(newSize, b.getSize(bIndexMap)).not(!resizable && newSize != size);
        size = newSize;

        float[] aValues = a.getPrivateValues(A_FLOATS_BUFFER, aIndexMap);
        float[] bValues = b.getPrivateValues(B_FLOATS_BUFFER, bIndexMap);
        float[] values = getPrivateWriteBuffer(FLOATS_BUFFER);
        function.run(values, 0, size, aValues, 0, size, bValues, 0, size);

        calculateMinMaxMissingValues(values);
        applyPrivateValues(values);
    }

    /**
     * Widens each decoded value into the caller's array, which must have exactly size entries.
     */
    public void read(double[] values) {
        require.notNullAndLengthOf(size, values);
        waitForFuture();

        if (frozen)
            throw new IllegalStateException("frozen");
        float[] temp = getPrivateValues(FLOATS_BUFFER);

        for (int i = 0; i < values.length; i++)
            values[i] = temp[i];
    }

    public void readAndIncrementBuffer(double[] values) {
        require.notNullAndLengthOf(size, values);
        waitForFuture();

        if (frozen)
            throw new IllegalStateException("frozen");
        float[] temp = getPrivateValues(FLOATS_BUFFER);

        for (int i = 0; i < values.length; i++)
            values[i] += temp[i];
    }

    public void readAndDecrementBuffer(double[] values) {
        require.notNullAndLengthOf(size, values);
        waitForFuture();

        if (frozen)
            throw new IllegalStateException("frozen");
        float[] temp = getPrivateValues(FLOATS_BUFFER);

        for (int i = 0; i < values.length; i++)
            values[i] -= temp[i];
    }

    /**
     * Adds each non-NaN value and counts it, so callers can average over the samples present. For
     * example, values 2, NaN and 4 add 2 and 4 and add one to the counts at those positions only.
     */
    public void readAndIncrementBuffers(double[] values, int[] nonMissingValueCounts) {
        require.notNullAndLengthOf(size, values);
        waitForFuture();

        float[] temp = getPrivateValues(FLOATS_BUFFER);

        for (int i = 0; i < values.length; i++) {
            final float value = temp[i];
            if (!isNaN(value)) {
                values[i] += value;
                nonMissingValueCounts[i]++;
            }
        }
    }

    /**
     * Reverses readAndIncrementBuffers for the same instance, subtracting only non-NaN values and
     * decrementing their counts.
     */
    public void readAndDecrementBuffers(double[] values, int[] nonMissingValueCounts) {
        require.notNullAndLengthOf(size, values);
        waitForFuture();

        float[] temp = getPrivateValues(FLOATS_BUFFER);

        for (int i = 0; i < values.length; i++) {
            final float value = temp[i];
            if (!isNaN(value)) {
                values[i] -= value;
                nonMissingValueCounts[i]--;
            }
        }
    }

    /**
     * Adds the function result to the current values element by element; NaN on either side gives
     * NaN. The result goes into the C buffer so it cannot overwrite the current values or the
     * operand.
     */
    public void increment(OneArgFloatMathFunction function, Floats a, IndexMap aIndexMap) {
        waitForFuture();
        if (frozen)
            throw new IllegalStateException("frozen");

        float[] temp = getPrivateValues(FLOATS_BUFFER);

        float[] aValues = a.getPrivateValues(A_FLOATS_BUFFER, aIndexMap);

        float[] buffer = get(C_FLOATS_BUFFER);
        function.run(buffer, 0, size, aValues, 0, size);

        for (int i = 0, length = size; i < length; i++)
            temp[i] += buffer[i];

        calculateMinMaxMissingValues(temp);
        applyPrivateValues(temp);
    }

    public void increment(TwoArgFloatMathFunction function, Floats a, IndexMap aIndexMap, float floatArgument) {
        waitForFuture();
        if (frozen)
            throw new IllegalStateException("frozen");

        float[] temp = getPrivateValues(FLOATS_BUFFER);

        float[] aValues = a.getPrivateValues(A_FLOATS_BUFFER, aIndexMap);

        float[] buffer = get(C_FLOATS_BUFFER);
        function.run(buffer, 0, size, aValues, 0, size, floatArgument);

        for (int i = 0, length = size; i < length; i++)
            temp[i] += buffer[i];

        calculateMinMaxMissingValues(temp);
        applyPrivateValues(temp);
    }

    public void increment(TwoArgFloatMathFunction function, float floatArgument, Floats b, IndexMap bIndexMap) {
        waitForFuture();
        if (frozen)
            throw new IllegalStateException("frozen");

        float[] temp = getPrivateValues(FLOATS_BUFFER);

        float[] bValues = b.getPrivateValues(B_FLOATS_BUFFER, bIndexMap);

        float[] buffer = get(C_FLOATS_BUFFER);
        function.run(buffer, 0, size, floatArgument, bValues, 0, size);

        for (int i = 0, length = size; i < length; i++)
            temp[i] += buffer[i];

        calculateMinMaxMissingValues(temp);
        applyPrivateValues(temp);
    }

    public void increment(TwoArgFloatMathFunction function, Floats a, IndexMap aIndexMap, Floats b, IndexMap bIndexMap) {
        waitForFuture();
        if (frozen)
            throw new IllegalStateException("frozen");

        float[] temp = getPrivateValues(FLOATS_BUFFER);

        float[] aValues = a.getPrivateValues(A_FLOATS_BUFFER, aIndexMap);
        float[] bValues = b.getPrivateValues(B_FLOATS_BUFFER, bIndexMap);

        float[] buffer = get(C_FLOATS_BUFFER);
        function.run(buffer, 0, size, aValues, 0, size, bValues, 0, size);

        for (int i = 0, length = size; i < length; i++)
            temp[i] += buffer[i];

        calculateMinMaxMissingValues(temp);
        applyPrivateValues(temp);
    }

    /**
     * MIN and MAX come from the stored statistics without decoding; any other function runs over
     * all size decoded values.
     */
    public float getStatisticValue(StatisticFunction statisticFunction) {
        waitForFuture();

        if (statisticFunction == StatisticFunctions.MIN)
            return minValue;

        if (statisticFunction == StatisticFunctions.MAX)
            return maxValue;

        float[] array = getPrivateValues(FLOATS_BUFFER);
        return statisticFunction.calc(array, createSingleSegmentIterator(0, size));
    }

    public float getValueOffset() {
        waitForFuture();
        return valueOffset;
    }

    public int getMissingValue() {
        waitForFuture();
        return missingValue;
    }

    /**
     * Absolute value because a negative unit multiplier leaves the stored resolution negative.
     */
    public float getValueResolution() {
        waitForFuture();
        return abs(valueResolution);
    }

    public BytesSegmentResource getResource() {
        return resource;
    }

    /**
     * Ratio of compressed bytes to four bytes per value; for example 1000 values in 800 bytes give
     * 0.2.
     */
    public float getCompressionRatio() {
        waitForFuture();
        return (float) getMarshalledSize() / (size * 4);
    }

    public NumberType getNumberType() {
        waitForFuture();
        return numberType;
    }

    /**
     * True when the minimum is NaN, which after a scan means no value is present.
     */
    public boolean isCompletelyMissing() {
        waitForFuture();
        return isNaN(minValue);
    }

    /**
     * A pending future counts as content, so this can be false before waitForFuture has run; no
     * waiting is done here.
     */
    public boolean isEmpty() {
        //noinspection ConstantConditions
        return floatValues == null && compressedLength == -1 && future == null && modifiers.length == 0;
    }

    /**
     * Like put(float), but always re-encodes, and with instant compression off it writes into a
     * freshly allocated array.
     */
    public void fill(float value) {
        waitForFuture();
        if (frozen)
            throw new IllegalStateException("frozen");

        float[] values = getPrivateWriteBuffer(FLOATS_BUFFER);
        Arrays.fill(values, value);
        this.minValue = value;
        this.maxValue = value;
        this.missings = isNaN(value) ? ALL : NONE;
        applyPrivateValues(values);
    }

    /**
     * Reads the header in the order marshall writes it, including the missings byte, and rejects
     * unknown ids and bounds where only one side is NaN. FLOAT types get NaN resolution and
     * offset. Without a resource the compressed bytes follow in the stream with their length;
     * otherwise only the length is read, the cursor gives the position, and the count is read from
     * the stream or, for inlined resources, derived from the segment.
     */
    public static Floats unmarshal(FastBufferedInputStream stream, BytesSegmentResource resource, Cursor cursor) throws IOException {
        float minValue = stream.readFloat();
        float maxValue = stream.readFloat();
        byte missingId = stream.readByte();
        Missings missings = Missings.getByIntId(missingId);
        if (missings == null)
            throw new IOException("Invalid missing int id " + missingId);

        if (isNaN(minValue) ^ isNaN(maxValue))
            throw new IOException("Float.isNaN(minValue) ^ Float.isNaN(maxValue)");

        byte numberTypeId = stream.readByte();
        NumberType numberType = NumberType.getByIntId(numberTypeId);
        if (numberType == null)
            throw new IOException("Unknown number type " + numberTypeId);

        int missingValue;
        float valueResolution;
        float valueOffset;
        if (numberType.isInteger()) {
            missingValue = stream.readInt();
            valueResolution = stream.readFloat();
            valueOffset = stream.readFloat();
        } else {
            missingValue = Integer.MIN_VALUE;
            valueResolution = Float.NaN;
            valueOffset = Float.NaN;
        }

        if (resource == null) {
            byte[] bytes = unmarshalCompressedBytes(stream);
            return new Floats(bytes, minValue, maxValue, missings, numberType, valueResolution, valueOffset, missingValue);
        }

        int length = stream.readInt(); // length of compressed bytes
        int pos = cursor.move(length);

        int size = resource.isInlined() ? getInlinedValueCount(resource, pos, length, numberType) : stream.readInt();
        return new Floats(resource, pos, length, size, minValue, maxValue, missings, numberType, valueResolution, valueOffset, missingValue);
    }

    /**
     * Fetches the segment and divides its recorded uncompressed length by the element size; any
     * failure, including bad data, is reported as IOException.
     */
    @SuppressWarnings("UnusedReturnValue")
    public static int getInlinedValueCount(BytesSegmentResource resource, int resourcePos, int compressedLength, NumberType numberType) throws IOException {
        assert resource.isInlined();
        try {
            BytesSegment segment = resource.getSegment(resourcePos, compressedLength);
            assert segment != null;

            return CompressUtils.getUncompressedSize(segment) / numberType.getSize();
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * The stream holds a byte count followed by that many bytes.
     */
    private static byte[] unmarshalCompressedBytes(FastBufferedInputStream stream) throws IOException {
        return stream.readBytes(stream.readInt());
    }

    /**
     * Counts the object, its arrays and compressed bytes once per measurement through
     * isAlreadyCounted; the resource and modifier instances are not included.
     */
    @Override
    public long getMemorySize() {
        if (isAlreadyCounted(this))
            return 0;

        return clasz.getShallowMemorySize()
            + sizeOf(floatValues)
            + sizeOf(compressedValues);
    }

    public boolean hasResource() {
        return resource != null;
    }

    /**
     * True only for resource-backed instances whose resource reports that the segment still has to
     * be loaded.
     */
    public boolean isLoadRequired() {
        waitForFuture();
        {
            BytesSegmentResource resource = this.resource;
            if (resource == null)
                return false;
            else {
                return resource.isLoadRequired(resourcePos, compressedLength);
            }
        }
    }

    /**
     * Requests a background load only when one is required, and reports whether a request was
     * made.
     */
    public boolean loadInBackground() {
        waitForFuture();
        {
            BytesSegmentResource resource = this.resource;
            if (resource == null)
                return false;
            if (! resource.isLoadRequired(resourcePos, compressedLength))
                return false;
            resource.loadInBackground(resourcePos, compressedLength, -1);
        }
        return true;
    }

    /**
     * Unlike loadInBackground, requests the load even when none is required and does not wait for
     * a pending future.
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean downloadInBackground() {
        {
            BytesSegmentResource resource = this.resource;
            if (resource == null)
                return false;
            resource.loadInBackground(resourcePos, compressedLength, -1);
        }
        return true;
    }

    /**
     * Blocks until the resource has loaded the segment; does nothing without a resource.
     */
    @SuppressWarnings("unused")
    public void load() throws IOException {
        waitForFuture();
        BytesSegmentResource resource = this.resource;
        if (resource == null)
            return;
        resource.load(resourcePos, compressedLength);
    }

    public int size() {
        return size;
    }

    /**
     * Worst-case compressed size, used to size the scratch buffer so compression never runs out of
     * room.
     */
    private int getMaxCompressedSize() {
        if (mask == null)
            return CompressUtils.getMaxCompressedSize(size, numberType);
        else
            return CompressUtils.getMaxCompressedSize(mask.size(), numberType);
    }

    /**
     * For example, 1000 INT16 values need 2000 bytes; with a mask holding 300 unique sources, 600.
     */
    private int getUncompressedByteSize() {
        if (mask == null)
            return size * numberType.getSize();
        else
            return mask.getUniqueSrcIndicesCount() * numberType.getSize();
    }

    private float[] get(ThreadLocalCache<float[]> cache) {
        return get(cache, size);
    }

    /**
     * Returns the cached array when it is large enough, otherwise allocates one of exactly the
     * requested size and caches it with its memory size. For example, a cached 500 with a request
     * of 800 is replaced by 800, and a later request of 300 gets the 800 array.
     */
    private static float[] get(ThreadLocalCache<float[]> cache, int size) {
        float[] values = cache.get();
        if (values != null && values.length >= size)
            return values;

        values = Clasz.floats.newArray(size);
        cache.set(values, sizeOf(values));
        return values;
    }

    private static byte[] getBuffer(ThreadLocalCache<byte[]> cache, int size) {
        byte[] buffer = cache.get();
        if (buffer != null && buffer.length >= size)
            return buffer;

        buffer = Clasz.bytes.newArray(size);
        cache.set(buffer, sizeOf(buffer));
        return buffer;
    }

    /**
     * A map's size is its highest destination plus one; no map means the current size.
     */
    private int getSize(IndexMap indexMap) {
        if (indexMap == null)
            return size;
        return indexMap.getMaxDstIndex() + 1;
    }

    /**
     * The field is cleared before waiting, so if the wait throws, later calls do not wait again
     * and see the state from before the background task. Errors and runtime exceptions pass
     * through, while checked exceptions are wrapped. The wait time is added to the compression
     * total. The compressed form and statistics are taken over; the resolution stays as it was
     * captured at submission.
     */
    private void waitForFuture() {
        Future<Floats> future = this.future;
        if (future == null)
            return;
        this.future = null;

        Floats floats;
        ElapsedTime time = start();
        try {
            floats = waitFor(future);
        } catch (Error | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            COMPRESS_NANOS.addAndGet(time.toNanos());
        }

        this.compressedLength = floats.compressedLength;
        this.compressedValues = floats.compressedValues;

        this.floatValues = null;

        this.resource = null;

        this.minValue = floats.minValue;
        this.maxValue = floats.maxValue;

        this.missings = floats.missings;

        this.numberType = floats.numberType;
        this.valueOffset = floats.valueOffset;
        this.missingValue = floats.missingValue;
    }

    /**
     * Returns 1 when no chain prefetch is being tracked or no read is counted yet; otherwise the
     * share of queued entries read, capped at 1. For example, 125 reads of 500 queued give 0.25.
     */
    public static double getProgress() {
        int toRead = SINGLE_VALUE_TIME_STEPS_TO_READ.get();
        if (toRead == 0)
            return 1;

        int read = SINGLE_VALUE_TIME_STEPS_READ.get();
        if (read == 0)
            return 1;
        return Math.min(1, read / ((double) toRead));
    }
}
