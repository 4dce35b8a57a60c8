/*
 * Implements a rating curve as an ordered array of PowerEquation segments. Stage maps to discharge
 * through the first segment whose stage range holds the value, and discharge maps to stage through
 * the first segment whose upper discharge bound is not below it. The public and stream
 * constructors call update() to derive the overall stage bounds and the reliability flag. A
 * sampled table of stages, discharges and flags is built lazily on the first size() or
 * unit-conversion call; readStages, readDischarges and readFlags read that table, so one of those
 * calls has to come first. The class also writes and reads a tagged binary format in three
 * versions.
 */
package nl.ixvodex.util.ratingcurve;

import java.io.DataInput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;

import javax.annotation.Nullable;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.FastEquals;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Season;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.FastBufferedOutputStream;
import nl.ixvodex.util.output.ByteOutput;
import nl.ixvodex.util.output.IntegerOutput;
import nl.ixvodex.util.output.Output;

public final class PowerEquationRatingCurve implements RatingCurve, FastEquals<PowerEquationRatingCurve> {
    public static final Clasz<PowerEquationRatingCurve> clasz = Clasz.get(PowerEquationRatingCurve.class);

    /**
     * Byte forms of the tag and version strings, compared against raw stream bytes when reading;
     * marshall writes the same text with writeUTF.
     */
    private static final byte[] TAG = "TRC".getBytes(StandardCharsets.UTF_8);
    private static final byte[] VERSION_1 = "1.0".getBytes(StandardCharsets.UTF_8);
    private static final byte[] VERSION_2 = "2.0".getBytes(StandardCharsets.UTF_8);
    private static final byte[] VERSION_3 = "3.0".getBytes(StandardCharsets.UTF_8);

    /**
     * Segments in lookup order; both conversions scan them front to back.
     */
    private final PowerEquation[] equations;
    private float minStage, maxStage;
    private boolean completelyOriginalReliable;

    /**
     * -1 means the sample table has not been built yet; stages, discharges and flags stay null
     * until it is.
     */
    private int size = -1;
    private float[] stages = null;
    private float[] discharges = null;
    private byte[] flags = null;
    private Season season = null;
    private Period period = null;
    /**
     * Cached result of getMemorySize, -1 while unknown; it is reset whenever the table is rebuilt.
     */
    private int memorySize = -1; // 4 bytes

    /**
     * Called only by duplicate. It takes each field as given, shares the equations array, and
     * passes the table arrays through copyOfArray only when a table exists (size != -1).
     */
    private PowerEquationRatingCurve(
            final PowerEquation[] others,
            final float minStage,
            final float maxStage,
            final boolean completelyOriginalReliable,
            final int size,
            final float[] stages,
            final float[] discharges,
            final byte[] flags,
            final Period period, final Season season) {
        this.equations = others;
        this.minStage = minStage;
        this.maxStage = maxStage;
        this.completelyOriginalReliable = completelyOriginalReliable;
        this.size = size;

        if (size != -1) {
            this.stages = Clasz.floats.copyOfArray(stages);
            this.discharges = Clasz.floats.copyOfArray(discharges);
            this.flags = Clasz.bytes.copyOfArray(flags);
        }
        this.season = season;
        this.period = period;
    }

    /**
     * Passes the array through ObjectUtils.unsafe, whereas the three-argument form uses
     * copyOfArray; season and period stay null here.
     */
    public PowerEquationRatingCurve(final PowerEquation[] equations) {
        Arguments.require.notNull(equations);
        this.equations = ObjectUtils.unsafe(equations);
        update();
    }

    public PowerEquationRatingCurve(final PowerEquation[] equations, final Season season, final Period period) {
        Arguments.require.notNull(equations);
        this.equations = PowerEquation.clasz.copyOfArray(equations);
        this.season = season;
        this.period = period;
        update();
    }

    public RatingCurveEquations getRatingCurveEquations() {
        return new RatingCurveEquations(equations);
    }

    @Override
    public RatingCurveType getType() {
        return RatingCurveType.STAGE_TO_DISCHARGE_POWER_EQUATION;
    }

    @Override
    public float getMinStage() {
        return minStage;
    }

    @Override
    public float getMaxStage() {
        return maxStage;
    }

    @Override
    public Season getSeason() {
        return season;
    }

    @Override
    public RatingCurveInterpolationMethod getInterpolationMethod() {
        // Power equations have no interpolation method, so this method always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public float toStage(final float discharge) {
        return toStage(discharge, null);
    }

    @Override
    public float toDischarge(final float stage) {
        return toDischarge(stage, null);
    }

