package nl.ixvodex.util.output;

/** Replacement primitive output*/
public final class DoubleOutput {
    private double value;

    /**
     * Package-private constructor, so instances are only created through Output.of(double).
     */
    DoubleOutput(final double value) {
        this.value = value;
    }

    public double get() {
        return this.value;
    }

    /**
     * Returns the value just stored, so a call can sit inside an expression.
     */
    public double set(final double value) {
        this.value = value;
        return value;
    }

    @Override
    public String toString() {
        return Double.toString(value);
    }
}
