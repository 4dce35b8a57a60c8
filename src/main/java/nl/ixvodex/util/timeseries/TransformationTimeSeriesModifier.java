/*
 * Rewrites each non-missing value of a scalar or coverage time series within a period as value *
 * multiplier / divider + incrementer, and marks each changed entry as modifier output. The public
 * constructor checks the fields and the stream constructor reads them back in the order marshall
 * writes them, after a "TSTM" tag and a "1.0" version string. applyTo works in place on the
 * array's backing storage after unsharing it. applyUnitConversion returns a new instance and
 * leaves this one unchanged.
 */
package nl.ixvodex.util.timeseries;

import java.io.IOException;
import java.text.NumberFormat;

import nl.ixvodex.util.Period;
import nl.ixvodex.util.TwoArgFloatMathFunctions;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.FastBufferedOutputStream;

public final class TransformationTimeSeriesModifier implements TimeSeriesModifier
{
    /**
     * The returned unmarshaller ignores type, time step and geometry and reads only what marshall
     * wrote.
     */
    public static Unmarshaller getUnmarshaller()
    {
        return (type, timeStep, stream, requiredGeometry) -> new TransformationTimeSeriesModifier(stream);
    }

    private final Period period;
    /**
     * The public constructor accepts only zero here, and the stream constructor reads the value
     * without that check.
     */
    private final long delayMillis;
    private final float multiplier;
    /**
     * The public constructor keeps this nonzero and not NaN, so for instances built that way the
     * division in applyTo never divides by zero.
     */
    private final float divider;
    private final float incrementer;

    public TransformationTimeSeriesModifier(final Period period, final long delayMillis, final float multiplier, final float divider, final float incrementer)
    {
        if (period == null) throw new IllegalArgumentException("period == null");
        if (divider == 0) throw new IllegalArgumentException("divider == 0");
        if (Float.isNaN(divider)) throw new IllegalArgumentException("Float.isNaN(divider)");
        if (Float.isNaN(multiplier)) throw new IllegalArgumentException("Float.isNaN(multiplier)");
        if (Float.isNaN(incrementer)) throw new IllegalArgumentException("Float.isNaN(incrementer)");
        // Any nonzero delay fails here, so every instance built through this constructor carries a
        // delay of zero.
        if(delayMillis != 0) throw new UnsupportedOperationException("delayMillis not implemented");

        this.period = period;
        this.delayMillis = delayMillis;
        this.multiplier = multiplier;
        this.divider = divider;
        this.incrementer = incrementer;
    }

    public TransformationTimeSeriesModifier(final FastBufferedInputStream stream) throws IOException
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

