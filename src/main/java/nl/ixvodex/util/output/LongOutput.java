package nl.ixvodex.util.output;

/** Replacement primitive output*/
public final class LongOutput {
    private long value;

    /**
     * Package-private constructor, so instances are only created through Output.of(long).
     */
    LongOutput(final long value) {
        this.value = value;
    }

    public long get() {
        return this.value;
    }

    /**
     * Returns the value just stored, so a call can sit inside an expression.
     */
    public long set(final long value) {
        this.value = value;
        return value;
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
