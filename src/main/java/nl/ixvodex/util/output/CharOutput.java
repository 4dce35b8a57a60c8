package nl.ixvodex.util.output;

/** Replacement primitive output*/
public final class CharOutput {
    private char value;

    /**
     * Package-private constructor, so instances are only created through Output.of(char).
     */
    CharOutput(final char value) {
        this.value = value;
    }

    public char get() {
        return this.value;
    }

    /**
     * Returns the value just stored, so a call can sit inside an expression.
     */
    public char set(final char value) {
        this.value = value;
        return value;
    }

    @Override
    public String toString() {
        return Character.toString(value);
    }
}
