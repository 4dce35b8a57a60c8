/*
 * Maps values between a table of ascending stage rows and their matching discharge rows, in either
 * direction, by finding the bracketing row and interpolating linearly or in log space. Derived
 * data (interval slopes, log values, offsets and the zero-flow stage) is rebuilt lazily by
 * update() whenever the dirty flag is set. Changes that affect that data set the flag, and both
 * conversions check it before reading the caches. In logarithmic mode each stage is shifted by an
 * explicit or automatic offset so that logarithms are only taken of positive numbers. marshall
 * writes a binary record starting with the tag "TRC" and a version "1.0", "2.0" or "3.0" chosen by
 * whether flags or season and period are present. The private stream constructor, reached through
 * getUnmarshaller, reads that record back in the same order.
 */
package nl.ixvodex.util.ratingcurve;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.DataFormatException;

import javax.annotation.Nullable;

import nl.ixvodex.util.BinaryUtils;
import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.CompressUtils;
import nl.ixvodex.util.FastEquals;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.NumberType;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Season;
import nl.ixvodex.util.ThreadLocalCache;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.FastBufferedOutputStream;
import nl.ixvodex.util.output.ByteOutput;
import nl.ixvodex.util.output.IntegerOutput;
import nl.ixvodex.util.output.Output;

public final class TableRatingCurve implements RatingCurve, FastEquals<TableRatingCurve> {

    public static final Clasz<TableRatingCurve> clasz = Clasz.get(TableRatingCurve.class);

    /**
     * Floor applied to a discharge before taking its log, so a zero or negative value after
     * subtracting the discharge offset gives log(1e-4) instead of negative infinity or NaN.
     */
    private static final float ALMOST_ZERO_DISCHARGE = 1e-4f;

    /**
     * Per-thread scratch buffers for the compress and expand helpers; each is only replaced when a
     * larger size is requested, so it holds the largest array needed so far on that thread.
     */
    private static final ThreadLocalCache<byte[]> BYTE_COMPRESS_BUFFER_CACHE = new ThreadLocalCache<>();
    private static final ThreadLocalCache<byte[]> BYTE_INT_BUFFER_CACHE = new ThreadLocalCache<>();

    /**
     * Compared by checkTag and parseVersion with the bytes that follow the two-byte length prefix
     * read from the stream; marshall writes the same text with writeUTF.
     */
    private static final byte[] TAG = "TRC".getBytes(StandardCharsets.UTF_8);
    private static final byte[] VERSION_1 = "1.0".getBytes(StandardCharsets.UTF_8);
    private static final byte[] VERSION_2 = "2.0".getBytes(StandardCharsets.UTF_8);
    private static final byte[] VERSION_3 = "3.0".getBytes(StandardCharsets.UTF_8);

    /**
     * Row count, fixed at construction; stages, discharges and any flags or explicit offsets all
     * have this length.
     */
    private final int size;
    private final float[] stages;
    private final float[] discharges;
    private final byte[] flags;
    /**
     * Clamp bounds for both conversions; they start at the first and last stage but can be moved
     * outside the table, which lets toDischarge extrapolate below the first row.
     */
    private float minStage;
    private float maxStage;
    /**
     * Stage below which toDischarge returns 0 when clamping is on; NaN until the first update()
     * computes it.
     */
    private float zeroFlowStage = Float.NaN;

    /**
     * One slope per interval (size - 1 entries, indexed by the lower row), built only in LINEAR
     * mode.
     */
    private double[] dQdHSlopes = null;

    /**
     * Log of the first stage minus the extrapolation offset; used instead of logStages[0] for
     * values below the first row in LOGARITHMIC mode.
     */
    private double lowerEndExtrapolateLogStage = Double.NaN;
    /**
     * Per-row log of the offset stage and of the floored offset discharge; filled by
     * calculateLogs.
     */
    private double[] logStages = null;
    private double[] logDischarges = null;
    private double lowerEndExtrapolateLogDQdHSlope = Double.NaN;
    /**
     * Per-interval slope of log discharge against log offset stage; filled by calculateLogSlopes.
     */
    private double[] logDQdHSlopes = null;

    /**
     * When true, the cached slopes, logs and zeroFlowStage may be stale and update() rebuilds them
     * before the next conversion.
     */
    private boolean dirty = true;

    /**
     * Optional per-row offsets subtracted from stages before taking logs; when null,
     * getStageOffset picks 0 for positive stages and autoLogScaleStageOffset for the rest.
     */
    private float[] logScaleStageOffsets = null;
    /**
     * Subtracted from each discharge before its log and added back afterwards; it only changes
     * through applyDischargeUnitConversion in log mode.
     */
    private float logScaleDischargeOffset = 0f;
    private float autoLogScaleStageOffset = 0f;

    private RatingCurveInterpolationMethod interpolationMethod = RatingCurveInterpolationMethod.LINEAR;

    /**
     * Row returned by the last getLowerIndex call, tried first on the next lookup; -1 means no
     * hint. It is shared between stage and discharge lookups, which is valid because both arrays
     * have the same length and the bracket is re-tested against the array being searched.
     */
    private int lastLowIndex = -1;

    private Season season = null; // Optional Season
    private Period period = null; // Optional Period

