/*
 * Wraps one mutable value so a callee can hand a result back through a parameter. The of overloads
 * choose the holder by the argument's static type: Output.of(5) binds to the int overload and
 * yields an IntegerOutput, while Output.of(Integer.valueOf(5)) needs no boxing for the generic
 * overload and yields an Output<Integer>.
 */
package nl.ixvodex.util.output;

import java.util.Objects;

/** Mutable holder used as an output parameter */
public final class Output<T> {
	private T value;

	private Output(final T value) {
		this.value = value;
	}

	public T get() {
		return this.value;
	}

	/**
	 * Returns the value it stored, so a caller can assign and use the result in one expression.
	 */
	public T set(final T value) {
		this.value = value;
		return value;
	}

	@Override
	public String toString() {
		return Objects.toString(value);
	}

	/**
	 * Chosen only for reference arguments; a primitive argument picks a primitive overload below.
	 */
	public static <T> Output<T> of(final T value) {
		return new Output<T>(value);
	}

	public static BooleanOutput of(final boolean value) {
		return new BooleanOutput(value);
	}

	public static ByteOutput of(final byte value) {
		return new ByteOutput(value);
	}

	public static CharOutput of(final char value) {
		return new CharOutput(value);
	}

	public static DoubleOutput of(final double value) {
		return new DoubleOutput(value);
	}

	public static FloatOutput of(final float value) {
		return new FloatOutput(value);
	}

	public static IntegerOutput of(final int value) {
		return new IntegerOutput(value);
	}

	public static LongOutput of(final long value) {
		return new LongOutput(value);
	}

	public static ShortOutput of(final short value) {
		return new ShortOutput(value);
	}
}