    /**
     * Picks the first equation in array order whose max discharge is at or above the value; no
     * lower bound is checked. Example: segments with max discharges 10 and 50 send 30 to the
     * second segment.
     */
    @Override
    public float toStage(float discharge, final ByteOutput dryExtrapolationFlag) {
        // A NaN input returns before the flag is set, so the caller's ByteOutput keeps its old
        // value.
        if (Float.isNaN(discharge)) return Float.NaN;
        Optional<PowerEquation> equationOpt = Arrays.stream(equations).filter(e -> discharge <= e.getMaxDischarge()).findFirst();
        if (equationOpt.isPresent()) {
            PowerEquation equationOperator = equationOpt.get();
            if (dryExtrapolationFlag != null) dryExtrapolationFlag.set(equationOperator.getFlag());
            return (float) equationOperator.toStage(discharge);
        } else {
            // No segment reaches this discharge, so the last equation extrapolates, and the flag
            // is still set to that equation's flag.
            PowerEquation equationOperator = equations[equations.length - 1];
            float stage = (float) equationOperator.toStage(discharge);
            if (dryExtrapolationFlag != null) dryExtrapolationFlag.set(equationOperator.getFlag());
            return stage;
        }
    }

    @Override
    public float toDischarge(final float stage, final ByteOutput dryExtrapolationFlag) {
        if (Float.isNaN(stage)) return Float.NaN;
        // Ranges are inclusive, so a stage exactly on a shared boundary goes to the earlier
        // segment; outside every range the result is NaN and the flag is left unset.
        for (PowerEquation equation : equations) {
            if (equation.isValidForStage(stage)) {
                if (dryExtrapolationFlag != null) dryExtrapolationFlag.set(equation.getFlag());
                return (float) equation.toDischarge(stage);
            }
        }
        return Float.NaN;
    }

    @Override
    public void applyStageUnitConversion(final float multiplier, final float offset) {
        // Only the curve-wide bounds and the table are converted here; the PowerEquation objects
        // keep their own stage ranges and coefficients.
        this.minStage = this.minStage * multiplier + offset;
        this.maxStage = this.maxStage * multiplier + offset;

        // The table is built first, in the old units, so that it exists to be converted.
        if (size == -1) generateTableRatingCurve();
        RatingCurveUtils.convertUnit(stages, multiplier, offset);
    }

    @Override
    public void applyDischargeUnitConversion(final float multiplier, final float offset) {
        if (size == -1) generateTableRatingCurve();
        RatingCurveUtils.convertUnit(discharges, multiplier, offset);
    }

    @Override
    public int size() {
        // The first call builds the table with ten samples per equation.
        if (size == -1) generateTableRatingCurve();
        return size;
    }

    @Override
    public void readStages(final float[] dest) {
        // dest must be exactly the table's length, and the table exists only after
        // generateTableRatingCurve has run.
        Arguments.require.notNull(dest).equals(dest.length, stages.length);
        FloatArrayUtils.copy(stages, dest);
    }

    @Override
    public void readDischarges(final float[] dest) {
        Arguments.require.notNull(dest).equals(dest.length, discharges.length);
        FloatArrayUtils.copy(discharges, dest);
    }

    @Override
    public void readLogScaleStageOffsets(final float[] logScaleOffsets) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isCompletelyOriginalReliable() {
        return completelyOriginalReliable;
    }

    @Override
    public void readFlags(final byte[] dest) {
        Arguments.require.notNull(dest).equals(dest.length, flags.length);
        ByteArrayUtils.copy(flags, dest);
    }

    @Override
    public void marshall(final FastBufferedOutputStream stream) throws IOException {
        // The version follows from the content: 3.0 when any q0 is positive, otherwise 2.0 with
        // season data, otherwise 1.0. Season data counts only when both season and period are set.
        boolean withQ0 = isEquationWithQ0();
        boolean withSeason = season != null && period != null;
        stream.writeUTF("TRC");
        if (withQ0) {
            stream.writeUTF("3.0");
        } else {
            if (withSeason) stream.writeUTF("2.0");
            else stream.writeUTF("1.0");
        }

        // Only version 3 carries an explicit season flag byte; version 2 always implies season
        // data and version 1 never has it.
        if (withQ0) stream.writeByte(withSeason ? 1 : 0);
        if (withSeason) {
            RatingCurveUtils.writePeriod(period, stream);
            RatingCurveUtils.writeSeason(season, stream);
        }

        // Each equation is written as a flag byte, two floats and three doubles, plus q0 in
        // version 3; this order must match the stream constructor and getMarshalledSize.
        stream.writeInt(equations.length);
        for (PowerEquation e : equations) {
            stream.writeByte(e.getFlag());
            stream.writeFloat(e.getMinStage());
            stream.writeFloat(e.getMaxStage());
            stream.writeDouble(e.getCr());
            stream.writeDouble(e.getAlpha());
            stream.writeDouble(e.getBeta());
            if (withQ0) stream.writeDouble(e.getQ0());
        }
    }

