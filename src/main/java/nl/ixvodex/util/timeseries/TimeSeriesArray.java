/*
 * Stores one time series as parallel arrays indexed by row, with rows kept in ascending time order
 * and every column sized to the capacity. A new time goes through putTime and insertTime, which
 * binary search the times, move the later rows of every column one place with shiftRows and clear
 * the new row; the set methods change an existing row and recompute its flag with
 * getFlagAfterValueChange. Each write first calls ensureWritable or resize, which copy columns
 * still shared with a duplicate, and read-only times, before touching them. marshal and the stream
 * constructor handle the same sections in the same order: tag, version, optionals, size, time
 * step, times, values, flags, optional columns, text and comments, users, properties, ranges. The
 * static flag methods turn flag bytes into Flag constants to change a flag's quality or source.
 */
package nl.ixvodex.util.timeseries;

import java.io.IOException;
import java.util.Arrays;

import javax.annotation.Nullable;

import nl.ixvodex.util.BytesSegmentResource;
import nl.ixvodex.util.BytesSegmentsOutput;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.Cursor;
import nl.ixvodex.util.Duplicable;
import nl.ixvodex.util.IntIntMap;
import nl.ixvodex.util.IntRange;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.TwoArgFloatMathFunctions;
import nl.ixvodex.util.UniqueList;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.FastBufferedOutputStream;
import nl.ixvodex.util.output.IntegerOutput;
import nl.ixvodex.util.output.Output;
import nl.ixvodex.util.ratingcurve.RatingCurve;
import nl.ixvodex.util.scalars.ScalarMap;

/**
 * A time series held in columns: ascending times, one value column chosen by the type (floats for
 * SCALAR and TEXT, coverages, rating curves or scalar maps), one flag per time and optional
 * columns (value source, flag source, state, detection range, comment, user, properties, range)
 * that are allocated on first use. The columns are sized to the capacity; only the first size
 * entries are used.
 * <p>
 * A missing value is NaN (SCALAR) or null (other types) and carries an unreliable flag. A
 * duplicate shares its columns with the original until one of them is changed: code that writes
 * the columns directly first calls unshare() when shared is set. Times from the pool of
 * equidistant times are read only (timesReadOnly) and are copied before they are changed.
 */
public class TimeSeriesArray<H extends TimeSeriesHeader> implements Duplicable<TimeSeriesArray<H>> {

    /**
     * Chooses the value column: allocateValues gives SCALAR and TEXT the float column and each
     * other type an object array of its own kind.
     */
    public enum Type {
        SCALAR, SCALAR_MAP, COVERAGE, RATING_CURVE, TEXT
    }

    /**
     * Initial value of defaultDomainValueResolutions, shared by every instance; this class never
     * writes into it.
     */
    private static final float[] EMPTY_FLOATS = new float[0];

    /**
     * Fixed at construction; it decides which value column exists, and putAll only merges series
     * of equal type.
     */
    final Type type;
    /**
     * True when the values are the floats of a SCALAR series.
     */
    final boolean scalar;
    /**
     * Not final because clone replaces it on the copy it returns.
     */
    private H header;
    /**
     * putTime checks new times against it, and ensurePeriod and ensureCapacity(Period) use it to
     * count and step through times.
     */
    TimeStep timeStep;
    /**
     * Copied by the copy constructor and subArray, but marshal does not write it, so a series read
     * from a stream keeps Long.MIN_VALUE.
     */
    private long forecastTime = Long.MIN_VALUE;
    /**
     * checkGeometry tests coverages against it on every put and set; the stream constructor sets
     * it from its geometry argument, and getFirstDefinition falls back to it.
     */
    @Nullable
    Geometry requiredGeometry = null;
    /**
     * NaN until set; marshal passes it to marshallFloats when writing SCALAR values.
     */
    float defaultValueResolution = Float.NaN;
    /**
     * Has no setter here; the copy constructor and subArray copy only the reference.
     */
    private float[] defaultDomainValueResolutions = EMPTY_FLOATS;

    /**
     * Rows 0 to size - 1 are in use; the rest of each column up to capacity is spare room for
     * inserts.
     */
    int size = 0;
    /**
     * Length of times, flags and the value column; shiftRows and ensureCapacity rely on every
     * allocated column having this length.
     */
    int capacity = 0;
    /**
     * First and last time; Long.MIN_VALUE while the series is empty.
     */
    long startTime = Long.MIN_VALUE;
    /**
     * Set again from times[size - 1] after each change that can move the last time.
     */
    long endTime = Long.MIN_VALUE;

    /**
     * Ascending and without duplicates within the first size entries, since insertTime only adds a
     * time at its binary-search insertion point when it is absent.
     */
    long[] times;
    /**
     * ensureWritable and unshare copy the array and clear this; resize clears it because its copy
     * is new.
     */
    boolean timesReadOnly = false;
    /**
     * The copy constructor sets this on both series; unshare clears it on the series that copies,
     * while the other keeps it set and copies on its own next write.
     */
    boolean shared = false;

    /**
     * Only the column that matches the type is non-null, so the null tests below double as type
     * tests.
     */
    float[] floatValues = null;
    Coverage[] coverageValues = null;
    RatingCurve[] ratingCurveValues = null;
    ScalarMap[] scalarMapValues = null;

    /**
     * One Flag byte code per row; clearRow writes the original missing flag.
     */
    byte[] flags;
    /**
     * These byte columns stay null until a setter first writes a nonzero value; 0 is what
     * clearOptionalColumns writes for no value.
     */
    byte[] valueSources = null;
    byte[] flagSources = null;
    byte[] states = null;
    byte[] outOfDetectionRangeFlags = null;
    /**
     * An empty outer array means no flag source columns; resize, shiftRows and unshare check its
     * length instead of null.
     */
    byte[][] flagSourceColumns = Clasz.byteArrays.emptyArray();

    /**
     * Comment ids into textResource, 0 for no comment. TEXT values are ids into the same resource.
     */
    int[] comments = null;
    /**
     * Created on the first comment, or by a merge from a series with comments or of type TEXT.
     */
    TimeSeriesTextResource textResource = null;

    /**
     * Each byte is a position in uniqueUsers; the properties indices below work the same way, and
     * marshal reads them unsigned with & 0xff.
     */
    byte[] userByteIndices = null;
    UniqueList<String> uniqueUsers = null;
    byte[] propertiesByteIndices = null;
    UniqueList<Properties> uniqueProperties = null;
    /**
     * Positions into uniqueRanges, one int per row.
     */
    int[] rangeIndices = null;
    RelativeTimeValueRanges uniqueRanges = null;

    // constructors

    public TimeSeriesArray(H header) {
        // Takes the time step from the header and starts with capacity 0, so the first insert
        // grows every column to 10.
        this(Type.SCALAR, header, header.getTimeStep(), 0);
    }

    public TimeSeriesArray(H header, TimeStep timeStep) {
        this(Type.SCALAR, header, timeStep, 0);
    }

    public TimeSeriesArray(H header, TimeStep timeStep, int capacity) {
        this(Type.SCALAR, header, timeStep, capacity);
    }

    public TimeSeriesArray(Type type, H header) {
        this(type, header, header.getTimeStep(), 0);
    }

    public TimeSeriesArray(Type type, H header, TimeStep timeStep) {
        this(type, header, timeStep, 0);
    }

    /**
     * Only the time and flag arrays and the value column are allocated here; the optional columns
     * stay null until used.
     */
    public TimeSeriesArray(Type type, H header, TimeStep timeStep, int capacity) {
        if (type == null) throw new IllegalArgumentException("type == null");
        if (header == null) throw new IllegalArgumentException("header == null");
        if (timeStep == null) throw new IllegalArgumentException("timeStep == null");
        if (capacity < 0) throw new IllegalArgumentException("capacity < 0");
        this.type = type;
        this.scalar = type == Type.SCALAR;
        this.header = header;
        this.timeStep = timeStep;
        this.capacity = capacity;
        this.times = new long[capacity];
        this.flags = new byte[capacity];
        allocateValues(capacity);
    }

    /**
     * A copy that shares its columns with src until one of the two is changed.
     */
    public TimeSeriesArray(TimeSeriesArray<H> src) {
        this.type = src.type;
        this.scalar = src.scalar;
        this.header = src.header;
        this.timeStep = src.timeStep;
        this.forecastTime = src.forecastTime;
        this.requiredGeometry = src.requiredGeometry;
        this.defaultValueResolution = src.defaultValueResolution;
        this.defaultDomainValueResolutions = src.defaultDomainValueResolutions;
        this.size = src.size;
        this.capacity = src.capacity;
        this.startTime = src.startTime;
        this.endTime = src.endTime;
        this.times = src.times;
        this.timesReadOnly = src.timesReadOnly;
        this.floatValues = src.floatValues;
        this.coverageValues = src.coverageValues;
        this.ratingCurveValues = src.ratingCurveValues;
        this.scalarMapValues = src.scalarMapValues;
        this.flags = src.flags;
        this.valueSources = src.valueSources;
        this.flagSources = src.flagSources;
        this.states = src.states;
        this.outOfDetectionRangeFlags = src.outOfDetectionRangeFlags;
        this.flagSourceColumns = src.flagSourceColumns;
        this.comments = src.comments;
        this.textResource = src.textResource;
        this.userByteIndices = src.userByteIndices;
        this.uniqueUsers = src.uniqueUsers;
        this.propertiesByteIndices = src.propertiesByteIndices;
        this.uniqueProperties = src.uniqueProperties;
        this.rangeIndices = src.rangeIndices;
        this.uniqueRanges = src.uniqueRanges;
        // Setting shared on both sides makes whichever series writes first take its own copy
        // through unshare, leaving the other with the old arrays.
        this.shared = true;
        src.shared = true;
    }

