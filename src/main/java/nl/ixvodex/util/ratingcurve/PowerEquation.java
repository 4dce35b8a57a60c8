/*
 * Holds one segment of a power-law stage–discharge relation that is valid on a closed stage range,
 * together with a flag byte that is passed on to callers. The constructor evaluates the formula at
 * both stage bounds to fix a matching discharge range, and every field is final after that.
 * PowerEquationRatingCurve chains several of these segments, picks one by stage range or by upper
 * discharge bound, and reads the coefficients back out when it marshals.
 */
package nl.ixvodex.util.ratingcurve;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.MemorySizeProvider;

public final class PowerEquation implements RatingCurveEquation, MemorySizeProvider {
    public static final Clasz<PowerEquation> clasz = Clasz.get(PowerEquation.class);

    private final byte flag;
    private final float minStage, maxStage;
    private final float minDischarge, maxDischarge;
    private final double cr, alpha, beta, q0;

    public PowerEquation(final int flag,
                         final float minStage, final float maxStage,
                         final double cr, final double alpha, final double beta, final double q0) {
        // NaN coefficients are rejected here, but Math.pow can still produce NaN later, for
        // example from a negative base with a fractional beta; the bound handling below absorbs
        // that case.
        Arguments.require.notNaN(cr).notNaN(alpha).notNaN(beta).notNaN(q0);
        // The int is narrowed to a byte, so only its low 8 bits survive; the stream constructor in
        // PowerEquationRatingCurve already passes a byte.
        this.flag = (byte) flag;
        this.cr = cr;
        this.alpha = alpha;
        this.beta = beta;
        this.q0 = q0;
        this.minStage = minStage;
        this.maxStage = maxStage;
        // The coefficients must be assigned before this call because toDischarge reads them.
        // Example: cr=2, alpha=1, beta=0.5, q0=0 and minStage=0 give Math.pow(-1, 0.5) = NaN, so
        // minDischarge falls back to 0.
        float minDischarge = (float) toDischarge(minStage);
        this.minDischarge = Float.isNaN(minDischarge) ? 0 : minDischarge;
        float maxDischarge = (float) toDischarge(maxStage);
        // A NaN at the upper bound collapses the range to the single point minDischarge, so
        // isValidForDischarge then accepts only that value.
        this.maxDischarge = Float.isNaN(maxDischarge) ? this.minDischarge : maxDischarge;
    }

    public byte getFlag() {
        return flag;
    }

    public float getMinStage() {
        return minStage;
    }

    public float getMaxStage() {
        return maxStage;
    }

    public float getMinDischarge() {
        return minDischarge;
    }

    /**
     * Package-private; PowerEquationRatingCurve.toStage uses it to choose the equation for a
     * discharge.
     */
    float getMaxDischarge() {
        return maxDischarge;
    }

    // discharge = cr * (stage - alpha)^beta + q0
    public double getCr() {
        return cr;
    }

    public double getAlpha() {
        return alpha;
    }

    public double getBeta() {
        return beta;
    }

    public double getQ0() {
        return q0;
    }

    /**
     * There is no range check, so stages outside min/max are extrapolated. Example: cr=2, alpha=1,
     * beta=2, q0=0 and stage 4 give 2 * 3^2 + 0 = 18.
     */
    public double toDischarge(final float stage) {
        return cr * Math.pow(stage - alpha, beta) + q0;
    }

    /**
     * Example with cr=2, alpha=1, beta=2, q0=0: discharge 8 gives ((8-0)/2)^(1/2) + 1 = 3.
     */
    public double toStage(final float discharge) {
        // This is the inverse of toDischarge and likewise unchecked; a discharge below q0 with a
        // fractional 1/beta gives NaN.
        return Math.pow((discharge - q0) / cr, 1.0 / beta) + alpha;
    }

    /**
     * Both bounds are inclusive, so a stage on a boundary shared by two equations matches
     * whichever one the curve tries first; a NaN stage never matches.
     */
    boolean isValidForStage(final float stage) {
        return minStage <= stage && stage <= maxStage;
    }

    boolean isValidForDischarge(final float discharge) {
        return minDischarge <= discharge && discharge <= maxDischarge;
    }

    @Override
    public String toString() {
        // Prints both the forward formula and its inverse using the raw coefficient values.
        return "discharge=" + cr + "*(stage -" + alpha + ")^" + beta + "+" + q0 + "     stage=((discharge-" + q0 + ")/" + cr + ")^(1/" + beta + ")+" + alpha;
    }

    // @formatter:off
    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PowerEquation that = (PowerEquation) o;
        // Every field is compared, including the derived discharge bounds; Float.compare and
        // Double.compare treat NaN as equal to NaN and tell -0.0 apart from +0.0.
        if (flag != that.flag) return false;
        if (Float.compare(that.minStage, minStage) != 0) return false;
        if (Float.compare(that.maxStage, maxStage) != 0) return false;
        if (Float.compare(that.minDischarge, minDischarge) != 0) return false;
        if (Float.compare(that.maxDischarge, maxDischarge) != 0) return false;
        if (Double.compare(that.cr, cr) != 0) return false;
        if (Double.compare(that.alpha, alpha) != 0) return false;
        if (Double.compare(that.beta, beta) != 0) return false;
        return Double.compare(that.q0, q0) == 0;
    }

    @Override
    public int hashCode() {
        int result = flag;
        // A zero bound, +0.0 or -0.0, hashes to 0 and any other value hashes to its bit pattern,
        // so objects that are equal under equals always share a hash.
        result = 31 * result + (minStage != +0.0f ? Float.floatToIntBits(minStage) : 0);
        result = 31 * result + (maxStage != +0.0f ? Float.floatToIntBits(maxStage) : 0);
        result = 31 * result + (minDischarge != +0.0f ? Float.floatToIntBits(minDischarge) : 0);
        result = 31 * result + (maxDischarge != +0.0f ? Float.floatToIntBits(maxDischarge) : 0);
        long temp;
        // Each double is folded into an int by XORing its high and low 32 bits, the same scheme
        // Double.hashCode uses.
        temp = Double.doubleToLongBits(cr);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(alpha);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(beta);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(q0);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
    // @formatter:on

    @Override
    public long getMemorySize() {
        // Only the shallow size is counted, since every field is a primitive.
        return clasz.getShallowMemorySize();
    }
}
