/*
 * Wraps three arrays describing interval statistics: a bit set packed in longs, a period per
 * statistic, and float values. The getters return the stored arrays themselves. The shared NONE
 * instance stands for absence, and isNone and toString recognise it by reference. getMemorySize
 * reports a shallow size, or 0 once MemorySizeUtils has already counted the object.
 */
package nl.ixvodex.util.timeseries;

import nl.ixvodex.util.BinaryUtils;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.MemorySizeProvider;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.None;
import nl.ixvodex.util.NoneConstructor;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.ReferencesOtherNones;

/**
 * Holds a bit set of available statistics packed in longs, a period per statistic, and values.
 * createFor stores the given arrays without copying.
 */
public final class IntervalStatistics implements MemorySizeProvider, None {
    public static final Clasz<IntervalStatistics> clasz = Clasz.get(IntervalStatistics.class);

    /**
     * Built by the private no-arg constructor and compared by reference, so no other instance
     * counts as none, even one whose contents are equally empty.
     */
    public static final IntervalStatistics NONE = new IntervalStatistics();

    public enum Interval {
        WEEK_DAY,
        CALENDAR_DAY,
        MONTH,
        CALENDAR_MONTH,
        YEAR,;
    }

    /**
     * Nothing checks that the three array lengths agree, so callers must keep them consistent.
     */
    public static IntervalStatistics createFor(long[] availableStatistics, Period[] stats, float[] values) {
        return new IntervalStatistics(availableStatistics, stats, values);
    }

    @NoneConstructor(ReferencesOtherNones.NO)
    private IntervalStatistics() {
        // Unlike NONE's period and value arrays, its bit set is not empty; it is created through
        // BinaryUtils with the given size.
        intervalStatistics = BinaryUtils.createBitSet(255, null);
        // NONE carries empty period and value arrays.
        periodsForStatistics = Clasz.get(Period.class).emptyArray();
        values = Clasz.floats.emptyArray();
    }

    private IntervalStatistics(long[] availableStatistics, Period[] availableStatisticsIntervals, float[] values) {
        this.intervalStatistics = availableStatistics;
        this.periodsForStatistics = availableStatisticsIntervals;
        this.values = values;
    }

    private final long[] intervalStatistics;
    private final Period[] periodsForStatistics;
    private final float[] values;


    /**
     * Returns the stored array, so a caller that writes to it changes this instance.
     */
    public float[] getValues() {
        return values;
    }


    public long getMemorySize() {
        // Returning 0 for an object MemorySizeUtils has already seen keeps shared instances such
        // as NONE from being summed twice.
        if(MemorySizeUtils.isAlreadyCounted(this)) return 0;
        // Counts only this object, not its arrays.
        return clasz.getShallowMemorySize();
    }


    @Override public String toString() {
        if (this == NONE) {
            return "NONE";
        }
        // Other instances fall back to Object's class-name-and-hash form.
        return super.toString();
    }

    public Period[] getStatisticsIntervals() {
        return periodsForStatistics;
    }

    public long[] getIntervalStatistics() {
        return intervalStatistics;
    }

    /**
     * Identity check: only the NONE constant is none.
     */
    @Override public boolean isNone() {
        return this ==  NONE;
    }
}
