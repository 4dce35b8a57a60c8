/*
 * Stores a profile of timed values with the system time it was created at, and replays those
 * values onto a target array, shifted by the difference between that creation time and the system
 * time passed in. getPeriod(long) computes the shifted span from the profile's own time step,
 * while applyTo uses the target array's step. For an irregular step the whole profile period is
 * shifted; otherwise the shifted start is snapped to the step and one grid time is generated per
 * profile entry. marshall writes the creation time before the profile array, the order the stream
 * constructor reads them. Equality and hash depend on the profile array alone.
 */
package nl.ixvodex.util.timeseries;

import java.io.IOException;

import javax.annotation.concurrent.Immutable;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.FastBufferedOutputStream;

@Immutable
public final class TypicalProfileTimeSeriesModifier implements TimeSeriesModifier {
    public static Unmarshaller getUnmarshaller()
    {
        return (type, timeStep, stream, requiredGeometry) -> new TypicalProfileTimeSeriesModifier(type, stream, timeStep, requiredGeometry);
    }

    private final TimeSeriesArray<TimeSeriesHeader> profileArray;

    /**
     * Creation time of typical profile used for creation, see {@link #applyTo}.
     */
    private final long originalSystemTime;

    public TypicalProfileTimeSeriesModifier(final TimeSeriesArray.Type type, final FastBufferedInputStream stream, final TimeStep timeStep, final Geometry requiredGeometry) throws IOException
    {
        originalSystemTime = stream.readLong();

        // The creation time comes first, then the array, matching marshall.
        profileArray = new TimeSeriesArray<>(type, TimeSeriesHeader.NONE, timeStep, stream, null, null, null, requiredGeometry);
    }

    @Override
    public void marshall(final FastBufferedOutputStream stream) throws IOException
    {
        stream.writeLong(originalSystemTime);

        profileArray.marshal(stream, stream::write, false, profileArray.getRequiredGeometry() == null);
    }

    @Override
    public TimeSeriesModifierType getType()
    {
        return TimeSeriesModifierType.TYPICAL_PROFILE;
    }

    @Override
    public TimeSeriesModifier applyUnitConversion(final float conversionRatioFactor, final float conversionOffset)
    {
        TimeSeriesArray array = profileArray.duplicate();
        array.applyUnitConversion(conversionRatioFactor,conversionOffset);
        // The new modifier keeps the same creation time, and its constructor clones the converted
        // array with header NONE.
        return new TypicalProfileTimeSeriesModifier(originalSystemTime, array);
    }

    public TypicalProfileTimeSeriesModifier(final long originalSystemTime, final TimeSeriesArray<TimeSeriesHeader> profileArray)
    {
        Arguments.require.notEqualsMinMax(originalSystemTime).notNull(profileArray);

        this.originalSystemTime = originalSystemTime;

        // The stored profile always carries header NONE, whatever header the argument had.
        this.profileArray = profileArray.clone(TimeSeriesHeader.NONE);
    }

    public TypicalProfileTimeSeriesModifier(final long originalSystemTime, final Period originalPeriod)
    {
        Arguments.require.notEqualsMinMax(originalSystemTime).notNull(originalPeriod);

        this.originalSystemTime = originalSystemTime;

        // With only two missing values at the period's ends, the profile spans originalPeriod but
        // holds no data.
        TimeSeriesArray<TimeSeriesHeader> profileArray = new TimeSeriesArray<>(TimeSeriesHeader.NONE);
        profileArray.putMissingValue(originalPeriod.getStartTime());
        profileArray.putMissingValue(originalPeriod.getEndTime());

        this.profileArray = profileArray;
    }

    @Override
    public Period getPeriod()
    {
        return Period.ANY_TIME;
    }