    /**
     * Takes every field, including the caches and the dirty flag, so a duplicate can convert right
     * away without rebuilding derived data.
     */
    private TableRatingCurve(int size, float[] stages, float[] discharges, byte[] flags, float minStage, float maxStage, float zeroFlowStage, double[] dQdHSlopes,
            double lowerEndExtrapolateLogStage, double[] logStages,
            double[] logDischarges, double lowerEndExtrapolateLogDQdHSlope, double[] logDQdHSlopes,
            boolean dirty, float[] logScaleStageOffsets, float logScaleDischargeOffset, float autoLogScaleStageOffset,
            RatingCurveInterpolationMethod interpolationMethod, int lastLowIndex, Season season, Period period) {
        this.size = size;
        this.stages = Clasz.floats.copyOfArray(stages);
        this.discharges = Clasz.floats.copyOfArray(discharges);
        this.flags = flags == null ? null : Clasz.bytes.copyOfArray(flags);
        this.minStage = minStage;
        this.maxStage = maxStage;
        this.zeroFlowStage = zeroFlowStage;
        this.dQdHSlopes = dQdHSlopes == null ? null : Clasz.doubles.copyOfArray(dQdHSlopes);
        this.lowerEndExtrapolateLogStage = lowerEndExtrapolateLogStage;
        this.logStages = logStages == null ? null : Clasz.doubles.copyOfArray(logStages);
        this.logDischarges = logDischarges == null ? null : Clasz.doubles.copyOfArray(logDischarges);
        this.lowerEndExtrapolateLogDQdHSlope = lowerEndExtrapolateLogDQdHSlope;
        this.logDQdHSlopes = logDQdHSlopes == null ? null : Clasz.doubles.copyOfArray(logDQdHSlopes);
        this.dirty = dirty;
        this.logScaleStageOffsets = logScaleStageOffsets == null ? null : Clasz.floats.copyOfArray(logScaleStageOffsets);
        this.logScaleDischargeOffset = logScaleDischargeOffset;
        this.autoLogScaleStageOffset = autoLogScaleStageOffset;
        this.interpolationMethod = interpolationMethod;
        this.lastLowIndex = lastLowIndex;
        this.season = season;
        this.period = period;
    }

    /**
     * No flags are stored, so isCompletelyOriginalReliable returns true for this curve.
     */
    public TableRatingCurve(float[] stages, float[] discharges) {
        this(stages, discharges, null);
    }

    /**
     * Season and period are set only after the three-argument constructor has validated the table;
     * marshall writes format 3.0 only when both are non-null.
     */
    public TableRatingCurve(float[] stages, float[] discharges, byte[] flags, Season season, Period period) {
        this(stages, discharges, flags);
        this.period = period;
        this.season = season;
    }

    public TableRatingCurve(final float[] stages, final float[] discharges, final byte[] flags) {
        if (stages == null) throw new IllegalArgumentException("stages == null");
        if (discharges == null) throw new IllegalArgumentException("discharges == null");
        if (stages.length != discharges.length) throw new IllegalArgumentException("stages.length != discharges.length");
        // Flags are limited to 0..9, which keeps every flag distinct from the marker value 100
        // that marshallFlags writes before per-row flags.
        if (flags != null && stages.length != flags.length) throw new IllegalArgumentException("stages.length != flags.length");
        if (flags != null && ByteArrayUtils.min(flags) < 0) throw new IllegalArgumentException("min(flags) < 0");
        if (flags != null && ByteArrayUtils.max(flags) > 9) throw new IllegalArgumentException("max(flags) > 9");
        // At least two rows are needed because every interval computation reads rows i and i + 1,
        // and getLowerIndex can return length - 2.
        if (stages.length < 2) throw new IllegalArgumentException("stages.length < 2");
        if (!FloatArrayUtils.isAscending(stages)) throw new IllegalArgumentException("!FloatArrayUtils.isAscending(stages)");
        if (!FloatArrayUtils.isAscending(discharges)) throw new IllegalArgumentException("!FloatArrayUtils.isAscending(discharges)");
        if (FloatArrayUtils.containsNaN(stages)) throw new IllegalArgumentException("FloatArrayUtils.containsNaN(stages)");
        if (FloatArrayUtils.containsNaN(discharges)) throw new IllegalArgumentException("FloatArrayUtils.containsNaN(discharges)");
        if (FloatArrayUtils.containsInfinite(stages)) throw new IllegalArgumentException("FloatArrayUtils.containsInfinite(stages)");
        if (FloatArrayUtils.containsInfinite(discharges)) throw new IllegalArgumentException("FloatArrayUtils.containsInfinite(discharges)");

        this.size = stages.length;
        this.stages = Clasz.floats.copyOfArray(stages);
        this.discharges = Clasz.floats.copyOfArray(discharges);
        // An all-zero flag array is kept as null, the same as no flags; for example {0, 0, 0}
        // becomes null, so readFlags later fills zeros and marshall writes no flags.
        this.flags = flags == null || ByteArrayUtils.count(flags, (byte) 0) == size ? null : Clasz.bytes.copyOfArray(flags);
        this.minStage = stages[0];
        this.maxStage = stages[size - 1];
        this.dirty = true;
    }

    @Override
    public Season getSeason() {
        return season;
    }


    @Override
    public Period getPeriod() {
        return period;
    }

    @Override
    public float getMinStage() {
        return minStage;
    }

    /**
     * Sets dirty because the automatic log offset and the lower-end extrapolation offset both
     * depend on minStage.
     */
    public void setMinStage(final float minStage) {
        if (Float.isNaN(minStage)) throw new IllegalArgumentException("Float.isNaN(minStage)");
        if (Float.isInfinite(minStage)) throw new IllegalArgumentException("Float.isInfinite(minStage)");
        this.minStage = minStage;
        dirty = true;
    }

    @Override
    public float getMaxStage() {
        return maxStage;
    }