    /**
     * The reverse of marshall, reached through getUnmarshaller; checkTag consumes the tag before
     * the version is parsed.
     */
    private PowerEquationRatingCurve(final FastBufferedInputStream stream) throws IOException {
        // tag and version number
        RatingCurveUtils.checkTag(TAG, stream);
        int parseResult = parseVersion(stream);
        assert parseResult == 1 || parseResult == 2 || parseResult == 3;
        if (readSeasonAndPeriod(stream, parseResult)) {
            this.period = RatingCurveUtils.readPeriod(stream);
            this.season = RatingCurveUtils.readSeason(stream);
        }

        int count = stream.readInt();
        // A zero or negative count is rejected, so a curve read from a stream always has a last
        // equation for toStage to fall back on.
        if (count <= 0) throw new IOException("Illegal format; number of equations <= 0");
        this.equations = new PowerEquation[count];
        for (int i = 0; i < count; i++) {
            // Java evaluates arguments left to right, matching the write order; q0 is read only
            // for version 3 and is 0 otherwise.
            equations[i] = new PowerEquation(
                    stream.readByte(),
                    stream.readFloat(), stream.readFloat(),
                    stream.readDouble(), stream.readDouble(), stream.readDouble(),
                    parseResult == 3 ? stream.readDouble() : 0
            );
        }
        update();
    }

    /**
     * Version 1 has no season data, version 2 always has it, and version 3 reads the flag byte
     * that marshall wrote.
     */
    private static boolean readSeasonAndPeriod(final DataInput stream, final int parseResult) throws IOException {
        if (parseResult == 1) return false;
        if (parseResult == 2) return true;
        return stream.readByte() == 1;
    }

    @Override
    public Period getPeriod() {
        return period;
    }

    /**
     * Recomputes the bounds from scratch: the first equation replaces the Long.MAX_VALUE
     * sentinels, which are widened to float. The curve counts as completely original-reliable only
     * when no equation has a positive flag.
     */
    private void update() {
        minStage = +Long.MAX_VALUE;
        maxStage = -Long.MAX_VALUE;
        completelyOriginalReliable = true;

        for (PowerEquation equation : equations) {
            if (equation.getMinStage() < minStage) minStage = equation.getMinStage();
            if (equation.getMaxStage() > maxStage) maxStage = equation.getMaxStage();
            if (equation.getFlag() > 0) completelyOriginalReliable = false;
        }
    }

    private boolean isEquationWithQ0() {
        // Only a positive q0 counts; the result chooses the layout in both marshall and
        // getMarshalledSize.
        return Arrays.stream(equations).filter(e -> e.getQ0() > 0).findFirst().isPresent();
    }

    @Override
    public PowerEquationRatingCurve duplicate() {
        // The duplicate shares the equations array, and period and season are passed in the
        // private constructor's parameter order.
        return new PowerEquationRatingCurve(equations, minStage, maxStage, completelyOriginalReliable,
                size, stages, discharges, flags, period, season);
    }

    // @formatter:off
    @Override public boolean equals(@Nullable Object obj) {
        return obj instanceof PowerEquationRatingCurve && fastEquals((PowerEquationRatingCurve) obj);
    }

    /**
     * Differing hashes reject early; after that the stage bounds are compared and the equations
     * are compared element by element with PowerEquation.equals. Season, period and the sample
     * table are not compared.
     */
    @Override public boolean fastEquals(@Nullable PowerEquationRatingCurve o) {
        if (this == o) return true;
        if (o == null) return false;
        if (hashCode() != o.hashCode()) return false;

        if (Float.compare(o.minStage, minStage) != 0) return false;
        if (Float.compare(o.maxStage, maxStage) != 0) return false;
        return Arrays.equals(equations, o.equations);
    }

    @Override public int hashCode() {
        // Hashes the same fields that fastEquals compares, so equal curves get equal hashes; the
        // +0.0f check maps both zeros to 0.
        int result = Arrays.hashCode(equations);
        result = 31 * result + (minStage != +0.0f ? Float.floatToIntBits(minStage) : 0);
        result = 31 * result + (maxStage != +0.0f ? Float.floatToIntBits(maxStage) : 0);
        return result;
    }
    // @formatter:on

    public static RatingCurveUnmarshaller getUnmarshaller() {
        // A constructor reference to the private stream constructor, which RatingCurveType stores
        // for reading.
        return PowerEquationRatingCurve::new;
    }