    /**
     * Reads a series written by marshal. The time step is needed when it was not written, and a
     * written one must be of the same type. Only the part within wantedPeriod (null for all times)
     * is kept, plus one time on each side. geometry is used for coverages written without their
     * geometry. strings and startPosition are only needed for text kept in a shared resource.
     */
    public TimeSeriesArray(Type type, H header, @Nullable TimeStep timeStep, FastBufferedInputStream in, @Nullable Period wantedPeriod,
                           @Nullable BytesSegmentResource strings, @Nullable Cursor startPosition, @Nullable Geometry geometry) throws IOException {
        this.type = type;
        this.scalar = type == Type.SCALAR;
        this.header = header;
        this.requiredGeometry = geometry;
        // A null period means every stored time is wanted.
        final Period fromWantedPeriod = wantedPeriod == null ? Period.ANY_TIME : wantedPeriod;

        TimeSeriesArrayPersistence.checkTag(in);
        final int version = TimeSeriesArrayPersistence.parseVersion(in);
        // Versions before 10 have no optionals short; 0 then stands for none, and version checks
        // decide what is present.
        final short optionals = version >= 10 ? in.readShort() : (short) 0;
        // Version 10 and later keep the compressed marker among the optionals, older versions a
        // separate boolean, matching what marshal writes.
        final boolean compressed = TimeSeriesArrayPersistence.readCompressedFlag(in, version, optionals);
        final int storedSize = in.readInt();
        // A negative size can only come from a damaged or foreign stream, so reading stops before
        // any array is allocated.
        if (storedSize < 0) throw new IOException("Illegal format; size < 0;" + storedSize);
        // A time step given by the caller is used when the stream has none; one read from the
        // stream must match its type.
        this.timeStep = TimeSeriesArrayPersistence.parseTimeStep(timeStep, in, version, optionals);
        // Arrays are sized to the stored size; reading may keep fewer rows, and the rest stay
        // spare capacity.
        this.times = new long[storedSize];
        this.flags = new byte[storedSize];
        // An empty stored series has no sections after the time step, since marshal returns after
        // writing them; capacity stays 0, matching the zero-length arrays.
        if (storedSize == 0) {
            allocateValues(0);
            return;
        }

        this.capacity = storedSize;
        allocateValues(storedSize);
        // Returns the range of stored rows inside the wanted period; the lines below treat rows 0
        // to n - 1 as the kept ones.
        IntRange fromWanted = TimeSeriesArrayPersistence.readTimes(in, compressed, this.timeStep, times, storedSize, fromWantedPeriod, optionals);
        // nothing of the stored series lies in the wanted period
        if (fromWanted.isNone()) return;
        final int n = fromWanted.size();
        switch (type) {
            case SCALAR:
                TimeSeriesArrayPersistence.readFloats(in, compressed, floatValues, storedSize, fromWanted);
                break;
            case COVERAGE:
                TimeSeriesArrayPersistence.readCoverages(in, strings, startPosition, geometry, coverageValues, storedSize, fromWanted);
                break;
            case RATING_CURVE:
                TimeSeriesArrayPersistence.readRatingCurves(in, ratingCurveValues, storedSize, fromWanted);
                break;
            case SCALAR_MAP:
                TimeSeriesArrayPersistence.readScalars(in, strings, startPosition, scalarMapValues, storedSize, fromWanted);
                break;
            // TEXT ids are read into floatValues by readTextAndComments below, not here.
            case TEXT:
                // the text ids follow with the text resource
                break;
        }
        // Flags come after the values in the stream, as marshal writes them.
        TimeSeriesArrayPersistence.readFlags(in, compressed, flags, storedSize, fromWanted);
        // Each optional section is read only when the version and optionals say it was written, in
        // the order marshal writes them; null as the target asks the reader for a new array.
        if (TimeSeriesArrayPersistence.isOptionalWritten(version, optionals, TimeSeriesArrayPersistence.VALUE_SOURCES))
            valueSources = TimeSeriesArrayPersistence.readSources(in, compressed, null, storedSize, capacity, version, fromWanted);
        if (TimeSeriesArrayPersistence.isOptionalWritten(version, optionals, TimeSeriesArrayPersistence.FLAG_SOURCES))
            flagSources = TimeSeriesArrayPersistence.readSources(in, compressed, null, storedSize, capacity, version, fromWanted);
        if (TimeSeriesArrayPersistence.isOptionalWritten(version, optionals, TimeSeriesArrayPersistence.FLAG_SOURCE_COLUMNS))
            flagSourceColumns = TimeSeriesArrayPersistence.readFlagSourceColumns(in, compressed, flagSourceColumns, storedSize, capacity, version, fromWanted);
        if (TimeSeriesArrayPersistence.isOptionalWritten(version, optionals, TimeSeriesArrayPersistence.STATES))
            states = TimeSeriesArrayPersistence.readSources(in, compressed, null, storedSize, capacity, version, fromWanted);
        if (TimeSeriesArrayPersistence.isOptionalWritten(version, optionals, TimeSeriesArrayPersistence.OUT_OF_DETECTION))
            outOfDetectionRangeFlags = TimeSeriesArrayPersistence.readSources(in, compressed, null, storedSize, capacity, version, fromWanted);

        // Filled even when no comments were written, but kept only when the COMMENTS section was
        // present and a text resource came back.
        int[] commentIds = new int[capacity];
        textResource = TimeSeriesArrayPersistence.readTextAndComments(version, optionals, type, floatValues, commentIds, storedSize, in, compressed,
                strings, startPosition, fromWanted, true);
        if (TimeSeriesArrayPersistence.isOptionalWritten(version, optionals, TimeSeriesArrayPersistence.COMMENTS) && textResource != null)
            comments = commentIds;

        if (TimeSeriesArrayPersistence.isOptionalWritten(version, optionals, TimeSeriesArrayPersistence.USERS)) {
            // The index bytes follow only when a user list was written, so they are read only for
            // a non-null list.
            uniqueUsers = TimeSeriesArrayPersistence.readUniqueStrings(in, Integer.MAX_VALUE);
            if (uniqueUsers != null)
                userByteIndices = TimeSeriesArrayPersistence.readBytes(in, compressed, storedSize, capacity, fromWanted);
        }
        if (TimeSeriesArrayPersistence.isOptionalWritten(version, optionals, TimeSeriesArrayPersistence.PROPERTIES)) {
            uniqueProperties = TimeSeriesArrayPersistence.readUniqueProperties(in);
            if (uniqueProperties != null) {
                // Versions before 13 wrote property indices in an older layout with its own
                // reader.
                int[] indices = version < 13
                        ? TimeSeriesArrayPersistence.readOldFormatPropertiesIndices(in, compressed, storedSize, capacity, fromWanted)
                        : TimeSeriesArrayPersistence.readInts(in, compressed, storedSize, capacity, fromWanted);
                propertiesByteIndices = new byte[capacity];
                // Narrowed to bytes, so index 200 is stored as -56 and marshal gets 200 back
                // through & 0xff; only the n kept rows are copied.
                for (int i = 0; i < n; i++) propertiesByteIndices[i] = (byte) indices[i];
            }
        }
        if (TimeSeriesArrayPersistence.isOptionalWritten(version, optionals, TimeSeriesArrayPersistence.RANGES)) {
            uniqueRanges = new RelativeTimeValueRanges();
            uniqueRanges.unmarshall(in, optionals);
            rangeIndices = TimeSeriesArrayPersistence.readInts(in, compressed, storedSize, capacity, fromWanted);
        }
        // size and the end times are set last, from the first and last kept rows.
        this.size = n;
        this.startTime = times[0];
        this.endTime = times[n - 1];
    }

    /**
     * Replaces the value column with a new array; other columns are untouched.
     */
    private void allocateValues(int capacity) {
        switch (type) {
            case SCALAR:
            case TEXT:
                floatValues = new float[capacity];
                break;
            case COVERAGE:
                coverageValues = new Coverage[capacity];
                break;
            case RATING_CURVE:
                ratingCurveValues = new RatingCurve[capacity];
                break;
            case SCALAR_MAP:
                scalarMapValues = new ScalarMap[capacity];
                break;
        }
    }

