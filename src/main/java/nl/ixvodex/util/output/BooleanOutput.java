package nl.ixvodex.util.output;

/** Replacement primitive output*/
public final class BooleanOutput {
    private boolean value;

    /**
     * Package-private constructor, so instances are only created through Output.of(boolean).
     */
    BooleanOutput(final boolean value) {
        this.value = value;
    }

    public boolean get() {
        return this.value;
    }

    /**
     * Returns the value just stored, so a call can sit inside an expression.
     */
    public boolean set(final boolean value) {
        this.value = value;
        return value;
    }

    @Override
    public String toString() {
        return Boolean.toString(value);
    }
}
