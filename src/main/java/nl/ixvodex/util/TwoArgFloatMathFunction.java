/*
 * Describes a two-operand float operation. run works on single values or on from/to ranges of
 * arrays, with a scalar in some overloads. isSkippingNaN and the a/b Incrementer and Multiplier
 * flags can be queried by callers.
 */
package nl.ixvodex.util;

public interface TwoArgFloatMathFunction {

    public abstract boolean isSkippingNaN();

    public abstract boolean aIsIncrementer();

    public abstract boolean bIsIncrementer();

    public abstract boolean aIsMultiplier();

    public abstract boolean bIsMultiplier();

    public abstract float run(float a, float b);

    public abstract void run(float[] a, int aFrom, int aTo, float[] b, int bFrom, int bTo, float[] c, int cFrom, int cTo);

    public abstract void run(float[] a, int aFrom, int aTo, float b, float[] c, int cFrom, int cTo);

    public abstract void run(float[] a, int aFrom, int aTo, float[] b, int bFrom, int bTo, float c);

}
