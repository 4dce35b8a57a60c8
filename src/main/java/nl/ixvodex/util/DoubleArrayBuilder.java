/*
 * Collects doubles and returns them as a single double array.
 */
package nl.ixvodex.util;

public final class DoubleArrayBuilder extends DoubleArrayOrListBuilder {

    public double[] build() {
        return super.buildArray();
    }

}
