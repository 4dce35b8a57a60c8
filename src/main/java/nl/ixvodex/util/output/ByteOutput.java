package nl.ixvodex.util.output;

/** Replacement primitive output*/
public final class ByteOutput {
    private byte value;

    /**
     * Package-private constructor, so instances are only created through Output.of(byte).
     */
    ByteOutput(final byte value) {
        this.value = value;
    }

    public byte get() {
        return this.value;
    }

    /**
     * Returns the value just stored, so a call can sit inside an expression.
     */
    public byte set(final byte value) {
        this.value = value;
        return value;
    }

    @Override
    public String toString() {
        return Byte.toString(value);
    }
}