    /**
     * maxStage is only read as a clamp bound and by I/O and equality, never by update(), so no
     * cache needs rebuilding.
     */
    public void setMaxStage(final float maxStage) {
        if (Float.isNaN(maxStage)) throw new IllegalArgumentException("Float.isNaN(maxStage)");
        this.maxStage = maxStage;
    }

    @Override
    public RatingCurveInterpolationMethod getInterpolationMethod() {
        return interpolationMethod;
    }

    /**
     * Switching mode sets dirty because update() builds linear slopes for one mode and logs plus
     * log slopes for the other.
     */
    public void setInterpolationMethod(RatingCurveInterpolationMethod interpolationMethod) {
        if (interpolationMethod == null) throw new IllegalArgumentException("interpolationMethod == null");
        this.interpolationMethod = interpolationMethod;
        dirty = true;
    }

    @Override
    public float toStage(final float discharge) {
        return toStage(discharge, null);
    }

    @Override
    public float toStage(final float discharge, final ByteOutput qFlagOutput) {
        if (Float.isNaN(discharge)) return Float.NaN;
        if (dirty) update();
        // Searches the discharge column; below the first row it returns 0, and above the last row
        // it returns size - 2, so the nearest interval is extended.
        final int lower = getLowerIndex(discharges, discharge);
        final float stage;
        // An exact row match returns the table stage directly, which also covers the last row
        // where no interval slope exists.
        if (discharges[lower] == discharge) {
            stage = stages[lower];
        } else if (interpolationMethod == RatingCurveInterpolationMethod.LINEAR) {
            // Inverts the interval slope; with stages {1, 2} and discharges {0, 10} the slope is
            // 10, so discharge 5 gives 1 + 5 / 10 = 1.5.
            stage = (float) (stages[lower] + (discharge - discharges[lower]) / dQdHSlopes[lower]);
        } else {
            assert interpolationMethod == RatingCurveInterpolationMethod.LOGARITHMIC;
            // Only values below the first discharge use the lower-end extrapolation log stage,
            // slope and offset; other values use the lower row's values.
            final boolean extrapolate = lower == 0 && discharge < discharges[0];
            double logSlope = extrapolate ? lowerEndExtrapolateLogDQdHSlope : logDQdHSlopes[lower];
            // Solves log(H - offset) = logStage + (log(Q - dischargeOffset) - logQ) / slope; exp
            // of this plus the stage offset gives the stage.
            double logStage = (extrapolate ? lowerEndExtrapolateLogStage : logStages[lower]) +
                    (Math.log(Math.max(discharge - logScaleDischargeOffset, ALMOST_ZERO_DISCHARGE)) - logDischarges[lower]) / logSlope;
            float offset = extrapolate ? getLowerEndExtrapolationStageOffset() : getStageOffset(lower);
            stage = (float) Math.exp(logStage) + offset;
        }
        // A clamped result returns before the flag is written, so qFlagOutput keeps whatever it
        // held before.
        if (stage < minStage) return minStage;
        if (stage > maxStage) return maxStage;
        // Reports the flag of the lower row of the interval, or 0 when no flags are stored.
        if (qFlagOutput != null) qFlagOutput.set(flags == null ? (byte) 0 : flags[lower]);
        return stage;
    }

    @Override
    public float toDischarge(final float stage) {
        return toDischarge(stage, null);
    }

    @Override
    public float toDischarge(final float stage, final ByteOutput qFlagOutput) {
        return toDischarge(stage, qFlagOutput, true);
    }

    /**
     * With clampToZero set, stages below zeroFlowStage and negative interpolated discharges both
     * become 0; the flag is not written in those cases.
     */
    public float toDischarge(final float stage, final ByteOutput qFlagOutput, boolean clampToZero) {
        if (Float.isNaN(stage)) return Float.NaN;
        if (dirty) update();
        if (clampToZero && stage < zeroFlowStage) return 0;
        float h = stage;
        // The input stage, not the result, is clamped to [minStage, maxStage] before lookup, so a
        // minStage below the first row makes the lookup extrapolate down to it.
        if (h < minStage) h = minStage;
        if (h > maxStage) h = maxStage;
        final int lower = getLowerIndex(stages, h);
        final float discharge;
        if (stages[lower] == h) {
            discharge = discharges[lower];
        } else if (interpolationMethod == RatingCurveInterpolationMethod.LINEAR) {
            // With stages {1, 2} and discharges {0, 10}, stage 1.25 gives 0 + 0.25 * 10 = 2.5.
            discharge = (float) (discharges[lower] + (h - stages[lower]) * dQdHSlopes[lower]);
        } else {
            assert interpolationMethod == RatingCurveInterpolationMethod.LOGARITHMIC;
            final boolean extrapolate = lower == 0 && h < stages[0];
            final float offset = extrapolate ? getLowerEndExtrapolationStageOffset() : getStageOffset(lower);
            final double logStage = extrapolate ? lowerEndExtrapolateLogStage : logStages[lower];
            final double logSlope = extrapolate ? lowerEndExtrapolateLogDQdHSlope : logDQdHSlopes[lower];
            // Forward form of the log relation: Q = exp(logQ + (log(h - offset) - logStage) *
            // slope) + dischargeOffset.
            discharge = (float) Math.exp(logDischarges[lower] + (Math.log(h - offset) - logStage) * logSlope) + logScaleDischargeOffset;
        }
        if (clampToZero && discharge < 0) return 0;
        if (qFlagOutput != null) qFlagOutput.set(flags == null ? (byte) 0 : flags[lower]);
        return discharge;
    }