    /**
     * Writes the series in the most compact format version that holds its content.
     * With writeTimeStep false the reader must supply the time step. With marshallGeometry false
     * coverages are written without their geometry and the reader must supply it.
     */
    public void marshal(FastBufferedOutputStream out, BytesSegmentsOutput segmentsWriter, boolean writeTimeStep, boolean marshallGeometry) throws IOException {
        // Always written compressed; the flag still goes into optionals or the old boolean so
        // readers know.
        final boolean compressed = true;
        IntegerOutput bytesInTextResourceCount = Output.of(0);
        Output<int[]> sortedTextIds = Output.of(Clasz.ints.emptyArray());
        // Collects the text ids in use by comments and TEXT values, their byte count and a
        // renumbering map, so only used text is written; null when there is no resource.
        IntIntMap oldToNewTextMap = textResource == null ? null
                : TimeSeriesArrayPersistence.getOldToNewTextResourceMap(textResource, type, comments, floatValues, size, bytesInTextResourceCount, sortedTextIds);
        final int uniqueTextCount = sortedTextIds.get().length;
        // The optionals are derived from which columns have content, and decide below which
        // optional sections are written.
        final short optionals = TimeSeriesArrayPersistence.getOptionals(this, compressed, writeTimeStep, true, uniqueTextCount, bytesInTextResourceCount.get());

        // The reader's checkTag expects this tag first.
        out.writeUTF("TSA");
        // marshallVersion picks the version from the optionals and text counts and writes it.
        final int version = TimeSeriesArrayPersistence.marshallVersion(out, optionals, type, uniqueTextCount, bytesInTextResourceCount.get());
        // Version 10 and later carry the optionals short; older versions only the compressed
        // boolean, mirroring the stream constructor.
        if (version >= 10) out.writeShort(optionals);
        else out.writeBoolean(compressed);
        out.writeInt(size);
        // Versions before 10 always hold the time step; later ones only on request, and the reader
        // must then supply it.
        if (version < 10 || writeTimeStep) {
            // The type id comes first so a reader knows which kind of time step to unmarshal.
            out.writeInt(timeStep.getType().getIntId());
            timeStep.marshal(out);
        }
        // An empty series ends after the header, as the stream constructor expects.
        if (size == 0) return;

        TimeSeriesArrayPersistence.marshallTimes(out, compressed, timeStep, times, size, optionals);
        switch (type) {
            case SCALAR:
                TimeSeriesArrayPersistence.marshallFloats(out, compressed, floatValues, size, defaultValueResolution, Float.NaN);
                break;
            case COVERAGE:
                TimeSeriesArrayPersistence.marshallCoverages(out, segmentsWriter, marshallGeometry, coverageValues, size);
                break;
            case RATING_CURVE:
                TimeSeriesArrayPersistence.marshallRatingCurves(out, ratingCurveValues, size);
                break;
            case SCALAR_MAP:
                TimeSeriesArrayPersistence.marshallScalarMaps(out, segmentsWriter, scalarMapValues, size);
                break;
            // TEXT values are text ids and are written with the comments by
            // marshallTextAndComments.
            case TEXT:
                break;
        }
        TimeSeriesArrayPersistence.marshallFlags(out, compressed, flags, size);
        // Optional sections are written in the same order the stream constructor reads them; the
        // two must stay in step.
        if (TimeSeriesArrayPersistence.isOptionalWritten(version, optionals, TimeSeriesArrayPersistence.VALUE_SOURCES))
            TimeSeriesArrayPersistence.marshallSources(out, compressed, valueSources, size, version);
        if (TimeSeriesArrayPersistence.isOptionalWritten(version, optionals, TimeSeriesArrayPersistence.FLAG_SOURCES))
            TimeSeriesArrayPersistence.marshallSources(out, compressed, flagSources, size, version);
        if (TimeSeriesArrayPersistence.isOptionalWritten(version, optionals, TimeSeriesArrayPersistence.FLAG_SOURCE_COLUMNS))
            TimeSeriesArrayPersistence.marshallFlagSourceColumns(out, compressed, flagSourceColumns, size, version);
        if (TimeSeriesArrayPersistence.isOptionalWritten(version, optionals, TimeSeriesArrayPersistence.STATES))
            TimeSeriesArrayPersistence.marshallSources(out, compressed, states, size, version);
        if (TimeSeriesArrayPersistence.isOptionalWritten(version, optionals, TimeSeriesArrayPersistence.OUT_OF_DETECTION))
            TimeSeriesArrayPersistence.marshallSources(out, compressed, outOfDetectionRangeFlags, size, version);
        TimeSeriesArrayPersistence.marshallTextAndComments(textResource, version, optionals, sortedTextIds.get(), bytesInTextResourceCount.get(),
                oldToNewTextMap, type, floatValues, comments == null ? new int[size] : comments, size, out, compressed, segmentsWriter);
        if (TimeSeriesArrayPersistence.isOptionalWritten(version, optionals, TimeSeriesArrayPersistence.USERS))
            TimeSeriesArrayPersistence.marshallUsers(out, version, compressed, TimeSeriesArrayUniqueListUtils.containsNonNull(uniqueUsers, userByteIndices, 0, size) ? uniqueUsers : null,
                    userByteIndices, size);
        if (TimeSeriesArrayPersistence.isOptionalWritten(version, optionals, TimeSeriesArrayPersistence.PROPERTIES)) {
            boolean hasProperties = TimeSeriesArrayUniqueListUtils.containsNonNull(uniqueProperties, propertiesByteIndices, 0, size);
            int[] indices = new int[size];
            // Indices are widened unsigned: a stored byte of -56 becomes 200.
            if (hasProperties) for (int i = 0; i < size; i++) indices[i] = propertiesByteIndices[i] & 0xff;
            TimeSeriesArrayPersistence.marshallProperties(out, compressed, hasProperties ? uniqueProperties : null, indices, size, version);
        }
        if (TimeSeriesArrayPersistence.isOptionalWritten(version, optionals, TimeSeriesArrayPersistence.RANGES))
            TimeSeriesArrayPersistence.marshallRanges(out, compressed, uniqueRanges, rangeIndices, size, Float.NaN, Float.NaN, optionals);
    }

    // properties

    public Type getType() {
        return type;
    }

    public boolean isScalar() {
        return type == Type.SCALAR;
    }

    public boolean isCoverage() {
        return type == Type.COVERAGE;
    }

    public H getHeader() {
        return header;
    }

    public TimeStep getTimeStep() {
        return timeStep;
    }

    public long getForecastTime() {
        return forecastTime;
    }

    public void setForecastTime(long forecastTime) {
        this.forecastTime = forecastTime;
    }

    public @Nullable Geometry getRequiredGeometry() {
        return requiredGeometry;
    }

    /**
     * Coverages put in this series must have this geometry; null accepts any geometry.
     */
    public void setRequiredGeometry(@Nullable Geometry requiredGeometry) {
        this.requiredGeometry = requiredGeometry;
    }

    public void setDefaultValueResolution(float defaultValueResolution) {
        this.defaultValueResolution = defaultValueResolution;
    }

    public float getDefaultValueResolution() {
        return defaultValueResolution;
    }

