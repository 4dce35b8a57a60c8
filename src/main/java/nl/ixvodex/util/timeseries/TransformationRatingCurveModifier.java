package nl.ixvodex.util.timeseries;

import java.io.IOException;
import java.text.NumberFormat;

import nl.ixvodex.util.Period;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.FastBufferedOutputStream;
import nl.ixvodex.util.ratingcurve.RatingCurve;

/**
 * The TransformationModifier operation represents an additive linear relation between a discharge rating curve and a stage value time series.
 * The transformation consists of a (constant) multiplier and addendum (called incrementer in the model framework).
 * Note that the multiplier does not apply
 * to the argument (the stage variable), but to the function value (the discharge).
 * Only the discharge is transformed, the stage is unaltered.
 */
public final class TransformationRatingCurveModifier implements RatingCurveModifier {
    /**
     * Identity transformation over any time: multiplier 1 and incrementer 0 leave every discharge
     * as it is.
     */
    public static final TransformationRatingCurveModifier DEFAULT = new TransformationRatingCurveModifier(Period.ANY_TIME, 1.0f, 0.0f, 0.0f, 0.0f);

    /**
     * The type, time step and geometry arguments are ignored; every field comes from the stream.
     */
    public static TimeSeriesModifier.Unmarshaller getUnmarshaller()
    {
        return (type, timeStep, stream, requiredGeometry) -> new TransformationRatingCurveModifier(stream);
    }

    private final Period period;
    private final float multiplier;
    private final float incrementer;

    private final float stage;
    private final float discharge;

    /**
     * Rejects a null period and NaN for every float; infinite values pass these checks.
     */
    public TransformationRatingCurveModifier(final Period period, final float multiplier, final float incrementer, final float stage, final float discharge)
    {
        if (period == null) throw new IllegalArgumentException("period == null");
        if (Float.isNaN(multiplier)) throw new IllegalArgumentException("Float.isNaN(multiplier)");
        if (Float.isNaN(incrementer)) throw new IllegalArgumentException("Float.isNaN(incrementer)");
        if (Float.isNaN(stage)) throw new IllegalArgumentException("Float.isNaN(stage)");
        if (Float.isNaN(discharge)) throw new IllegalArgumentException("Float.isNaN(discharge)");

        this.period = period;
        this.multiplier = multiplier;
        this.incrementer = incrementer;

        this.stage = stage;
        this.discharge = discharge;
    }

    /**
     * Reads the layout written by marshall: tag "TSTM", version "1.0", period start and end as
     * longs, then multiplier, incrementer, stage and discharge as floats, in that order.
     */
    public TransformationRatingCurveModifier(final FastBufferedInputStream stream) throws IOException
    {
        final String tag = stream.readUTF();
        if (!tag.equals("TSTM"))
        {
            throw new IOException("Illegal format; TSTM tag missing;" + tag);
        }

        final String version = stream.readUTF();
        if (!version.equals("1.0"))
        {
            throw new IOException("Illegal format; Unknown version format;" + version);
        }

        this.period = Period.create(stream.readLong(), stream.readLong());
        multiplier = stream.readFloat();
        incrementer = stream.readFloat();
        stage = stream.readFloat();
        discharge = stream.readFloat();
    }

    public float getStage()
    {
        return stage;
    }

    public float getDischarge()
    {
        return discharge;
    }

    public float getMultiplier()
    {
        return multiplier;
    }

    public float getIncrementer()
    {
        return incrementer;
    }

    @Override
    public Period getPeriod()
    {
        return period;
    }
    
    /**
     * Copies the curve in force at or before time onto time itself, so the untransformed curve
     * applies again from there. Nothing is written when no curve precedes time.
     */
    private static void injectOriginalRatingCurve(long time, TimeSeriesArray<?> array) {
        final int indexTimeBeforeOrAt = array.lastIndexBeforeOrAtTime(time);
        if (indexTimeBeforeOrAt != -1 && array.getValueSource(indexTimeBeforeOrAt) != ValueSource.Bytes.MODIFIER) {
            array.putValue(time, array.getRatingCurve(indexTimeBeforeOrAt));
        }
    }

    /**
     * Writes a transformed copy of the curve in force at or before time at time itself. The copy
     * is converted, not the curve stored at the earlier index. Entries already written by a
     * modifier are skipped, so a second run does not transform a curve twice.
     */
    private void injectModifiedRatingCurve(long time, TimeSeriesArray<?> array) {
            int indexTimeBeforeOrAt = array.lastIndexBeforeOrAtTime(time);
            if (indexTimeBeforeOrAt != -1 && array.getValueSource(indexTimeBeforeOrAt) != ValueSource.Bytes.MODIFIER) {
                final RatingCurve ratingCurve = array.getRatingCurve(indexTimeBeforeOrAt).duplicate();
                ratingCurve.applyDischargeUnitConversion(multiplier, incrementer);
                array.putValue(time, ratingCurve, Flag.Bytes.COMPLETED_RELIABLE, ValueSource.Bytes.MODIFIER, FlagSource.Bytes.MODIFIER, OutOfDetectionRangeFlag.Bytes.INSIDE_DETECTION_RANGE, State.Bytes.NORMAL);
            }
    }

    @Override
    public boolean isValidTimeAlwaysIgnored() {
        return true;
    }

