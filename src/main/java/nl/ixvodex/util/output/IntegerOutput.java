package nl.ixvodex.util.output;

/** Replacement primitive output*/
public final class IntegerOutput {
    private int value;

    /**
     * Package-private constructor, so instances are only created through Output.of(int).
     */
    IntegerOutput(final int value) {
        this.value = value;
    }

    public int get() {
        return this.value;
    }

    /**
     * Returns the value just stored, so a call can sit inside an expression.
     */
    public int set(final int value) {
        this.value = value;
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
