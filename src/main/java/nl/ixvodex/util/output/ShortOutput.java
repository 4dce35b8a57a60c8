/*
 * Holds one mutable short for passing a result back through a parameter; set returns the value
 * stored.
 */
package nl.ixvodex.util.output;

/** Replacement primitive output*/
public final class ShortOutput {
	private short value;

	ShortOutput(final short value) {
		this.value = value;
	}

	public short get() {
		return this.value;
	}

	public short set(final short value) {
		this.value = value;
		return value;
	}

	@Override
	public String toString() {
        return Short.toString(value);
    }
}