    /**
     * Applies the modifier to the specified <code>array</code> within the specified <code>applicablePeriod</code> and <code>referenceTime</code>.
     * <br>Depending on the actual implementation of the <code>TimeSeriesModifier</code>, the effective period may be larger then the specified
     * <code>applicablePeriod</code>. Meaning that for the upper part of the <code>applicablePeriod</code> values are transformed according to
     * this <code>applicablePeriod</code> of this <code>TimeSeriesModifier</code>.
     *
     * @param array the <code>TimeSeriesArray</code> to operate on
     * @param applicablePeriod the applicable time period
     * @param referenceTime the reference time
     * @return <tt>true</tt> if modifier has been applied
     */
    @Override
    public boolean applyTo(final TimeSeriesArray<?> array, final Period applicablePeriod, final long referenceTime)
    {
        // Only rating curve arrays are accepted; coverage and scalar arrays throw.
        if(array.type == TimeSeriesArray.Type.COVERAGE)
            throw new IllegalStateException("array.type == TimeSeriesArray.Type.COVERAGE");
        if(array.type == TimeSeriesArray.Type.SCALAR)
            throw new IllegalStateException("array.type == TimeSeriesArray.Type.SCALAR");

        // add transition from original rating curves to transformed rating curves at beginning and end of the period of the modifier
        if (applicablePeriod.getEndTime() >= this.period.getEndTime())
            injectOriginalRatingCurve(this.period.getEndTime(), array);

        injectModifiedRatingCurve(this.period.getStartTime(), array);

        // When a curve precedes the period start, firstIndexTransform is the entry just written at
        // the start. That entry is marked as modifier output, so visiting it again leaves it as it is.
        final int firstIndexTransform = array.firstIndexAfterOrAtTime(this.period.getStartTime());
        final int lastIndexTransform = array.lastIndexBeforeOrAtTime(this.period.getEndTime());

        for(int i = Math.max(firstIndexTransform, 0); i <= lastIndexTransform; i++)
        {
            long time = array.getTime(i);
            // An entry exactly at the period end is left as it is, so the original curve resumes
            // there.
            if(this.period.getEndTime() > time) {
                injectModifiedRatingCurve(time, array);
            }

        }

        // Always reports true, also when no curve was found to transform.
        return true;
    }

    /**
     * The field order must stay in step with the stream constructor.
     */
    @Override
    public void marshall(final FastBufferedOutputStream stream) throws IOException
    {
        stream.writeUTF("TSTM");
        stream.writeUTF("1.0");

        stream.writeLong(period.getStartTime());
        stream.writeLong(period.getEndTime());
        stream.writeFloat(multiplier);
        stream.writeFloat(incrementer);
        stream.writeFloat(stage);
        stream.writeFloat(discharge);
    }

    @Override
    public TimeSeriesModifierType getType()
    {
        return TimeSeriesModifierType.RATINGCURVE;
    }

    /**
     * Only the incrementer is scaled and the offset is not used; the multiplier has no unit.
     * Example: incrementer 2 with factor 1000 becomes 2000.
     */
    @Override
    public TimeSeriesModifier applyUnitConversion(final float conversionRatioFactor, final float conversionOffset)
    {
        return new TransformationRatingCurveModifier(period, multiplier, incrementer * conversionRatioFactor, stage, discharge);
    }

    @Override
    public boolean equals(final Object o)
    {
        // Stage and discharge take no part in equality, and hashCode leaves them out as well.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final TransformationRatingCurveModifier transformation = (TransformationRatingCurveModifier)o;

        if (transformation.incrementer != incrementer) return false;
        if (transformation.multiplier != multiplier) return false;
        if (!period.fastEquals(transformation.period)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = period.hashCode();
        // 0.0f and -0.0f compare equal here but have different bits, so zero hashes as 0 to stay
        // consistent with equals.
        result = 31 * result + (multiplier != 0.0f ? Float.floatToIntBits(multiplier) : 0);
        result = 31 * result + (incrementer != 0.0f ? Float.floatToIntBits(incrementer) : 0);
        return result;
    }

    @Override
    public String toString()
    {
        final NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMaximumFractionDigits(3);

        // Only values that differ from identity are listed. An identity transformation gives just
        // "Transformation: ".
        final StringBuilder stringBuilder = new StringBuilder("Transformation: ");

        String sep = "";
        if (multiplier != 1.0f)
        {
            stringBuilder.append(sep);
            stringBuilder.append("multiplier ");
            stringBuilder.append(numberFormat.format(multiplier));
            sep = ", ";
        }
        if (incrementer != 0.0f)
        {
            stringBuilder.append(sep);
            stringBuilder.append("increment ");
            stringBuilder.append(numberFormat.format(incrementer));
        }

        return stringBuilder.toString();
    }

    /**
     * Only the stage gets factor and offset. Example: stage 2 with factor 0.5 and offset 1 becomes
     * 2.
     */
    @Override
    public RatingCurveModifier applyStageUnitConversion(float conversionRatioFactor, float conversionOffset) {
        return new TransformationRatingCurveModifier(period, multiplier, incrementer, stage * conversionRatioFactor + conversionOffset, discharge);
    }

    /**
     * The discharge and the incrementer both get factor and offset. Example: factor 2 and offset 1
     * turn incrementer 3 into 7.
     */
    @Override
    public RatingCurveModifier applyDischargeUnitConversion(float conversionRatioFactor, float conversionOffset) {
        return new TransformationRatingCurveModifier(period, multiplier, incrementer * conversionRatioFactor + conversionOffset, stage, discharge * conversionRatioFactor + conversionOffset);
    }
}