    @Override
    public Period getPeriod(final long systemTime)
    {
        // An empty profile collapses to the single instant systemTime.
        if(profileArray.size == 0) return Period.create(systemTime);

        // For example, a profile created at 1000 and used at 4000 gives a shift of -3000, so
        // subtracting it places each profile time 3000 ms later.
        final long timeShiftMillis = originalSystemTime - systemTime;

        final TimeStep timeStep = profileArray.getTimeStep();
        if(timeStep == IrregularTimeStep.INSTANCE)
            return profileArray.getPeriod().shiftToPast(timeShiftMillis);
        else
        {
            long startTime = profileArray.getStartTime() - timeShiftMillis;
            // A shifted start that falls off the step grid moves back to the previous valid time.
            // For example, an hourly step turns 10:20 into 10:00, and three entries then span
            // 10:00 to 12:00.
            if(!timeStep.isValidTime(startTime)) startTime = timeStep.previousTime(startTime);

            final long[] times = new long[profileArray.size];
            timeStep.fillTimesArray(times, 0, times.length, startTime);
            return Period.create(times[0], times[times.length-1]);
        }
    }

    public TimeStep getTimeStep()
    {
        return profileArray.getTimeStep();
    }

    public long getOriginalSystemTime()
    {
        return originalSystemTime;
    }

    public long[] getTimes()
    {
        return profileArray.toTimesArray();
    }

    public float[] getValues()
    {
        return profileArray.toFloatArray();
    }

    @Override
    public boolean applyTo(final TimeSeriesArray<?> array, final Period applicablePeriod, final long systemTime)
    {
        // An empty profile writes nothing and reports false.
        if(profileArray.size == 0) return false;

        final long timeShiftMillis = originalSystemTime - systemTime;

        final TimeStep timeStep = array.getTimeStep();
        if(timeStep == IrregularTimeStep.INSTANCE)
        {
            // The profile is skipped entirely when its shifted span does not overlap the
            // applicable period.
            if(!applicablePeriod.isAnyTimeCommon(profileArray.getPeriod().shiftToPast(timeShiftMillis))) return false;

            for(int i = 0, size = profileArray.size(); i < size; i++)
            {
                final long time = profileArray.getTime(i) - timeShiftMillis;
                if(applicablePeriod.contains(time))
                {
                    // Only shifted times inside the applicable period are written. The entry's
                    // index is then looked up again by time to mark its value source.
                    array.put(time, profileArray, i, profileArray.getFlag(i));
                    // mark the value as set by the modifier
                    array.setValueSource(array.indexOfTime(time), ValueSource.Bytes.MODIFIER);
                }
            }
            return true;
        }
        else
        {
            long startTime = profileArray.getStartTime() - timeShiftMillis;
            // Times here follow the target array's step, not the profile's own times.
            if(!timeStep.isValidTime(startTime)) startTime = timeStep.previousTime(startTime);

            final long[] times = new long[profileArray.size];
            timeStep.fillTimesArray(times, 0, times.length, startTime);
            if(!applicablePeriod.isAnyTimeCommon(times[0], times[times.length - 1])) return false;

            for(int i = 0; i < times.length; i++)
            {
                final long time = times[i];
                if(!applicablePeriod.contains(time)) continue;
                // Profile entry i lands on the i-th generated grid time, so the profile's own
                // times beyond its start do not place the values.
                array.put(time, profileArray, i, profileArray.getFlag(i));
                array.setValueSource(array.indexOfTime(time), ValueSource.Bytes.MODIFIER);
            }
            return true;
        }
    }

    @Override
    public boolean equals(final Object o)
    {
        // originalSystemTime is not compared, so profiles with equal values but different creation
        // times are equal.
        if(o == null) return false;
        if(o.getClass() != getClass()) return false;
        return ((TypicalProfileTimeSeriesModifier) o).profileArray.equals(profileArray);
    }

    @Override
    public int hashCode()
    {
        return profileArray.hashCode();
    }

    @Override
    public String toString()
    {
        return "time series";
    }
}