    public float[] getDefaultDomainValueResolutions() {
        return defaultDomainValueResolutions;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Period.NEVER for an empty series.
     */
    public Period getPeriod() {
        if (size == 0) return Period.NEVER;
        return Period.create(startTime, endTime);
    }

    @Override
    public TimeSeriesArray<H> duplicate() {
        // Cheap: no arrays are copied until one of the two series is written.
        return new TimeSeriesArray<>(this);
    }

    /**
     * A duplicate with another header.
     */
    public <H2 extends TimeSeriesHeader> TimeSeriesArray<H2> clone(H2 header) {
        // The cast only changes the static type parameter; the header is then replaced, so the
        // result holds the new header.
        @SuppressWarnings("unchecked")
        TimeSeriesArray<H2> res = (TimeSeriesArray<H2>) new TimeSeriesArray<>(this);
        res.header = header;
        return res;
    }

    /**
     * Gives this series its own copy of every column it shares with a duplicate. Coverages, rating
     * curves and scalar maps are copied too, since they are changed in place.
     */
    public void unshare() {
        // A series that was never duplicated keeps its arrays.
        if (!shared) return;
        // times is copied even when it was read only, which is why timesReadOnly is cleared too.
        times = Arrays.copyOf(times, capacity);
        timesReadOnly = false;
        if (floatValues != null) floatValues = Arrays.copyOf(floatValues, capacity);
        if (coverageValues != null) {
            coverageValues = Arrays.copyOf(coverageValues, capacity);
            // Coverages are duplicated as well as the array, since the object values are changed
            // in place and would otherwise still be seen by the other series; rows past size are
            // left as copied.
            for (int i = 0; i < size; i++) if (coverageValues[i] != null) coverageValues[i] = coverageValues[i].duplicate();
        }
        if (ratingCurveValues != null) {
            ratingCurveValues = Arrays.copyOf(ratingCurveValues, capacity);
            for (int i = 0; i < size; i++) if (ratingCurveValues[i] != null) ratingCurveValues[i] = ratingCurveValues[i].duplicate();
        }
        if (scalarMapValues != null) {
            scalarMapValues = Arrays.copyOf(scalarMapValues, capacity);
            for (int i = 0; i < size; i++) if (scalarMapValues[i] != null) scalarMapValues[i] = scalarMapValues[i].duplicate();
        }
        flags = Arrays.copyOf(flags, capacity);
        if (valueSources != null) valueSources = Arrays.copyOf(valueSources, capacity);
        if (flagSources != null) flagSources = Arrays.copyOf(flagSources, capacity);
        if (states != null) states = Arrays.copyOf(states, capacity);
        if (outOfDetectionRangeFlags != null) outOfDetectionRangeFlags = Arrays.copyOf(outOfDetectionRangeFlags, capacity);
        // Copies the rows in use into new columns of the full capacity.
        if (flagSourceColumns.length > 0) flagSourceColumns = FlagSourceUtils.copyOfRows(flagSourceColumns, 0, size, capacity);
        if (comments != null) comments = Arrays.copyOf(comments, capacity);
        // The resource is duplicated so new comments or text added here do not appear in the other
        // series.
        if (textResource != null) textResource = textResource.duplicate();
        if (userByteIndices != null) userByteIndices = Arrays.copyOf(userByteIndices, capacity);
        if (uniqueUsers != null) uniqueUsers = uniqueUsers.duplicate();
        if (propertiesByteIndices != null) propertiesByteIndices = Arrays.copyOf(propertiesByteIndices, capacity);
        if (uniqueProperties != null) uniqueProperties = uniqueProperties.duplicate();
        if (rangeIndices != null) rangeIndices = Arrays.copyOf(rangeIndices, capacity);
        if (uniqueRanges != null) uniqueRanges = uniqueRanges.duplicate();
        // Only this series is unshared; the other still has shared set.
        shared = false;
    }

    /**
     * Sharing and read-only times are separate cases, so both are checked; a series can have
     * read-only times without being shared.
     */
    private void ensureWritable() {
        if (shared) unshare();
        if (timesReadOnly) {
            times = Arrays.copyOf(times, capacity);
            timesReadOnly = false;
        }
    }

    // capacity

    public void ensureCapacity(int minCapacity) {
        if (minCapacity <= capacity) return;
        // Grows by half plus 10, or to minCapacity if that is larger: capacity 0 becomes 10, 10
        // becomes 25, 25 becomes 47.
        int newCapacity = Math.max(minCapacity, capacity + (capacity >> 1) + 10);
        resize(newCapacity);
    }

    /**
     * Reserves room for the times of the period according to the time step, so that putting them
     * does not reallocate.
     */
    public void ensureCapacity(Period period) {
        if (period == null) throw new IllegalArgumentException("period == null");
        // Only a regular time step gives a countable number of times in a period.
        if (!timeStep.isRegular()) return;
        // Unbounded periods hold no finite count of times, so nothing is reserved.
        if (period.getStartTime() == Long.MIN_VALUE || period.getEndTime() == Long.MAX_VALUE) return;
        int n = timeStep.getNrOfTimesInPeriod(period);
        // size + n can reserve more than needed when some of the period's times already exist.
        if (n > 0) ensureCapacity(size + n);
    }

    private void resize(int newCapacity) {
        // Unshares first so the object values and text resource are copied before writes, and
        // because resizeRowCount below changes flagSourceColumns in place.
        if (shared) unshare();
        times = Arrays.copyOf(times, newCapacity);
        // The copy is this series' own array, so the times are writable again.
        timesReadOnly = false;
        if (floatValues != null) floatValues = Arrays.copyOf(floatValues, newCapacity);
        if (coverageValues != null) coverageValues = Arrays.copyOf(coverageValues, newCapacity);
        if (ratingCurveValues != null) ratingCurveValues = Arrays.copyOf(ratingCurveValues, newCapacity);
        if (scalarMapValues != null) scalarMapValues = Arrays.copyOf(scalarMapValues, newCapacity);
        flags = Arrays.copyOf(flags, newCapacity);
        if (valueSources != null) valueSources = Arrays.copyOf(valueSources, newCapacity);
        if (flagSources != null) flagSources = Arrays.copyOf(flagSources, newCapacity);
        if (states != null) states = Arrays.copyOf(states, newCapacity);
        if (outOfDetectionRangeFlags != null) outOfDetectionRangeFlags = Arrays.copyOf(outOfDetectionRangeFlags, newCapacity);
        if (flagSourceColumns.length > 0) FlagSourceUtils.resizeRowCount(flagSourceColumns, newCapacity);
        if (comments != null) comments = Arrays.copyOf(comments, newCapacity);
        if (userByteIndices != null) userByteIndices = Arrays.copyOf(userByteIndices, newCapacity);
        if (propertiesByteIndices != null) propertiesByteIndices = Arrays.copyOf(propertiesByteIndices, newCapacity);
        if (rangeIndices != null) rangeIndices = Arrays.copyOf(rangeIndices, newCapacity);
        // capacity is updated after every column has its new length.
        capacity = newCapacity;
    }

    public void rangeCheck(int index) {
        // Checks against size, not capacity: spare rows are not readable.
        if (index < 0 || index >= size) throw new IndexOutOfBoundsException("index " + index + " size " + size);
    }

    public void rangeCheck(int pos, int length) {
        if (length < 0) throw new IllegalArgumentException("length < 0");
        if (pos < 0 || pos + length > size) throw new IndexOutOfBoundsException("pos " + pos + " length " + length + " size " + size);
    }

    // times

    public long getTime(int index) {
        rangeCheck(index);
        return times[index];
    }

    /**
     * -1 when the time is not in the series.
     */
    public int indexOfTime(long time) {
        // Times outside the first and last time are rejected without a search; for an empty series
        // startTime is Long.MIN_VALUE, and size 0 catches that case.
        if (size == 0 || time < startTime || time > endTime) return -1;
        int index = Arrays.binarySearch(times, 0, size, time);
        return index < 0 ? -1 : index;
    }

    public boolean containsTime(long time) {
        return indexOfTime(time) != -1;
    }

    /**
     * The index of the time nearest to the given time; on a tie the earlier one. -1 when empty.
     */
    public int closestIndexOfTime(long time) {
        if (size == 0) return -1;
        int index = Arrays.binarySearch(times, 0, size, time);
        if (index >= 0) return index;
        // Arrays.binarySearch returns -(insertion point) - 1 for an absent key.
        int insertion = -(index + 1);
        if (insertion == 0) return 0;
        if (insertion == size) return size - 1;
        // With times 10 and 20, time 15 is 5 from each, so the tie picks index of 10.
        return time - times[insertion - 1] <= times[insertion] - time ? insertion - 1 : insertion;
    }

    public int firstIndexAfterOrAtTime(long time) {
        // With times 10, 20, 30: time 25 gives -3, insertion point 2, so index 2; time 35 gives
        // insertion point 3, equal to size, so -1.
        int index = Arrays.binarySearch(times, 0, size, time);
        if (index >= 0) return index;
        int insertion = -(index + 1);
        return insertion == size ? -1 : insertion;
    }

    public int firstIndexAfterTime(long time) {
        int index = Arrays.binarySearch(times, 0, size, time);
        // With times 10, 20, 30: time 20 gives 2; time 30 gives 3, past the end, so -1.
        int next = index >= 0 ? index + 1 : -(index + 1);
        return next >= size ? -1 : next;
    }

    public int lastIndexBeforeOrAtTime(long time) {
        int index = Arrays.binarySearch(times, 0, size, time);
        if (index >= 0) return index;
        // With times 10, 20, 30: time 25 gives 1; time 5 gives insertion point 0 and so -1.
        return -(index + 1) - 1;
    }

    public int lastIndexBeforeTime(long time) {
        int index = Arrays.binarySearch(times, 0, size, time);
        // An exact hit steps back one: with times 10, 20, 30, time 20 gives 0 and time 25 gives 1.
        return (index >= 0 ? index : -(index + 1)) - 1;
    }

    public long[] toTimesArray() {
        // Copies only the rows in use, not the spare capacity.
        return Arrays.copyOf(times, size);
    }

    public float[] toFloatArray() {
        if (floatValues == null) throw new IllegalStateException("No float values in a " + type + " series");
        return Arrays.copyOf(floatValues, size);
    }

    /**
     * Inserts the time with a missing value and returns its index; an existing time keeps its
     * value. The time must be valid for the time step.
     */
    public int insertTime(long time) {
        // These two values mark an empty series and unbounded periods, so they are refused as real
        // times.
        if (time == Long.MIN_VALUE || time == Long.MAX_VALUE) throw new IllegalArgumentException("Illegal time " + time);
        int index = Arrays.binarySearch(times, 0, size, time);
        if (index >= 0) {
            // An existing time's row is about to be written by the caller, so it is made writable
            // before its index is returned.
            ensureWritable();
            return index;
        }
        if (!timeStep.isValidTime(time))
            throw new IllegalArgumentException("Time " + time + " not valid for time step " + timeStep);
        // The insertion point where the new time keeps the times ascending.
        index = -(index + 1);
        // ensureWritable runs before the capacity check so shared columns are copied once, at the
        // current capacity, before any growth.
        ensureWritable();
        ensureCapacity(size + 1);
        int moved = size - index;
        // Moves rows index to size - 1 one place right in every column: with times 10, 20, 30,
        // inserting 15 moves rows 1 and 2 to rows 2 and 3.
        if (moved > 0) shiftRows(index, index + 1, moved);
        times[index] = time;
        // The slot still holds the row that was moved away, so it is reset to a missing value.
        clearRow(index);
        size++;
        startTime = times[0];
        endTime = times[size - 1];
        return index;
    }

    private void shiftRows(int from, int to, int length) {
        // System.arraycopy handles the overlapping source and target, so rows can be moved within
        // one array; to + length must stay within capacity.
        System.arraycopy(times, from, times, to, length);
        if (floatValues != null) System.arraycopy(floatValues, from, floatValues, to, length);
        if (coverageValues != null) System.arraycopy(coverageValues, from, coverageValues, to, length);
        if (ratingCurveValues != null) System.arraycopy(ratingCurveValues, from, ratingCurveValues, to, length);
        if (scalarMapValues != null) System.arraycopy(scalarMapValues, from, scalarMapValues, to, length);
        System.arraycopy(flags, from, flags, to, length);
        if (valueSources != null) System.arraycopy(valueSources, from, valueSources, to, length);
        if (flagSources != null) System.arraycopy(flagSources, from, flagSources, to, length);
        if (states != null) System.arraycopy(states, from, states, to, length);
        if (outOfDetectionRangeFlags != null) System.arraycopy(outOfDetectionRangeFlags, from, outOfDetectionRangeFlags, to, length);
        // Flag source columns are moved with the rest so every column stays aligned on the same
        // row.
        if (flagSourceColumns.length > 0) FlagSourceUtils.copyRows(flagSourceColumns, from, to, length);
        if (comments != null) System.arraycopy(comments, from, comments, to, length);
        if (userByteIndices != null) System.arraycopy(userByteIndices, from, userByteIndices, to, length);
        if (propertiesByteIndices != null) System.arraycopy(propertiesByteIndices, from, propertiesByteIndices, to, length);
        if (rangeIndices != null) System.arraycopy(rangeIndices, from, rangeIndices, to, length);
    }

    /**
     * A cleared row holds a missing value with the original missing flag and no optional fields.
     */
    private void clearRow(int index) {
        if (floatValues != null) floatValues[index] = Float.NaN;
        if (coverageValues != null) coverageValues[index] = null;
        if (ratingCurveValues != null) ratingCurveValues[index] = null;
        if (scalarMapValues != null) scalarMapValues[index] = null;
        flags[index] = Flag.Bytes.ORIGINAL_MISSING;
        // The flag is set before the optional columns are cleared; both are reset for a reused
        // slot.
        clearOptionalColumns(index);
    }

    /**
     * Writes 0, the value for none, into every allocated optional column but keeps the columns
     * allocated.
     */
    private void clearOptionalColumns(int index) {
        if (valueSources != null) valueSources[index] = 0;
        if (flagSources != null) flagSources[index] = 0;
        if (states != null) states[index] = 0;
        if (outOfDetectionRangeFlags != null) outOfDetectionRangeFlags[index] = 0;
        if (flagSourceColumns.length > 0) FlagSourceUtils.clearRow(flagSourceColumns, index);
        if (comments != null) comments[index] = 0;
        if (userByteIndices != null) userByteIndices[index] = 0;
        if (propertiesByteIndices != null) propertiesByteIndices[index] = 0;
        if (rangeIndices != null) rangeIndices[index] = 0;
    }

    /**
     * Inserts every valid time of the period that is absent, with a missing value. Irregular
     * series have no times to add.
     */
    public void ensurePeriod(Period period) {
        if (period == null) throw new IllegalArgumentException("period == null");
        // Period.NEVER contains no times, so there is nothing to add.
        if (timeStep == IrregularTimeStep.INSTANCE || period == Period.NEVER) return;
        if (period.getStartTime() == Long.MIN_VALUE || period.getEndTime() == Long.MAX_VALUE)
            throw new IllegalArgumentException("Can not ensure an unbounded period " + period);
        // Reserves room once, so the inserts below do not grow the columns time after time.
        ensureCapacity(period);
        // Starts at the period start if it is a valid time, otherwise at the first valid time
        // after it.
        long time = timeStep.isValidTime(period.getStartTime()) ? period.getStartTime() : timeStep.nextTime(period.getStartTime());
        for (; time <= period.getEndTime(); time = timeStep.nextTime(time)) {
            // Existing times keep their values; each insert moves the later rows, so filling a
            // period in front of many rows costs a copy per time.
            if (indexOfTime(time) == -1) insertTime(time);
        }
    }

    /**
     * Makes sure this series holds the times of src from srcIndex on, inserting the absent ones
     * with missing values.
     */
    public void ensureTimes(TimeSeriesArray<?> src, int srcIndex, int count) {
        // Checks the source range before any time is inserted.
        src.rangeCheck(srcIndex, count);
        for (int i = srcIndex, n = srcIndex + count; i < n; i++) {
            long time = src.times[i];
            if (indexOfTime(time) == -1) insertTime(time);
        }
    }

    // putting values at a time

    private int putTime(long time) {
        // For an irregular step the check is left to insertTime, which also tests new times
        // against the step.
        if (timeStep == IrregularTimeStep.INSTANCE || timeStep.isValidTime(time)) return insertTime(time);
        throw new IllegalArgumentException("Time " + time + " not valid for time step " + timeStep);
    }

    /**
     * Puts an original value: reliable, or missing when NaN. The optional fields of the time are
     * cleared.
     */
    public void putOriginal(long time, float value) {
        // NaN picks the original missing flag, any number the original reliable flag.
        putValue(time, value, Float.isNaN(value) ? Flag.Bytes.ORIGINAL_MISSING : Flag.Bytes.ORIGINAL_RELIABLE);
    }

    public void putOriginal(long time, Coverage value) {
        putValue(time, value, value == null ? Flag.Bytes.ORIGINAL_MISSING : Flag.Bytes.ORIGINAL_RELIABLE);
    }

    public void put(long time, float value) {
        putOriginal(time, value);
    }

    /**
     * Puts the value of src at srcIndex at the time, with the given flag.
     */
    public void put(long time, TimeSeriesArray<?> src, int srcIndex, byte flag) {
        // TEXT has no case here because its floats are text ids, so it throws; the SCALAR_MAP case
        // reads the source column directly.
        switch (type) {
            case SCALAR:
                putValue(time, src.getValue(srcIndex), flag);
                break;
            case COVERAGE:
                putValue(time, src.getCoverage(srcIndex), flag);
                break;
            case RATING_CURVE:
                putValue(time, src.getRatingCurve(srcIndex), flag);
                break;
            case SCALAR_MAP:
                putValue(time, src.scalarMapValues[srcIndex], flag);
                break;
            default:
                throw new UnsupportedOperationException("put of a " + type + " value");
        }
    }

    public void putMissingValue(long time) {
        int index = putTime(time);
        clearRow(index);
    }

    /**
     * A NaN value gets the missing flag of the given flag's source.
     */
    public void putValue(long time, float value, byte flag) {
        // TEXT is refused although it has a float column, because those floats are text ids.
        if (floatValues == null || type == Type.TEXT) throw new IllegalStateException("Can not put a float in a " + type + " series");
        int index = putTime(time);
        floatValues[index] = value;
        // A NaN under a flag that is not unreliable is turned into the missing flag of the same
        // source: NaN with the original reliable flag is stored as original missing.
        flags[index] = Float.isNaN(value) && !isUnreliable(flag) ? toMissingFlag(flag) : flag;
        // The new value drops the row's earlier source, state, comment, user, properties and
        // range.
        clearOptionalColumns(index);
    }

    public void putValue(long time, Coverage value) {
        putValue(time, value, value == null ? Flag.Bytes.ORIGINAL_MISSING : Flag.Bytes.ORIGINAL_RELIABLE);
    }

    public void putValue(long time, Coverage value, byte flag) {
        if (coverageValues == null) throw new IllegalStateException("Can not put a coverage in a " + type + " series");
        // Checked before the time is inserted, so a coverage with the wrong geometry leaves the
        // series unchanged.
        checkGeometry(value);
        int index = putTime(time);
        coverageValues[index] = value;
        flags[index] = value == null && !isUnreliable(flag) ? toMissingFlag(flag) : flag;
        clearOptionalColumns(index);
    }

    public void putValue(long time, RatingCurve value) {
        putValue(time, value, value == null ? Flag.Bytes.ORIGINAL_MISSING : Flag.Bytes.ORIGINAL_RELIABLE);
    }

    public void putValue(long time, RatingCurve value, byte flag) {
        if (ratingCurveValues == null) throw new IllegalStateException("Can not put a rating curve in a " + type + " series");
        int index = putTime(time);
        ratingCurveValues[index] = value;
        flags[index] = value == null && !isUnreliable(flag) ? toMissingFlag(flag) : flag;
        clearOptionalColumns(index);
    }

    public void putValue(long time, RatingCurve value, byte flag, byte valueSource, byte flagSource, byte outOfDetectionRange, byte state) {
        putValue(time, value, flag);
        // putValue cleared the optional fields, so they are set again here on the row it wrote;
        // each setter allocates its column only for a nonzero byte.
        int index = indexOfTime(time);
        setValueSource(index, valueSource);
        setFlagSource(index, flagSource);
        setOutOfDetectionRange(index, outOfDetectionRange);
        setState(index, state);
    }

    public void putValue(long time, ScalarMap value, byte flag) {
        if (scalarMapValues == null) throw new IllegalStateException("Can not put a scalar map in a " + type + " series");
        int index = putTime(time);
        scalarMapValues[index] = value;
        flags[index] = value == null && !isUnreliable(flag) ? toMissingFlag(flag) : flag;
        clearOptionalColumns(index);
    }

    private void checkGeometry(Coverage value) {
        // A null coverage is a missing value and needs no geometry; with no required geometry any
        // coverage is accepted.
        if (value == null || requiredGeometry == null) return;
        if (!value.getGeometry().equals(requiredGeometry))
            throw new IllegalArgumentException("Geometry of coverage differs from the required geometry");
    }

    /**
     * Merges all entries of src into this series; at equal times the entry of src wins, with its
     * optional fields.
     */
    public void putAll(TimeSeriesArray<?> src) {
        if (src.type != type) throw new IllegalArgumentException("Can not put " + src.type + " into " + type);
        // Nothing to merge; the series is not even made writable.
        if (src.size == 0) return;
        ensureWritable();
        // An empty target takes each source row in turn, which keeps the times ascending since the
        // source is.
        if (size == 0) {
            for (int i = 0; i < src.size; i++) {
                int index = putTime(src.times[i]);
                TimeSeriesUtils.copyValueFlagComment(src, i, this, index);
            }
            return;
        }
        int mergedSize = size;
        // Counts source times absent here, before anything changes: own times 10, 20 and source
        // times 20, 30 give a merged size of 3.
        for (int i = 0; i < src.size; i++) if (indexOfTime(src.times[i]) == -1) mergedSize++;
        // Every new time is validated before the merge writes anything, so an invalid time leaves
        // the rows unchanged.
        for (int i = 0; i < src.size; i++)
            if (indexOfTime(src.times[i]) == -1 && !(timeStep == IrregularTimeStep.INSTANCE || timeStep.isValidTime(src.times[i])))
                throw new IllegalArgumentException("Time " + src.times[i] + " not valid for time step " + timeStep);
        ensureCapacity(mergedSize);
        // Comes after the capacity growth so the new columns are created at the grown capacity.
        ensureOptionalColumnsOf(src);
        // Read after ensureCapacity, because a resize replaces the object arrays and older
        // references would be stale; both are null for float series.
        Object[] srcObjects = src.getOptionalValues();
        Object[] tgtObjects = getOptionalValues();
        // the merge starts at the first own entry at or after the first source time; the entries
        // before it stay in place
        int tgtIndex = firstIndexAfterOrAtTime(src.times[0]);
        // When every own time is before the first source time, the merge starts after the last own
        // row.
        if (tgtIndex == -1) tgtIndex = size;
        // Merges source rows 0 to src.size with the own rows from tgtIndex on, size - tgtIndex of
        // them, into mergedSize - tgtIndex rows starting at tgtIndex, carrying every optional
        // column.
        TimeSeriesPutIrregularUtils.putAllIrregularTimeStepsSlow(src.times, src.floatValues, srcObjects, src.flags,
                src.valueSources, src.flagSources, src.states, src.outOfDetectionRangeFlags, src.flagSourceColumns,
                src.textResource, src.comments, src.userByteIndices, src.uniqueUsers, src.propertiesByteIndices, src.uniqueProperties,
                src.rangeIndices, src.uniqueRanges,
                times, floatValues, tgtObjects, flags, valueSources, flagSources, states, outOfDetectionRangeFlags, flagSourceColumns,
                comments, textResource, userByteIndices, uniqueUsers, propertiesByteIndices, uniqueProperties, rangeIndices, uniqueRanges,
                true, 0, src.size, tgtIndex, size - tgtIndex, mergedSize - tgtIndex, type);
        // size and the end times are set after the merge has filled the rows.
        size = mergedSize;
        startTime = times[0];
        endTime = times[size - 1];
    }

    /**
     * Allocates the optional columns that src has and this series lacks, so a merge can copy them.
     */
    private void ensureOptionalColumnsOf(TimeSeriesArray<?> src) {
        if (src.valueSources != null && valueSources == null) valueSources = new byte[capacity];
        if (src.flagSources != null && flagSources == null) flagSources = new byte[capacity];
        if (src.states != null && states == null) states = new byte[capacity];
        if (src.outOfDetectionRangeFlags != null && outOfDetectionRangeFlags == null) outOfDetectionRangeFlags = new byte[capacity];
        if (src.comments != null && comments == null) comments = new int[capacity];
        // TEXT values are ids into the text resource, so a TEXT target needs one even without
        // comments.
        if ((src.comments != null || type == Type.TEXT) && textResource == null) textResource = new TimeSeriesTextResource();
        if (src.userByteIndices != null && userByteIndices == null) {
            userByteIndices = new byte[capacity];
            // The list is created only when absent; a list can already exist without its index
            // column.
            if (uniqueUsers == null) uniqueUsers = Clasz.strings.newUniqueList(10);
        }
        if (src.propertiesByteIndices != null && propertiesByteIndices == null) {
            propertiesByteIndices = new byte[capacity];
            if (uniqueProperties == null) uniqueProperties = Properties.clasz.newUniqueList(10);
        }
        if (src.rangeIndices != null && rangeIndices == null) {
            rangeIndices = new int[capacity];
            if (uniqueRanges == null) uniqueRanges = new RelativeTimeValueRanges();
        }
        // Only more flag source columns need work: the existing ones are kept by reference and
        // initializeMissingColumns prepares the extra ones at this capacity.
        if (src.flagSourceColumns.length > flagSourceColumns.length) {
            byte[][] columns = new byte[src.flagSourceColumns.length][];
            System.arraycopy(flagSourceColumns, 0, columns, 0, flagSourceColumns.length);
            flagSourceColumns = columns;
            FlagSourceUtils.initializeMissingColumns(src.flagSourceColumns, flagSourceColumns, capacity);
        }
    }

    /**
     * The part of this series within the period, as a new series with copied columns.
     */
    public TimeSeriesArray<H> subArray(Period period) {
        // With times 10, 20, 30 and period 15 to 25, from is 1 and to is 1, giving one row.
        int from = firstIndexAfterOrAtTime(period.getStartTime());
        int to = lastIndexBeforeOrAtTime(period.getEndTime());
        // Capacity is exact; Math.max keeps it at 0 when the period holds no times.
        TimeSeriesArray<H> res = new TimeSeriesArray<>(type, header, timeStep, Math.max(0, to - from + 1));
        res.forecastTime = forecastTime;
        res.requiredGeometry = requiredGeometry;
        res.defaultValueResolution = defaultValueResolution;
        res.defaultDomainValueResolutions = defaultDomainValueResolutions;
        // from is -1 when the period starts after the last time, and to is below from when no time
        // lies inside.
        if (from == -1 || to < from) return res;
        for (int i = from; i <= to; i++) {
            // Inserting into the result checks each time against the same time step and keeps the
            // order.
            int index = res.insertTime(times[i]);
            TimeSeriesUtils.copyValueFlagComment(this, i, res, index);
        }
        return res;
    }

    // values

    public float getValue(int index) {
        rangeCheck(index);
        if (floatValues == null) throw new IllegalStateException("No float values in a " + type + " series");
        return floatValues[index];
    }

    public Coverage getCoverage(int index) {
        rangeCheck(index);
        if (coverageValues == null) throw new IllegalStateException("No coverages in a " + type + " series");
        return coverageValues[index];
    }

    public RatingCurve getRatingCurve(int index) {
        rangeCheck(index);
        if (ratingCurveValues == null) throw new IllegalStateException("No rating curves in a " + type + " series");
        return ratingCurveValues[index];
    }

    /**
     * The object values (coverages, rating curves or scalar maps), or null for float series.
     */
    public Object[] getOptionalValues() {
        // Only one object column is non-null for a series, so the order of tests does not matter.
        if (coverageValues != null) return coverageValues;
        if (ratingCurveValues != null) return ratingCurveValues;
        return scalarMapValues;
    }

    public @Nullable Coverage getFirstCoverage() {
        if (coverageValues == null) return null;
        // Rows with a missing coverage are skipped; null when every coverage is missing.
        for (int i = 0; i < size; i++) if (coverageValues[i] != null) return coverageValues[i];
        return null;
    }

    /**
     * The geometry of the first coverage, or the required geometry when there is none.
     */
    public @Nullable Geometry getFirstDefinition() {
        Coverage coverage = getFirstCoverage();
        // Lets createValue work before any coverage is stored, as long as a required geometry is
        // set.
        return coverage == null ? requiredGeometry : coverage.getGeometry();
    }

    public @Nullable Geometry getFirstGeometryDefinition() {
        return getFirstDefinition();
    }

    /**
     * An empty coverage with the required geometry, or the geometry of the first coverage.
     */
    public Coverage createValue() {
        Geometry geometry = getFirstDefinition();
        if (geometry == null) throw new IllegalStateException("No geometry known to create a coverage");
        return createValue(geometry);
    }

    public Coverage createValue(Geometry geometry) {
        return new Coverage(geometry, Float.NaN);
    }

    /**
     * Sets a value at an existing index. A NaN value becomes missing; a number replacing a missing
     * value becomes completed reliable, and replacing another value corrected reliable. The
     * optional fields of the index are cleared.
     */
    public void setValue(int index, float value) {
        rangeCheck(index);
        if (floatValues == null) throw new IllegalStateException("No float values in a " + type + " series");
        // Runs after the checks, so a failing call does not copy shared columns.
        ensureWritable();
        floatValues[index] = value;
        // The old flag decides completed or corrected: a missing value with the original missing
        // flag replaced by 3.5 gets the completed reliable flag.
        flags[index] = getFlagAfterValueChange(flags[index], Float.isNaN(value));
        clearOptionalColumns(index);
    }

    public void setValue(int index, Coverage value) {
        rangeCheck(index);
        if (coverageValues == null) throw new IllegalStateException("No coverages in a " + type + " series");
        checkGeometry(value);
        ensureWritable();
        coverageValues[index] = value;
        flags[index] = getFlagAfterValueChange(flags[index], value == null);
        clearOptionalColumns(index);
    }

    public void setValue(int index, RatingCurve value) {
        rangeCheck(index);
        if (ratingCurveValues == null) throw new IllegalStateException("No rating curves in a " + type + " series");
        ensureWritable();
        ratingCurveValues[index] = value;
        flags[index] = getFlagAfterValueChange(flags[index], value == null);
        clearOptionalColumns(index);
    }

    public void setFloatValues(int pos, int length, float value) {
        rangeCheck(pos, length);
        // Each index goes through setValue, so each flag is recomputed from its own old flag.
        for (int i = pos, n = pos + length; i < n; i++) setValue(i, value);
    }

    public void setValues(int pos, int length, Coverage value) {
        rangeCheck(pos, length);
        for (int i = pos, n = pos + length; i < n; i++) setValue(i, value);
    }

    /**
     * value * factor + offset for every value; missing values stay missing.
     */
    public void applyUnitConversion(float factor, float offset) {
        // Unsharing first gives this series its own copies of the values and coverages before they
        // are converted.
        ensureWritable();
        if (floatValues != null && type == Type.SCALAR) {
            // NaN stays NaN through the arithmetic, and flags are not changed: factor 0.3048 and
            // offset 0 turn 10 into 3.048.
            for (int i = 0; i < size; i++) floatValues[i] = floatValues[i] * factor + offset;
        } else if (coverageValues != null) {
            for (int i = 0; i < size; i++) {
                Coverage coverage = coverageValues[i];
                if (coverage == null) continue;
                // create builds the product with the factor and put then adds the offset to the
                // stored result.
                coverageValues[i] = coverage.create(TwoArgFloatMathFunctions.MULTIPLY, coverage, factor);
                coverageValues[i].put(TwoArgFloatMathFunctions.ADD, coverageValues[i], offset);
            }
        } else {
            // Other types throw after the series was made writable.
            throw new UnsupportedOperationException("Unit conversion of a " + type + " series");
        }
    }

    // copying from other series

    /**
     * Copies the value, flag and optional fields of src at srcIndex to dstIndex.
     */
    public void copyFrom(TimeSeriesArray<?> src, int srcIndex, int dstIndex) {
        // Both ranges are checked before the copy so no half-written row is left.
        src.rangeCheck(srcIndex);
        rangeCheck(dstIndex);
        ensureWritable();
        TimeSeriesUtils.copyValueFlagComment(src, srcIndex, this, dstIndex);
    }

    public void copyFrom(TimeSeriesArray<?> src, int srcIndex, int dstIndex, int length) {
        // No range check up front; each row is checked as it is copied, so rows before a bad index
        // are already written.
        for (int i = 0; i < length; i++) copyFrom(src, srcIndex + i, dstIndex + i);
    }

    /**
     * The mean of length values of src from srcIndex on becomes the value at dstIndex.
     */
    public void copyMeanValueFrom(TimeSeriesArray<?> src, int srcIndex, int length, int dstIndex, boolean ignoreMissings) {
        TimeSeriesUtils.copyMeanValue(src, srcIndex, length, this, dstIndex, ignoreMissings);
    }

    public void copyAccumulatedValueFrom(TimeSeriesArray<?> src, int srcIndex, int length, int dstIndex, boolean ignoreMissings) {
        TimeSeriesUtils.copyAccumulatedValue(src, srcIndex, length, this, dstIndex, ignoreMissings);
    }

    public void copySingleValueToRange(TimeSeriesArray<?> src, int srcIndex, int dstIndex, int length) {
        TimeSeriesUtils.copySingleValueToRange(src, srcIndex, this, dstIndex, length);
    }

    /**
     * Fills the length values ending at dstEndIndex on the line through the values of src at
     * srcEndIndex - srcLength + 1 and srcEndIndex.
     */
    public void interpolateLinear(TimeSeriesArray<?> src, int srcEndIndex, int srcLength, int dstEndIndex, int dstLength) {
        // Converts end indices to start indices: srcEndIndex 9 with srcLength 2 starts at 8.
        TimeSeriesUtils.interpolateLinear(src, this, srcEndIndex - srcLength + 1, srcLength, dstEndIndex - dstLength + 1, dstLength);
    }

    /**
     * Fills the length values from pos on, on the line between the values at pos - 1 and
     * pos + length.
     */
    public void interpolateLinear(int pos, int length) {
        TimeSeriesUtils.interpolateLinear(this, pos, length);
    }

    // statistics

    public float getMeanFloatValue(int pos, int length) {
        return TimeSeriesUtils.getMeanFloatValue(this, pos, length);
    }

    public float getMeanFloatValue(int pos, int length, boolean ignoreMissings) {
        return TimeSeriesUtils.getMeanFloatValue(this, pos, length, ignoreMissings);
    }

    public float getAccumulatedFloatValue(int pos, int length, boolean ignoreMissings) {
        return TimeSeriesUtils.getAccumulatedFloatValue(this, pos, length, ignoreMissings);
    }

    /**
     * The largest value; unreliable values are skipped when skipNaN is set and otherwise make the
     * result NaN.
     */
    public float getMaxFloatValue(int pos, int length, boolean skipNaN) {
        // NaN means no value yet; with no rows in range the result stays NaN.
        float max = Float.NaN;
        for (int i = pos, n = pos + length; i < n; i++) {
            // isValueUnreliable also counts missing values, so a NaN never reaches the comparison:
            // values 3, NaN, 5 give 5 with skipNaN and NaN without.
            if (isValueUnreliable(i)) {
                if (skipNaN) continue;
                return Float.NaN;
            }
            // Reads the float column directly, without a range check.
            float value = floatValues[i];
            if (Float.isNaN(max) || value > max) max = value;
        }
        return max;
    }

    /**
     * The value at the index: the float, or the largest cell of the coverage.
     */
    public float getMaxFloatValue(int index) {
        // Any type other than SCALAR is read from the coverage column.
        if (scalar) return floatValues[index];
        Coverage coverage = coverageValues[index];
        return coverage == null ? Float.NaN : coverage.getMaxValue();
    }

    public float getMinFloatValue(int index) {
        if (scalar) return floatValues[index];
        Coverage coverage = coverageValues[index];
        return coverage == null ? Float.NaN : coverage.getMinValue();
    }

    public float getMinReliableOrDoubtful() {
        return TimeSeriesUtils.getMinReliableOrDoubtful(this, 0, size);
    }

    public float getMaxReliableOrDoubtful() {
        return TimeSeriesUtils.getMaxReliableOrDoubtful(this, 0, size);
    }

    // missing values and gaps

    public boolean isMissingValue(int index) {
        // SCALAR and TEXT test their floats for NaN; the other types test their object for null.
        if (floatValues != null) return Float.isNaN(floatValues[index]);
        return getOptionalValues()[index] == null;
    }

    /**
     * Unreliable by flag or missing.
     */
    public boolean isValueUnreliable(int index) {
        // A row counts when its flag is unreliable or when its value is missing, whatever its flag
        // says.
        return isUnreliable(flags[index]) || isMissingValue(index);
    }

    public boolean isValueDoubtful(int index) {
        // Flag.get gives null for an unknown byte, which counts as not doubtful.
        Flag flag = Flag.get(flags[index]);
        return flag != null && flag.isDoubtful();
    }

    /**
     * A gap is a missing or unreliable value.
     */
    public boolean isGap(int index) {
        return isValueUnreliable(index);
    }

    public int indexOfGapValue(int pos) {
        for (int i = pos; i < size; i++) if (isGap(i)) return i;
        return -1;
    }

    public int indexOfNonGapValue(int pos) {
        for (int i = pos; i < size; i++) if (!isGap(i)) return i;
        return -1;
    }

    /**
     * Searches backwards from pos.
     */
    public int lastIndexOfNonGapValue(int pos) {
        // pos may lie past the end; the search then starts at the last row, and an empty series
        // gives -1.
        for (int i = Math.min(pos, size - 1); i >= 0; i--) if (!isGap(i)) return i;
        return -1;
    }

    public int indexOfMissing(int pos) {
        for (int i = pos; i < size; i++) if (isMissingValue(i)) return i;
        return -1;
    }

    public int indexOfNonMissing(int pos) {
        for (int i = pos; i < size; i++) if (!isMissingValue(i)) return i;
        return -1;
    }

    /**
     * Searches backwards from pos.
     */
    public int lastIndexOfNonMissing(int pos) {
        for (int i = Math.min(pos, size - 1); i >= 0; i--) if (!isMissingValue(i)) return i;
        return -1;
    }

    public int indexOfUnreliable(int pos) {
        for (int i = pos; i < size; i++) if (isValueUnreliable(i)) return i;
        return -1;
    }

    public int indexOfReliableOrDoubtful(int pos) {
        for (int i = pos; i < size; i++) if (!isValueUnreliable(i)) return i;
        return -1;
    }

    public int countMissings() {
        int count = 0;
        for (int i = 0; i < size; i++) if (isMissingValue(i)) count++;
        return count;
    }

    public int countNoneMissingValues() {
        return size - countMissings();
    }

    /**
     * True when every value in the range is missing with the completed-unreliable flag that a
     * filled-in missing gets.
     */
    public boolean containsOnlyCompletedMissing(int pos, int length) {
        rangeCheck(pos, length);
        // An empty range passes the check and returns true.
        for (int i = pos, n = pos + length; i < n; i++)
            if (!isMissingValue(i) || flags[i] != Flag.Bytes.COMPLETED_UNRELIABLE) return false;
        return true;
    }

    // flags and optional columns

    public byte getFlag(int index) {
        rangeCheck(index);
        return flags[index];
    }

    public void setFlag(int index, byte flag) {
        rangeCheck(index);
        ensureWritable();
        // The byte is stored as given, without checking it is a known flag.
        flags[index] = flag;
    }

    /**
     * The flag as its number.
     */
    public String getFlagString(int index) {
        return Integer.toString(getFlag(index));
    }

    /**
     * Sets a flag set by hand: the flag source becomes manual.
     */
    public void setManualFlag(int index, byte flag) {
        setFlag(index, flag);
        // setFlagSource allocates the flag source column if needed, since the manual source is
        // written as a byte.
        setFlagSource(index, FlagSource.Bytes.MANUAL);
    }

    public void setValueDoubtful(int index) {
        rangeCheck(index);
        ensureWritable();
        // getDoubtFulFlag leaves unknown and deleted flags as they are.
        flags[index] = getDoubtFulFlag(flags[index]);
    }

    public void setValueUnreliable(int index) {
        rangeCheck(index);
        ensureWritable();
        Flag flag = Flag.get(flags[index]);
        // Unknown and deleted flags are left unchanged.
        if (flag != null && flag != Flag.DELETED) flags[index] = flag.toUnreliable().toByte();
    }

    public byte getValueSource(int index) {
        rangeCheck(index);
        return TimeSeriesUtils.get(valueSources, index);
    }

    public void setValueSource(int index, byte valueSource) {
        rangeCheck(index);
        ensureWritable();
        if (valueSources == null) {
            // Writing 0 to an absent column allocates nothing, since 0 is the value
            // clearOptionalColumns writes for none.
            if (valueSource == 0) return;
            valueSources = new byte[capacity];
        }
        valueSources[index] = valueSource;
    }

    public byte getFlagSource(int index) {
        rangeCheck(index);
        return TimeSeriesUtils.get(flagSources, index);
    }

    public void setFlagSource(int index, byte flagSource) {
        rangeCheck(index);
        ensureWritable();
        if (flagSources == null) {
            if (flagSource == 0) return;
            flagSources = new byte[capacity];
        }
        flagSources[index] = flagSource;
    }

    public byte getState(int index) {
        rangeCheck(index);
        return TimeSeriesUtils.get(states, index);
    }

    public void setState(int index, byte state) {
        rangeCheck(index);
        ensureWritable();
        if (states == null) {
            if (state == 0) return;
            states = new byte[capacity];
        }
        states[index] = state;
    }

    public byte getOutOfDetectionRangeFlag(int index) {
        rangeCheck(index);
        return TimeSeriesUtils.get(outOfDetectionRangeFlags, index);
    }

    public void setOutOfDetectionRange(int index, byte flag) {
        rangeCheck(index);
        ensureWritable();
        if (outOfDetectionRangeFlags == null) {
            if (flag == 0) return;
            outOfDetectionRangeFlags = new byte[capacity];
        }
        outOfDetectionRangeFlags[index] = flag;
    }

    public @Nullable String getComment(int index) {
        rangeCheck(index);
        // No comment column or no resource means no comment on any row.
        if (comments == null || textResource == null) return null;
        return textResource.getText(comments[index]);
    }

    /**
     * A null or blank comment clears it.
     */
    public void setComment(int index, @Nullable String comment) {
        rangeCheck(index);
        ensureWritable();
        if (comments == null) {
            // A null comment on a series without comments allocates nothing.
            if (comment == null) return;
            comments = new int[capacity];
        }
        // The resource may be absent even with a comment column, so it is created here before the
        // text is added.
        if (textResource == null) textResource = new TimeSeriesTextResource();
        // The returned id goes into the row; addUnsavedIfAbsent decides the id for text it already
        // holds.
        comments[index] = textResource.addUnsavedIfAbsent(comment);
    }

    /**
     * Appends the comment to an existing one, separated by "; ".
     */
    public void addComment(int index, String comment) {
        String existing = getComment(index);
        // Comment a followed by b gives "a; b".
        setComment(index, existing == null ? comment : existing + "; " + comment);
    }

    public void clearComment(int index) {
        rangeCheck(index);
        // Without a comment column there is nothing to clear, and the series is not made writable.
        if (comments == null) return;
        ensureWritable();
        comments[index] = 0;
    }

    public @Nullable String getUser(int index) {
        rangeCheck(index);
        return TimeSeriesArrayUniqueListUtils.get(uniqueUsers, userByteIndices, index, null);
    }

    public void setUser(int index, @Nullable String user) {
        rangeCheck(index);
        ensureWritable();
        if (userByteIndices == null) {
            if (user == null) return;
            userByteIndices = new byte[capacity];
        }
        // The list is created on the first user even when the index column already exists.
        if (uniqueUsers == null) uniqueUsers = Clasz.strings.newUniqueList(10);
        // Stores the user's position in the unique list as the row's byte.
        TimeSeriesArrayUniqueListUtils.setByteIndex(uniqueUsers, userByteIndices, index, user);
    }

    public Properties getProperties(int index) {
        rangeCheck(index);
        Properties properties = TimeSeriesArrayUniqueListUtils.get(uniqueProperties, propertiesByteIndices, index, null);
        // Rows with no properties give Properties.NONE instead of null.
        return properties == null ? Properties.NONE : properties;
    }

    /**
     * Properties.NONE clears them.
     */
    public void setProperties(int index, Properties properties) {
        rangeCheck(index);
        ensureWritable();
        // NONE is stored as null, so no list entry is made for it.
        Properties value = properties == Properties.NONE ? null : properties;
        if (propertiesByteIndices == null) {
            if (value == null) return;
            propertiesByteIndices = new byte[capacity];
        }
        if (uniqueProperties == null) uniqueProperties = Properties.clasz.newUniqueList(10);
        TimeSeriesArrayUniqueListUtils.setByteIndex(uniqueProperties, propertiesByteIndices, index, value);
    }

    // static flag rules

    public static boolean isValidFlag(int flag) {
        // The range test comes before the cast, so 300, which casts to 44, is refused.
        return flag >= 0 && flag <= Byte.MAX_VALUE && Flag.get((byte) flag) != null;
    }

    public static boolean isOriginal(byte flag) {
        Flag f = Flag.get(flag);
        return f != null && f.isOriginal();
    }

    public static boolean isCorrected(byte flag) {
        Flag f = Flag.get(flag);
        return f != null && f.isCorrected();
    }

    public static boolean isReliable(byte flag) {
        Flag f = Flag.get(flag);
        return f != null && f.isReliable();
    }

    /**
     * Unreliable, missing and deleted flags.
     */
    public static boolean isUnreliable(byte flag) {
        Flag f = Flag.get(flag);
        return f != null && f.isUnreliable();
    }

    /**
     * The missing flag of the flag's source: original missing, corrected or completed unreliable.
     * Deleted stays deleted.
     */
    public static byte toMissingFlag(byte flag) {
        Flag f = Flag.get(flag);
        // An unknown byte falls back to the original missing flag.
        if (f == null) return Flag.Bytes.ORIGINAL_MISSING;
        if (f == Flag.DELETED) return flag;
        return f.toMissing().toByte();
    }

    public static byte toOriginal(byte flag, boolean missing) {
        Flag f = Flag.get(flag);
        // Unknown and deleted flags fall back to the plain original flags.
        if (f == null || f == Flag.DELETED) return missing ? Flag.Bytes.ORIGINAL_MISSING : Flag.Bytes.ORIGINAL_RELIABLE;
        return f.toOriginal(missing).toByte();
    }

    /**
     * Keeps the flag's source and sets its quality. Deleted stays deleted.
     */
    public static byte toReliableFlag(byte flag) {
        Flag f = Flag.get(flag);
        if (f == null || f == Flag.DELETED) return flag;
        return f.toReliable().toByte();
    }

    public static byte toDoubtfulFlag(byte flag) {
        return getDoubtFulFlag(flag);
    }

    public static byte toUnreliableFlag(byte flag) {
        Flag f = Flag.get(flag);
        if (f == null || f == Flag.DELETED) return flag;
        return f.toUnreliable().toByte();
    }

    public static byte getDoubtFulFlag(byte flag) {
        Flag f = Flag.get(flag);
        if (f == null || f == Flag.DELETED) return flag;
        return f.toDoubtful().toByte();
    }

    /**
     * The flag of a value that was changed: completed when the old value was missing or
     * unreliable, corrected otherwise; unreliable when the new value is missing, reliable
     * otherwise.
     */
    public static byte getFlagAfterValueChange(byte flag, boolean newValueMissing) {
        boolean wasUnreliable = isUnreliable(flag);
        // Missing new value: completed unreliable after an unreliable or missing flag, corrected
        // unreliable after a reliable or doubtful one.
        if (newValueMissing) return wasUnreliable ? Flag.Bytes.COMPLETED_UNRELIABLE : Flag.Bytes.CORRECTED_UNRELIABLE;
        return wasUnreliable ? Flag.Bytes.COMPLETED_RELIABLE : Flag.Bytes.CORRECTED_RELIABLE;
    }

    /**
     * Like getFlagAfterValueChange, but a changed value keeps its quality and becomes corrected.
     */
    public static byte getFlagAfterValueChangePreserveQuality(byte flag, boolean newValueMissing) {
        // A missing new value takes the same flag as getFlagAfterValueChange.
        if (newValueMissing) return getFlagAfterValueChange(flag, true);
        Flag f = Flag.get(flag);
        // Unknown and deleted flags get getFlagAfterValueChange's result for a present value.
        if (f == null || f == Flag.DELETED) return getFlagAfterValueChange(flag, false);
        return f.toCorrected().toByte();
    }

    /**
     * Keeps the flag's source and sets its quality. Deleted stays deleted.
     */
    public static byte changeFlagQuality(byte flag, Quality quality) {
        Flag f = Flag.get(flag);
        if (f == null || f == Flag.DELETED) return flag;
        // Maps the Quality byte to a Flag.Quality by position, so the two enums must list their
        // qualities in the same order.
        return f.toQuality(Flag.Quality.values()[quality.toByte()]).toByte();
    }

    /**
     * Values equal within the resolution (NaN: exactly equal); two missing values are equal.
     * Coverages and rating curves are compared with equals.
     */
    public static boolean valueEquals(TimeSeriesArray<?> a, int aIndex, TimeSeriesArray<?> b, int bIndex, float valueResolution) {
        if (a.floatValues != null && b.floatValues != null) {
            float va = a.floatValues[aIndex];
            float vb = b.floatValues[bIndex];
            // One NaN and one number are unequal; two NaNs are equal.
            if (Float.isNaN(va) || Float.isNaN(vb)) return Float.isNaN(va) && Float.isNaN(vb);
            // NaN or zero resolution means exact comparison.
            if (Float.isNaN(valueResolution) || valueResolution == 0) return va == vb;
            // Half a resolution either way: with resolution 0.01, 1.004 equals 1.0 and 1.006 does
            // not.
            return Math.abs(va - vb) < valueResolution / 2;
        }
        Object[] av = a.getOptionalValues();
        Object[] bv = b.getOptionalValues();
        // A float series compared with an object series is never equal, since its object column is
        // null.
        if (av == null || bv == null) return false;
        Object oa = av[aIndex];
        Object ob = bv[bIndex];
        return oa == null ? ob == null : oa.equals(ob);
    }

    @Override
    public String toString() {
        // An empty series is printed without a period.
        return type + " " + header + " size=" + size + (size == 0 ? "" : " " + getPeriod());
    }
}