    @Override
    public void applyStageUnitConversion(float multiplier, float increment) {
        // Before shifting stages in log mode without explicit offsets, the current automatic
        // offsets are stored per row and shifted with the stages, so each stage minus its offset
        // scales but does not move. With multiplier 1 and increment 10, stage 2 with offset 0
        // becomes 12 with offset 10, and the difference stays 2.
        if (increment != 0 && logScaleStageOffsets == null && interpolationMethod == RatingCurveInterpolationMethod.LOGARITHMIC) {
            // Refreshes the automatic offset when stale, because it depends on the current stages
            // and minStage.
            if (dirty) calculateAutoLogScaleStageOffset();
            logScaleStageOffsets = new float[size];
            for (int i = 0; i < logScaleStageOffsets.length; i++) {
                assert stages != null;
                // As in getStageOffset, rows with a stage at or below zero get the automatic
                // offset; the others keep 0.
                logScaleStageOffsets[i] = stages[i] > 0 ? 0 : autoLogScaleStageOffset;
            }
        }
        // convertUnit also rejects a zero, negative, NaN or infinite multiplier and a NaN or
        // infinite increment.
        convertUnit(stages, multiplier, increment);
        convertUnit(logScaleStageOffsets, multiplier, increment);
        // The clamp bounds are converted in the same way so that they keep their position relative
        // to the rows.
        minStage = minStage * multiplier + increment;
        maxStage = maxStage * multiplier + increment;
        dirty = true;
    }

