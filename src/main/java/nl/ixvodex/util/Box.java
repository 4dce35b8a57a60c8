package nl.ixvodex.util;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Simple container that has an <code>equals</code> and <code>hashCode</code> implementations.
 * Immutability of the box itself is guaranteed, the immutability of the items itself is only a convention, it is not enforced by this class.
 *
 * @param <T0> box type 0
 * @param <T1> box type 1
 */
@Immutable
public final class Box<T0, T1> implements FastEquals<Box<T0, T1>> {

    /**
     * {@link Clasz} instance for this class.
     */
    public static final Clasz<Box<?, ?>> clasz = Clasz.get(Box.class);

    /**
     * Box object 0.
     */
    private final T0 object0;
    /**
     * Box object 1.
     */
    private final T1 object1;

    /**
     * Constructor.
     *
     * @param object0 object 0
     * @param object1 object 1
     */
    public Box(T0 object0, T1 object1) {
        this.object0 = object0;
        this.object1 = object1;
    }

    /**
     * Returns the first object of this box.
     *
     * @return the first object of this box.
     */
    public T0 getObject0() {
        return object0;
    }

    /**
     * Returns the second object of this box.
     *
     * @return the second object of this box.
     */
    public T1 getObject1() {
        return object1;
    }

    /**
     * Compares {@link #object0} and {@link #object1} with those of the other box using {@link ObjectUtils#equals}.
     *
     * @param that the other object
     * @return true if {@link #object0} and {@link #object1} are equal to those of the other box
     */
    @Override
    public boolean fastEquals(@Nullable Box<T0, T1> that) {
        // The identity shortcut also covers a box compared with itself.
        if (this == that) return true;
        if (that == null) return false;
        if (!ObjectUtils.equals(this.object0, that.object0)) return false;
        return ObjectUtils.equals(this.object1, that.object1);
    }

    /**
     * Returns true if {@link #object0} and {@link #object1} are equal to the objects {@link #object0} and {@link #object1} of given object.
     *
     * @param that the other object
     * @return true if {@link #object0} and {@link #object1} are equal to the objects {@link #object0} and {@link #object1} of given object.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(@Nullable Object that) {
        // The instanceof check keeps the unchecked cast from failing at runtime. Generic types are
        // erased, so boxes declared with different type arguments can still compare equal.
        return that instanceof Box && fastEquals((Box<T0, T1>) that);
    }

    /**
     * Returns the hashcode of this object calculated using: <code>31 * object0.hashCode() + object1.hashCode()</code>.
     *
     * @return the hashcode of this object.
     */
    @Override
    public int hashCode() {
        // If either object is null, the hash is the other object's hash, or 0 when both are null.
        // Otherwise it is 31 * h0 + h1, so hashes 2 and 3 give 65.
        return object0 == null || object1 == null
            ? object0 == null ? (object1 == null ? 0 : object1.hashCode()) : object0.hashCode()
            : 31 * object0.hashCode() + object1.hashCode();
    }

    /**
     * Returns the object toString in the form <code>object0:object1</code>.
     *
     * @return the object toString in the form <code>object0:object1</code>.
     */
    @Override
    public String toString() {
        // A null object prints as "null", so for example "null:5".
        return object0 + ":" + object1;
    }
}
