/*
 * Mutable holder of public fields passed to functions that get or set data: a single value or
 * value arrays, with flag, flag source, time, step, comment and series context. Fields start at
 * NaN, null, -1 or Long.MIN_VALUE when unset.
 */
package nl.ixvodex.util.timeseries;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.Period;

/**
 * Convenience fields for functions to get / set data
 */
public final class Variable
{
    public static final Clasz<Variable> clasz = Clasz.get(Variable.class);

    // fields for individual values
    public float value = Float.NaN;
    public float[] values = null;
    public float[][] domainAxesValues = null;
    public double[] doubles = null;

    public Flag flag = null;
    public byte flagSource = -1;
    public long timeStepMillis = Long.MIN_VALUE;
    public long time = Long.MIN_VALUE;
    public String comment = null;

    // time series 
    public TimeSeriesHeader header = null;
    public Period runPeriod = null;

    public float previousValue = Float.NaN;
    
    public Variable()
    {}

    public Variable(float value)
    {
        this.value = value;
    }
}
