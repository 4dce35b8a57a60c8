/*
 * Mutable float holder whose set and inc return the value after the change; only code in the same
 * package can construct one.
 */
package nl.ixvodex.util.output;

public final class FloatOutput {

    private float value;

    FloatOutput(float value) {
        this.value = value;
    }

    public float get() {
        return value;
    }

    public float set(float value) {
        return this.value = value;
    }

    public float inc(float delta) {
        return value += delta;
    }

    @Override
    public String toString() {
        return Float.toString(value);
    }
}