    /**
     * In log mode logScaleDischargeOffset is converted along with the discharges, so Q - offset is
     * only scaled. marshall refuses curves whose offset is non-zero.
     */
    @Override
    public void applyDischargeUnitConversion(float multiplier, float increment) {
        convertUnit(discharges, multiplier, increment);
        if (interpolationMethod == RatingCurveInterpolationMethod.LOGARITHMIC)
            logScaleDischargeOffset = logScaleDischargeOffset * multiplier + increment;
        dirty = true;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public void readStages(final float[] stages) {
        if (stages == null) throw new IllegalArgumentException("stages == null");
        if (stages.length != size) throw new IllegalArgumentException("stages.length != size");
        // Copies into the caller's array, which must have exactly size entries; the internal array
        // is not handed out.
        FloatArrayUtils.copy(this.stages, stages);
    }

    @Override
    public void readDischarges(final float[] discharges) {
        if (discharges == null) throw new IllegalArgumentException("discharges == null");
        if (discharges.length != size) throw new IllegalArgumentException("discharges.length != size");
        FloatArrayUtils.copy(this.discharges, discharges);
    }

    @Override
    public void readLogScaleStageOffsets(final float[] stageOffsets) {
        if (stageOffsets == null) throw new IllegalArgumentException("stageOffsets == null");
        if (stageOffsets.length != size) throw new IllegalArgumentException("stageOffsets.length != size");
        // NaN in every entry means no explicit offsets are set and automatic offsets apply.
        if (logScaleStageOffsets == null) Arrays.fill(stageOffsets, Float.NaN);
        else FloatArrayUtils.copy(logScaleStageOffsets, stageOffsets);
    }

    @Override
    public boolean isCompletelyOriginalReliable() {
        return flags == null;
    }

    @Override
    public void readFlags(final byte[] flags) {
        if (flags == null) throw new IllegalArgumentException("flags == null");
        if (flags.length != size) throw new IllegalArgumentException("flags.length != size");
        if (this.flags == null) Arrays.fill(flags, (byte) 0);
        else ByteArrayUtils.copy(this.flags, flags);
    }

    /**
     * Passing null removes the explicit offsets so that automatic ones apply again. Each offset
     * must be strictly below its stage so that stage minus offset stays positive for the log; for
     * example, stage 1.5 with offset 1.5 is rejected.
     */
    public void putLogScaleStraightLineStageOffsets(final float[] logScaleStraightLineStageOffsets) {
        if (logScaleStraightLineStageOffsets != null && logScaleStraightLineStageOffsets.length != size)
            throw new IllegalArgumentException("logScaleStraightLineStageOffsets.length != size");
        if (logScaleStraightLineStageOffsets != null && FloatArrayUtils.containsNaN(logScaleStraightLineStageOffsets))
            throw new IllegalArgumentException("FloatArrayUtils.containsNaN(logScaleStageOffsets)");
        if (logScaleStraightLineStageOffsets != null && FloatArrayUtils.containsInfinite(logScaleStraightLineStageOffsets))
            throw new IllegalArgumentException("FloatArrayUtils.containsInfinite(logScaleStageOffsets)");
        if (logScaleStraightLineStageOffsets != null)
            for (int i = 0; i < logScaleStraightLineStageOffsets.length; i++)
                if (stages[i] <= logScaleStraightLineStageOffsets[i])
                    throw new IllegalArgumentException("stages[" + i + "] (" + stages[i] + ") <= logScaleStageOffsets[" + i + "] " + "(" + logScaleStraightLineStageOffsets[i] + ")");
        this.logScaleStageOffsets = logScaleStraightLineStageOffsets == null ? null : Clasz.floats.copyOfArray(logScaleStraightLineStageOffsets);
        this.dirty = true;
    }

    /*
     * I/O
     */
    @Override
    public RatingCurveType getType() {
        return RatingCurveType.TABLE;
    }

    @Override
    public void marshall(final FastBufferedOutputStream stream) throws IOException {
        if (this.logScaleDischargeOffset != 0f) throw new IllegalStateException("Can not marshall rating curve with logScaleDischargeOffset");
        stream.writeUTF("TRC");
        final boolean flagsUsed = flags != null && ByteArrayUtils.count(flags, (byte) 0) != flags.length;
        // Version 3 needs both season and period; a curve with only one of them is written as 1.0
        // or 2.0 without it.
        final boolean dateTimeUsed = season != null && period != null;

        if (dateTimeUsed) {
            stream.writeUTF("3.0");
        } else {
            if (flagsUsed)
                stream.writeUTF("2.0");
            else
                stream.writeUTF("1.0");
        }
        // Tables longer than 10 rows are compressed; the byte written next tells the reader which
        // form every array uses.
        final boolean compressed = stages.length > 10;
        stream.writeByte(compressed ? 1 : 0);
        stream.writeInt(size);
        marshallFloats(stream, compressed, stages);
        marshallFloats(stream, compressed, discharges);

        stream.writeFloat(minStage);
        stream.writeFloat(maxStage);
        stream.writeInt(interpolationMethod.getIntId());
        if (interpolationMethod == RatingCurveInterpolationMethod.LOGARITHMIC) {
            stream.writeByte(logScaleStageOffsets != null ? 1 : 0);
            if (logScaleStageOffsets != null)
                marshallFloats(stream, compressed, logScaleStageOffsets);
        }
        // In version 2 the version itself implies flags, so only version 3 writes an explicit
        // flags-present byte.
        if (dateTimeUsed)
            stream.writeByte(flagsUsed ? 1 : 0);
        if (flagsUsed)
            marshallFlags(stream, compressed, flags);
        if (dateTimeUsed) {
            RatingCurveUtils.writePeriod(period, stream);
            RatingCurveUtils.writeSeason(season, stream);
        }
    }

    /**
     * Reads fields in exactly the order marshall writes them; any change to one side must be
     * matched on the other.
     */
    private TableRatingCurve(final FastBufferedInputStream stream) throws IOException {
        checkTag(stream);
        final int version = parseVersion(stream);
        assert version == 1 || version == 2 || version == 3;
        final boolean compressed = stream.readByte() == 1;
        size = stream.readInt();
        // A negative size is rejected before it is used to allocate arrays.
        if (size < 0) throw new IOException("Illegal format; size < 0;" + size);
        stages = readFloats(stream, compressed, size);
        discharges = readFloats(stream, compressed, size);
        minStage = stream.readFloat();
        maxStage = stream.readFloat();

        final int interpolationMethodCode = stream.readInt();
        interpolationMethod = RatingCurveInterpolationMethod.getByIntId(interpolationMethodCode);
        // An unknown method id fails here instead of leaving the field null.
        if (interpolationMethod == null)
            throw new IOException("Illegal format; unknown interpolation method;" + interpolationMethodCode);
        if (interpolationMethod == RatingCurveInterpolationMethod.LOGARITHMIC) {
            final boolean hasOffsets = stream.readByte() == 1;
            logScaleStageOffsets = hasOffsets ? readFloats(stream, compressed, size) : null;
        }
        flags = verifyIfFlagsShouldBeRead(stream, version) ? readFlags(stream, compressed, size) : null;
        if (version == 3) {
            this.period = RatingCurveUtils.readPeriod(stream);
            this.season = RatingCurveUtils.readSeason(stream);
        }
        // No caches are read from the stream, so they are rebuilt on the first conversion.
        dirty = true;
    }

    /**
     * Version 1 never has flags, version 2 always has them, and version 3 reads a byte that says
     * whether they follow.
     */
    private static boolean verifyIfFlagsShouldBeRead(final FastBufferedInputStream stream, final int version) throws IOException {
        boolean readFlags = version == 2;
        if (version == 3) readFlags = stream.readByte() == 1;
        return readFlags;
    }

    /**
     * Compressed form: an int byte count and then the compressed bytes, with the NaN-skipping
     * range passed to the compressor and NaN as the empty value. Uncompressed form: four bytes per
     * float with no count, because the reader already knows n.
     */
    public static void marshallFloats(final FastBufferedOutputStream stream, final boolean compressed, final float[] floats) throws IOException {
        if (compressed) {
            final float min = FloatArrayUtils.minSkipNaN(floats);
            final float max = FloatArrayUtils.maxSkipNaN(floats);
            final float empty = Float.NaN;
            final int maxSizeInt = CompressUtils.getMaxCompressedSize(floats.length, min, max, empty);
            final byte[] compressBuffer = getCompressBuffer(maxSizeInt);
            // The scratch buffer is sized at four bytes per float.
            final int sizeInt = CompressUtils.compress(floats, 0, floats.length, compressBuffer, 0, maxSizeInt, min, max, empty, getByteIntBuffer(floats.length * 4));
            stream.writeInt(sizeInt);
            stream.write(compressBuffer, 0, sizeInt);
        } else {
            for (float f : floats)
                stream.writeFloat(f);
        }
    }

    /**
     * Writes a single byte holding the shared value when all flags are equal; otherwise it writes
     * the marker 100 followed by the raw bytes, or by an int length and compressed bytes. {2, 2,
     * 2} is written as the byte 2; {0, 1, 0} is written as 100 and then the per-row flags.
     */
    public static void marshallFlags(final FastBufferedOutputStream stream, final boolean compressed, final byte[] flags) throws IOException {
        final byte max = ByteArrayUtils.max(flags);
        final byte min = ByteArrayUtils.min(flags);
        assert min >= 0;
        if (max == min) {
            stream.writeByte(min);
        } else {
            // marker: per-row flags follow
            stream.writeByte(100);
            if (!compressed) {
                stream.write(flags, 0, flags.length);
            } else {
                final int maxCompressedSize = CompressUtils.getMaxCompressedSize(flags.length, NumberType.INT8);
                final byte[] compressBuffer = getCompressBuffer(maxCompressedSize);
                final int size = CompressUtils.compress(flags, 0, flags.length, compressBuffer, 0, maxCompressedSize, 1);

                stream.writeInt(size);
                stream.write(compressBuffer, 0, size);
            }
        }
    }

    /**
     * Compressed input is read straight from the stream's buffer at the offset reported in upto;
     * the number type from the compressed header sizes the scratch buffer. A DataFormatException
     * is rethrown as IOException. Uncompressed input is n big-endian floats.
     */
    public static float[] readFloats(final FastBufferedInputStream stream, final boolean compressed, final int n) throws IOException {
        final float[] values = new float[n];

        if (compressed) {
            final int size = stream.readInt();
            final IntegerOutput upto = Output.of(0);
            final byte[] bytes = stream.getDirectBytes(size, upto);
            try {
                final NumberType numberType = CompressUtils.getNumberType(bytes, upto.get(), size);
                CompressUtils.expand(bytes, upto.get(), size, values, 0, n, getByteIntBuffer(n * numberType.getSize()));
            } catch (DataFormatException e) {
                throw new IOException(e.getMessage(), e);
            }
        } else {
            final IntegerOutput upto = Output.of(0);
            BinaryUtils.copy(stream.getDirectBytes(n * 4, upto), upto.get(), n * 4, values, 0, values.length, ByteOrder.BIG_ENDIAN);
        }
        return values;
    }

    /**
     * Reverses marshallFlags: the byte 0 yields null, the marker 100 is followed by per-row flags,
     * and any other value fills every row. An all-zero curve therefore reads back with null flags.
     */
    public static byte[] readFlags(final FastBufferedInputStream stream, final boolean compressed, final int n) throws IOException {
        final byte flagsContent = stream.readByte();
        if (flagsContent == 0) return null;
        final byte[] flags = new byte[n];
        if (flagsContent != 100) {
            Arrays.fill(flags, flagsContent);
            return flags;
        }
        if (!compressed) {
            stream.readFully(flags, 0, n);
            return flags;
        }
        final int size = stream.readInt();
        final IntegerOutput upto = Output.of(0);
        final byte[] bytes = stream.getDirectBytes(size, upto);
        try {
            CompressUtils.expand(bytes, upto.get(), size, flags, 0, n);
            return flags;
        } catch (DataFormatException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Reads a length-prefixed byte string and compares it with TAG; the error message includes the
     * text that was found instead.
     */
    private static void checkTag(final FastBufferedInputStream stream) throws IOException {
        final int n = stream.readUnsignedShort();
        final IntegerOutput upto = Output.of(0);
        final byte[] bytes = stream.getDirectBytes(n, upto);
        if (ByteArrayUtils.equals(bytes, upto.get(), n, TAG, 0, TAG.length)) return;
        throw new IOException("Illegal format; TRC tag missing;" + new String(bytes, upto.get(), n, StandardCharsets.UTF_8)); //$NON-NLS-1$
    }

    /**
     * Maps the length-prefixed version text to 1, 2 or 3 and rejects any other text with an
     * IOException.
     */
    private static int parseVersion(final FastBufferedInputStream stream) throws IOException {
        final int n = stream.readUnsignedShort();
        final IntegerOutput upto = Output.of(0);
        final byte[] bytes = stream.getDirectBytes(n, upto);
        if (ByteArrayUtils.equals(bytes, upto.get(), n, VERSION_1, 0, VERSION_1.length))
            return 1;
        if (ByteArrayUtils.equals(bytes, upto.get(), n, VERSION_2, 0, VERSION_2.length))
            return 2;
        if (ByteArrayUtils.equals(bytes, upto.get(), n, VERSION_3, 0, VERSION_3.length))
            return 3;
        throw new IOException("Illegal format; Unknown version format;" + new String(bytes, upto.get(), n, StandardCharsets.UTF_8)); //$NON-NLS-1$
    }

    /*
     * Object implementation
     */

    @Override
    public TableRatingCurve duplicate() {
        // Copies every field, including caches, the lookup hint and the dirty flag, so the copy
        // behaves exactly like the source.
        return new TableRatingCurve(size, stages, discharges, flags, minStage, maxStage, zeroFlowStage, dQdHSlopes,
                lowerEndExtrapolateLogStage, logStages,
                logDischarges, lowerEndExtrapolateLogDQdHSlope, logDQdHSlopes,
                dirty, logScaleStageOffsets, logScaleDischargeOffset, autoLogScaleStageOffset,
                interpolationMethod, lastLowIndex, season, period);
    }

    @Override
    public boolean equals(final @Nullable Object o) {
        return o instanceof TableRatingCurve && fastEquals((TableRatingCurve) o);
    }

    @Override
    public boolean fastEquals(final @Nullable TableRatingCurve other) {
        if (this == other) return true;
        if (other == null) return false;
        // A differing hash code rejects cheaply before the arrays are compared; the hash is
        // recomputed on each call. Caches, zeroFlowStage, season and period are not compared.
        if (this.hashCode() != other.hashCode()) return false;
        if (interpolationMethod != other.interpolationMethod) return false;
        if (Float.compare(other.minStage, minStage) != 0) return false;
        if (Float.compare(other.maxStage, maxStage) != 0) return false;
        if (size != other.size) return false;
        if (!Arrays.equals(discharges, other.discharges)) return false;
        if (!Arrays.equals(stages, other.stages)) return false;
        if (logScaleDischargeOffset != other.logScaleDischargeOffset) return false;
        // Explicit stage offsets are only compared in log mode.
        if (interpolationMethod == RatingCurveInterpolationMethod.LOGARITHMIC && !Arrays.equals(logScaleStageOffsets, other.logScaleStageOffsets))
            return false;
        return Arrays.equals(flags, other.flags);
    }

    @Override
    public int hashCode() {
        int result = size;
        result = 31 * result + Arrays.hashCode(stages);
        result = 31 * result + Arrays.hashCode(discharges);
        // -0.0f == +0.0f in a float comparison, so both zeros hash to 0.
        result = 31 * result + (minStage != +0.0f ? Float.floatToIntBits(minStage) : 0);
        result = 31 * result + (maxStage != +0.0f ? Float.floatToIntBits(maxStage) : 0);
        result = 31 * result + (logScaleStageOffsets != null ? Arrays.hashCode(logScaleStageOffsets) : 0);
        result = 31 * result + (logScaleDischargeOffset != +0.0f ? Float.floatToIntBits(logScaleDischargeOffset) : 0);
        result = 31 * result + interpolationMethod.getIntId();
        result = 31 * result + Arrays.hashCode(flags);
        return result;
    }

    /*
     * Utility
     */

    public static RatingCurveUnmarshaller getUnmarshaller() {
        // The returned function builds a curve with the private stream constructor, which checks
        // the tag and version first.
        return TableRatingCurve::new;
    }

    /**
     * Returns the thread's cached array when it is long enough, so the result can be longer than
     * requested and still hold old contents; otherwise it allocates exactly size bytes and caches
     * that array along with its memory size.
     */
    private static byte[] getByteIntBuffer(final int size) {
        byte[] bytes = BYTE_COMPRESS_BUFFER_CACHE.get();
        if (bytes != null && bytes.length >= size) return bytes;
        bytes = new byte[size];
        BYTE_COMPRESS_BUFFER_CACHE.set(bytes, MemorySizeUtils.sizeOf(bytes));
        return bytes;
    }

    private static byte[] getCompressBuffer(final int size) {
        byte[] bytes = BYTE_INT_BUFFER_CACHE.get();
        if (bytes != null && bytes.length >= size) return bytes;
        bytes = new byte[size];
        BYTE_INT_BUFFER_CACHE.set(bytes, MemorySizeUtils.sizeOf(bytes));
        return bytes;
    }

    /**
     * Null arrays are skipped, so an unset offset array is fine. A positive finite multiplier
     * keeps ascending order; for example, stage 2 with multiplier 100 and increment 0 becomes 200.
     * The identity conversion returns without touching the array.
     */
    private static void convertUnit(final float[] array, final float multiplier, final float increment) {
        if (array == null) return;
        if (multiplier == 0f) throw new IllegalArgumentException("multiplier == 0f");
        if (multiplier < 0f) throw new IllegalArgumentException("multiplier < 0f");
        if (Float.isNaN(multiplier)) throw new IllegalArgumentException("Float.isNaN(multiplier)");
        if (Float.isNaN(increment)) throw new IllegalArgumentException("Float.isNaN(increment)");
        if (Float.isInfinite(multiplier)) throw new IllegalArgumentException("Float.isInfinite(multiplier)");
        if (Float.isInfinite(increment)) throw new IllegalArgumentException("Float.isInfinite(increment)");
        if (increment == 0f && multiplier == 1f) return;
        for (int i = 0; i < array.length; i++)
            array[i] = array[i] * multiplier + increment;
    }

    /*
     * Internal
     */

    private void update() {
        // In log mode the automatic offset must come before the logs, because getStageOffset reads
        // it, and the logs must come before the log slopes.
        if (!dirty) return;
        if (interpolationMethod == RatingCurveInterpolationMethod.LINEAR) {
            calculateLinearSlopes();
        } else {
            calculateAutoLogScaleStageOffset();
            calculateLogs();
            calculateLogSlopes();
        }
        // dirty is cleared before computing zeroFlowStage, because toStage calls update() while
        // dirty and would otherwise recurse. With stages {1, 2}, discharges {5, 15} and minStage
        // 1, toStage(0) gives 1 - 5 / 10 = 0.5, which is clamped to 1, so zeroFlowStage is 1.
        dirty = false;
        zeroFlowStage = discharges[0] == 0f ? stages[0] : toStage(0);
    }

    /**
     * When the first discharge is zero, the bound used is max(minStage, first stage); otherwise it
     * is minStage. The offset is 0 when both the first stage and that bound are positive;
     * otherwise it sits 0.01 below the smaller of the two. First stage -0.5 with minStage -0.5
     * gives -0.51, so -0.5 - (-0.51) = 0.01 > 0.
     */
    private void calculateAutoLogScaleStageOffset() {
        final float min = discharges[0] == 0f ? Math.max(minStage, stages[0]) : minStage;
        autoLogScaleStageOffset = stages[0] > 0f && min > 0f ? 0f : Math.min(min, stages[0]) - 0.01f;
    }

    private void calculateLogs() {
        // Uses the extrapolation offset, which can differ from row 0's offset when explicit
        // offsets are set.
        lowerEndExtrapolateLogStage = Math.log(stages[0] - getLowerEndExtrapolationStageOffset());
        logStages = new double[size];
        logDischarges = new double[size];
        for (int i = 0, n = size; i < n; ++i) {
            // Q >= 0, but H can be negative (Q=epsilon gives negative H within a QH nodeset)
            final float node = stages[i] - getStageOffset(i);
            assert node > 0f;
            logStages[i] = Math.log(node);
            final float d = Math.max(ALMOST_ZERO_DISCHARGE, discharges[i] - logScaleDischargeOffset);
            logDischarges[i] = Math.log(d);
        }
    }

    private void calculateLinearSlopes() {
        // One slope per interval, dQ / dS; stages {1, 2} with discharges {0, 10} give slope 10.
        dQdHSlopes = new double[size - 1];
        for (int i = 0, n = size - 1; i < n; ++i) {
            final double dQ = discharges[i + 1] - discharges[i];
            final double dS = stages[i + 1] - stages[i];
            dQdHSlopes[i] = dQ / dS;
        }
    }

    private void calculateLogSlopes() {
        final float offset = getLowerEndExtrapolationStageOffset();
        // The extrapolation slope reuses the first interval's log discharges but measures both of
        // its stages with the extrapolation offset.
        lowerEndExtrapolateLogDQdHSlope = (logDischarges[1] - logDischarges[0]) / (Math.log(stages[1] - offset) - lowerEndExtrapolateLogStage);
        logDQdHSlopes = new double[size - 1];
        for (int i = 0, n = size - 1; i < n; ++i) {
            final double dQ = logDischarges[i + 1] - logDischarges[i];
            final float oldLogStageOffset = getStageOffset(i);
            final float newLogStageOffset = getStageOffset(i + 1);
            // When the two rows' offsets differ, the upper stage is logged again with the lower
            // row's offset so that the whole interval shares one offset, matching how the
            // conversions use getStageOffset(lower). Stages {-0.2, 0.5} with offsets {-0.21, 0}
            // use log(0.71) for the upper end instead of log(0.5).
            final double sLog = oldLogStageOffset == newLogStageOffset ?
                    logStages[i + 1] : Math.log(stages[i + 1] - oldLogStageOffset);
            final double dS = sLog - logStages[i];
            logDQdHSlopes[i] = dQ / dS;
        }
    }

    /**
     * An explicit first-row offset is used only when it lies below minStage, because extrapolation
     * can reach down to minStage and log(h - offset) needs h above the offset; otherwise the
     * automatic offset is used.
     */
    private float getLowerEndExtrapolationStageOffset() {
        if (logScaleStageOffsets == null) return autoLogScaleStageOffset;
        final float defined = logScaleStageOffsets[0];
        return defined >= minStage ? autoLogScaleStageOffset : defined;
    }

    private float getStageOffset(final int i) {
        return logScaleStageOffsets != null ? logScaleStageOffsets[i] : stages[i] > 0f ? 0f : autoLogScaleStageOffset;
    }

    /**
     * Returns the lower row i of the interval [xs[i], xs[i + 1]) that holds x, limited to
     * 0..length - 2; an exact match can return any matching row, including the last. For xs {0, 1,
     * 2, 3}: 1.5 gives 1, -1 gives 0, and 2.5 or 5 give 2.
     */
    private int getLowerIndex(final float[] xs, final float x) {
        if (lastLowIndex != -1) {
            // At the last row the hint only applies on an exact match, because no interval lies
            // above that row.
            if (lastLowIndex == xs.length - 1) {
                if (xs[lastLowIndex] == x) return lastLowIndex;
            } else {
                if (xs[lastLowIndex] <= x && x < xs[lastLowIndex + 1]) return lastLowIndex;
            }
        }
        final int index = Arrays.binarySearch(xs, x);
        if (index >= 0) {
            lastLowIndex = index;
            return index;
        } else {
            final int insertionPoint = -(index + 1);
            final int result;
            if (insertionPoint == 0) {
                result = 0;
            } else if (insertionPoint >= xs.length - 1) {
                result = xs.length - 2;
            } else {
                result = insertionPoint - 1;
            }
            lastLowIndex = result;
            return result;
        }
    }

    /*
     * To String
     */

    @Override
    public String toString() {
        // Reports the row count and the first and last stage and discharge.
        return "TableRatingCurve" +
                " rows:" + size +
                " stages:" + stages[0] + ".." + stages[size - 1] +
                " discharges:" + discharges[0] + ".." + discharges[size - 1];
    }

    /*
     * Memory Size
     */

    @Override
    public long getMemorySize() {
        // An object already counted in the current measurement adds 0; otherwise the result is the
        // shallow size plus the stage, discharge, offset and cache arrays.
        if (MemorySizeUtils.isAlreadyCounted(this)) return 0;
        return clasz.getShallowMemorySize() + MemorySizeUtils.sizeOf(stages) + MemorySizeUtils.sizeOf(discharges) + MemorySizeUtils.sizeOf(dQdHSlopes) + MemorySizeUtils.sizeOf(logScaleStageOffsets) + MemorySizeUtils.sizeOf(logStages) + MemorySizeUtils.sizeOf(logDischarges) + MemorySizeUtils.sizeOf(logDQdHSlopes);
    }

    @Override
    public long getMarshalledSize() {
        // Sums the byte counts of the uncompressed layout; for a linear curve with 3 rows this
        // gives 5 + 5 + 1 + 4 + 12 + 12 + 4 + 4 + 4 = 51. Every version text has the same length,
        // so VERSION_1 stands in for all of them.
        int size = 0;
        size += 2 + TAG.length;
        size += 2 + VERSION_1.length;
        size += (Byte.SIZE / 8);
        size += (Integer.SIZE / 8);
        size += (Float.SIZE / 8) * this.size;
        size += (Float.SIZE / 8) * this.size;
        size += (Float.SIZE / 8);
        size += (Float.SIZE / 8);
        size += (Integer.SIZE / 8);
        if (interpolationMethod == RatingCurveInterpolationMethod.LOGARITHMIC) {
            size += Byte.SIZE / 8;
            if (logScaleStageOffsets != null)
                size += (Float.SIZE / 8) * this.size;
        }
        if (season != null && period != null)
            size += 1 + RatingCurveUtils.getPeriodAndSeasonMarshalledSize(season); // flags byte, period and season
        return size;
    }
}