        // The read order must match marshall (start, end, delay, multiplier, divider,
        // incrementer); a mismatch would swap values without failing.
        this.period = Period.create(stream.readLong(), stream.readLong());
        delayMillis = stream.readLong();
        multiplier = stream.readFloat();
        divider = stream.readFloat();
        incrementer = stream.readFloat();
    }

    public long getDelayMillis()
    {
        return delayMillis;
    }

    public float getMultiplier()
    {
        return multiplier;
    }

    public float getDivider()
    {
        return divider;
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
        if(array.type == TimeSeriesArray.Type.RATING_CURVE)
            throw new IllegalStateException("array.type == TimeSeriesArray.Type.RATING_CURVE");

        // The start comes from the modifier period alone, while the end is the earlier of the two
        // end times; for example, a modifier ending at 100 with an applicable period ending at 80
        // stops at the last entry at or before 80.
        final int firstIndex = array.firstIndexAfterOrAtTime(period.getStartTime());
        final int lastIndex = array.lastIndexBeforeOrAtTime(Math.min(applicablePeriod.getEndTime(), period.getEndTime()));
        // A range with no entries returns false before anything is touched; -1 from either lookup
        // means no entry qualified.
        if(lastIndex < firstIndex) return false;
        if(firstIndex == -1 || lastIndex == -1) return false;

        // The backing arrays are read only after unsharing, so the references taken below are the
        // ones in place after that call.
        if (array.shared)
        {
            array.unshare();
        }

        final float[] floatValues = array.floatValues;
        final byte[] flags = array.flags;
        final Coverage[] scalarValues = array.coverageValues;
        // The value-source array is created on first use at full capacity, so every index up to
        // lastIndex can be marked.
        if(array.valueSources == null) array.valueSources = new byte[array.capacity];
        final byte[] valueSources = array.valueSources;
        if(array.scalar)
        {
            for(int i = firstIndex; i <= lastIndex; i++)
                if(!Float.isNaN(floatValues[i]))
                {
                    // For example, 10 with multiplier 2, divider 4 and incrementer 1 gives
                    // 10*2/4+1 = 6. NaN entries are skipped and keep their flag and value source.
                    floatValues[i] = floatValues[i] * multiplier / divider + incrementer;
                    flags[i] = TimeSeriesArray.getFlagAfterValueChangePreserveQuality(flags[i], false);
                    valueSources[i] = ValueSource.Bytes.MODIFIER;
                }
        }
        else
        {
            for(int i = firstIndex; i <= lastIndex; i++)
            {
                final Coverage scalar = scalarValues[i];
                if(scalar == null) continue;
                // A coverage whose maximum is NaN is left as it is, as missing scalar values are.
                if(Float.isNaN(scalar.getMaxValue())) continue;
                // Compression stays off through the three in-place steps, which run in the same
                // order as the scalar formula. The coverage is then compressed once at the array's
                // default value resolution before compression is switched back on.
                scalar.setInstantCompressionEnabled(false);
                scalar.put(TwoArgFloatMathFunctions.MULTIPLY, scalar, multiplier);
                scalar.put(TwoArgFloatMathFunctions.DIVIDE, scalar, divider);
                scalar.put(TwoArgFloatMathFunctions.ADD, scalar, incrementer);
                scalar.compress(array.defaultValueResolution);
                scalar.setInstantCompressionEnabled(true);
                flags[i] = TimeSeriesArray.getFlagAfterValueChangePreserveQuality(flags[i], false);
                valueSources[i] = ValueSource.Bytes.MODIFIER;
            }
        }
        // True for any non-empty range, even when every value in it was missing and nothing
        // changed.
        return true;
    }

    @Override
    public void marshall(final FastBufferedOutputStream stream) throws IOException
    {
        stream.writeUTF("TSTM");
        stream.writeUTF("1.0");

        // The write order must mirror the stream constructor.
        stream.writeLong(period.getStartTime());
        stream.writeLong(period.getEndTime());
        stream.writeLong(delayMillis);
        stream.writeFloat(multiplier);
        stream.writeFloat(divider);
        stream.writeFloat(incrementer);
    }

    @Override
    public TimeSeriesModifierType getType()
    {
        return TimeSeriesModifierType.TRANSFORMATION;
    }

    @Override
    public TimeSeriesModifier applyUnitConversion(final float conversionRatioFactor, final float conversionOffset)
    {
        // Only the incrementer is scaled by the ratio factor; period, delay, multiplier and
        // divider carry over unchanged.
        return new TransformationTimeSeriesModifier(period, delayMillis, multiplier, divider, incrementer * conversionRatioFactor);
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final TransformationTimeSeriesModifier transformation = (TransformationTimeSeriesModifier)o;

        // The floats are compared with != so that 0.0f and -0.0f count as equal, which matches
        // hashCode mapping both zeros to 0.
        if (delayMillis != transformation.delayMillis) return false;
        if (transformation.divider != divider) return false;
        if (transformation.incrementer != incrementer) return false;
        if (transformation.multiplier != multiplier) return false;
        if (!period.fastEquals(transformation.period)) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = period.hashCode();
        // Folds the long into an int by XORing its high and low halves.
        result = 31 * result + (int)(delayMillis ^ (delayMillis >>> 32));
        result = 31 * result + (multiplier != 0.0f ? Float.floatToIntBits(multiplier) : 0);
        result = 31 * result + (divider != 0.0f ? Float.floatToIntBits(divider) : 0);
        result = 31 * result + (incrementer != 0.0f ? Float.floatToIntBits(incrementer) : 0);
        return result;
    }

    @Override
    public String toString()
    {
        final NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMaximumFractionDigits(3);

        final StringBuilder stringBuilder = new StringBuilder("Transformation: ");

        String sep = "";
        // A part is shown only when it differs from its neutral value (delay 0, multiplier 1,
        // divider 1, increment 0). sep starts empty so the first part shown has no leading comma.
        // In an English locale, multiplier 2 with increment 0.5 gives "Transformation: multiplier
        // 2, increment 0.5".
        if (delayMillis > 0)
        {
            stringBuilder.append("delay ");
            stringBuilder.append(SimpleEquidistantTimeStep.getInstance(delayMillis));
            sep = ", ";
        }
        if (multiplier != 1.0f)
        {
            stringBuilder.append(sep);
            stringBuilder.append("multiplier ");
            stringBuilder.append(numberFormat.format(multiplier));
            sep = ", ";
        }
        if (divider != 1.0f)
        {
            stringBuilder.append(sep);
            stringBuilder.append("divider ");
            stringBuilder.append(numberFormat.format(divider));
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
}