    @Override
    public String toString() {
        return "StageToDischargePowerEquationRatingCurve";
    }

    @Override
    public long getMemorySize() {
        // An object already counted in the current measurement contributes 0, which avoids
        // counting it twice.
        if (MemorySizeUtils.isAlreadyCounted(this)) return 0;

        long cMemory = memorySize;
        if (cMemory != -1) return cMemory;

        long sum = clasz.getShallowMemorySize();
        sum += MemorySizeUtils.sizeOf(equations);

        sum += MemorySizeUtils.sizeOf(stages);
        sum += MemorySizeUtils.sizeOf(discharges);
        sum += MemorySizeUtils.sizeOf(flags);

        memorySize = (int) sum;
        return sum;
    }

    @Override
    public long getMarshalledSize() {
        boolean withQ0 = isEquationWithQ0();
        boolean withSeason = season != null && period != null;
        long sum = 0;
        // writeUTF puts a 2-byte length before each string; all version strings are three bytes
        // long, so VERSION_1's length fits every version.
        sum += 2 + TAG.length;
        sum += 2 + VERSION_1.length;
        if (withQ0) sum += 1; // season byte
        if (withSeason) sum += RatingCurveUtils.getPeriodAndSeasonMarshalledSize(season);
        sum += 4; // equations.length

        // Example: 3 equations with q0 and no season give 5 + 5 + 1 + 4 + 3 * 41 = 138 bytes.
        sum += 1 * equations.length; // e.getFlag()
        sum += 4 * equations.length; // e.getMinStage()
        sum += 4 * equations.length; // e.getMaxStage()
        sum += 8 * equations.length; // e.getCr()
        sum += 8 * equations.length; // e.getAlpha()
        sum += 8 * equations.length; // e.getBeta()
        if (withQ0) sum += 8 * equations.length; // e.getQ0()

        return sum;
    }

    private void generateTableRatingCurve() {
        // Samples each equation at ten evenly spaced stages starting from its min stage. Each
        // equation's tenth sample is pulled in to maxStage - increment/3, except the final sample
        // of the whole table, which is exactly maxStage. Example: a range of 0..10 gives 0, 1,
        // ..., 8 and then 9.667, or 10 for the last equation.
        int stagesPerEquation = 10;
        size = equations.length * stagesPerEquation;
        stages = new float[size];
        discharges = new float[size];
        flags = new byte[size];
        // The arrays have just been replaced, so any cached memory size is stale.
        memorySize = -1;

        // Holds the previous discharge so that a NaN result repeats the last value; a NaN on the
        // very first sample becomes 0.
        float sdLatest = 0;
        int stagesIndex = 0;
        for (PowerEquation equation : equations) {
            float increment = (equation.getMaxStage() - equation.getMinStage()) / stagesPerEquation;
            float stage = equation.getMinStage();
            for (int i = 0; i < stagesPerEquation; i++) {
                flags[stagesIndex] = equation.getFlag();
                if (stagesIndex < size - 1) {
                    stages[stagesIndex] = i == stagesPerEquation - 1 ? equation.getMaxStage() - (increment / 3) : stage;
                } else {
                    stages[stagesIndex] = equation.getMaxStage();
                }

                float discharge = (float) equation.toDischarge(stages[stagesIndex]);
                discharges[stagesIndex] = Float.isNaN(discharge) ? sdLatest : discharge;
                sdLatest = discharges[stagesIndex];

                // stage keeps growing by the step even when a sample was overridden, but the
                // override happens only on each equation's last step.
                stage += increment;
                stagesIndex++;
            }
        }
    }

    private static int parseVersion(final FastBufferedInputStream in) throws IOException {
        // Reads the 2-byte length written by writeUTF and then takes the bytes straight from the
        // buffer; offset receives where they start in the returned array.
        int versionSize = in.readUnsignedShort();
        final IntegerOutput offset = Output.of(0);
        final byte[] versionNumber = in.getDirectBytes(versionSize, offset);
        if (ByteArrayUtils.equals(versionNumber, offset.get(), versionSize, VERSION_1, 0, VERSION_1.length)) {
            return 1;
        } else if (ByteArrayUtils.equals(versionNumber, offset.get(), versionSize, VERSION_2, 0, VERSION_2.length)) {
            return 2;
        } else if (ByteArrayUtils.equals(versionNumber, offset.get(), versionSize, VERSION_3, 0, VERSION_3.length)) {
            return 3;
        } else {
            // Any other version text ends the read, and the text is quoted in the exception
            // message.
            throw new IOException("Illegal format; Unknown version format;" + new String(versionNumber, offset.get(), versionSize, StandardCharsets.UTF_8));
        }
    }
}
