/*
 * Immutable holder of three values, any of which may be null, compared by value, with a combined
 * hash and a colon-separated string form.
 */
package nl.ixvodex.util;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

@Immutable
public final class TripleBox<T0,T1,T2> implements FastEquals<TripleBox<T0,T1,T2>> {
    public static final Clasz<TripleBox> clasz = Clasz.get(TripleBox.class);

    private final T0 value0;
    private final T1 value1;
    private final T2 value2;

    public TripleBox(T0 value0, T1 value1, T2 value2) {
        this.value0 = value0;
        this.value1 = value1;
        this.value2 = value2;
    }

    public T0 getValue0() {return value0;}
    public T1 getValue1() {return value1;}
    public T2 getValue2() {return value2;}

    @Override public boolean fastEquals(@Nullable TripleBox<T0,T1,T2> otherBox) {
        if (this == otherBox)
            return true;
        if (otherBox == null)
            return false;
        // Compares the three values in order with null-safe equality and stops at the first
        // mismatch.
        if (!ObjectUtils.equals(value0, otherBox.value0))
            return false;
        if (!ObjectUtils.equals(value1, otherBox.value1))
            return false;
        return ObjectUtils.equals(value2, otherBox.value2);
    }
    @Override public boolean equals(@Nullable Object other) {
        // Any TripleBox is accepted whatever its type arguments; the cast is unchecked.
        return other instanceof TripleBox && fastEquals(ObjectUtils.<TripleBox>unsafe(other));
    }
    @Override public int hashCode() {
        // Null values are skipped instead of adding 0, so (a, null, b) and (a, b, null) both hash
        // to 31 * a.hashCode() + b.hashCode().
        int result = value0 == null ? 0 : value0.hashCode();
        if (value1 != null)
            result = 31 * result + value1.hashCode();
        if (value2 != null)
            result = 31 * result + value2.hashCode();
        return result;
    }
    @SuppressWarnings("StringConcatenationMissingWhitespace")
    @Override public String toString() {return value0 + ":" + value1 + ":" + value2;}
}
