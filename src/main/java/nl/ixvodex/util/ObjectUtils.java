package nl.ixvodex.util;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Small helpers around objects. Several of them return their argument unchanged and only tell the
 * reader (and code inspections) what is intended: {@link #unsafe} marks an array or object that is
 * shared instead of copied, {@link #ignoreCloseable} an {@link AutoCloseable} whose life time is
 * managed elsewhere, {@link #ignoreSonar} a deliberate construct.
 */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Null safe equals.
     */
    public static boolean equals(@Nullable Object o1, @Nullable Object o2) {
        return Objects.equals(o1, o2);
    }

    /**
     * Identity compare; makes clear that == on objects is meant.
     */
    public static boolean same(@Nullable Object o1, @Nullable Object o2) {
        return o1 == o2;
    }

    public static boolean boxedBooleanEquals(@Nullable Boolean b1, @Nullable Boolean b2) {
        return Objects.equals(b1, b2);
    }

    /**
     * Null is smaller than any other value.
     */
    public static <T extends Comparable<? super T>> int compare(@Nullable T c1, @Nullable T c2) {
        if (c1 == c2) return 0;
        if (c1 == null) return -1;
        if (c2 == null) return 1;
        return c1.compareTo(c2);
    }

    public static <T> T defaultIfNull(@Nullable T object, T defaultValue) {
        return object != null ? object : defaultValue;
    }

    /**
     * The object (mostly an array) is stored or returned without a defensive copy, the caller
     * promises not to modify it anymore. Also an unchecked cast, e.g. in equals(Object).
     */
    @SuppressWarnings("unchecked")
    public static <T> T unsafe(Object object) {
        return (T) object;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public static <T> T unsafeNullable(@Nullable Object object) {
        return (T) object;
    }

    /**
     * Unchecked cast.
     */
    @SuppressWarnings("unchecked")
    public static <T> T unchecked(@Nullable Object object) {
        return (T) object;
    }

    /**
     * The returned closeable is closed somewhere else, not by the caller.
     */
    public static <T extends AutoCloseable> T ignoreCloseable(T closeable) {
        return closeable;
    }

    @Nullable
    public static <T extends AutoCloseable> T ignoreCloseableNullable(@Nullable T closeable) {
        return closeable;
    }

    public static <T> T ignoreSonar(T object) {
        return object;
    }

    @Nullable
    public static <T> T ignoreSonarNullable(@Nullable T object) {
        return object;
    }

    /**
     * The result of a call is not needed.
     */
    @SuppressWarnings("unused")
    public static void ignoreResult(@Nullable Object result) {
    }

    /**
     * A parser (or other object) that implements {@link MultiPass} runs as many passes as it
     * requires, any other object runs one pass.
     */
    public static <T> MultiPass toMultiPass(T object) {
        return object instanceof MultiPass ? (MultiPass) object : MultiPass.SINGLE_PASS;
    }

    /**
     * Clones a {@link Duplicable} with duplicate() and a {@link Cloneable} with its public clone()
     * method.
     */
    @SuppressWarnings("unchecked")
    public static <T> T clone(T object) {
        if (object instanceof Duplicable) return ((Duplicable<T>) object).duplicate();
        if (!(object instanceof Cloneable)) throw new IllegalArgumentException("Not cloneable " + object.getClass().getName());
        if (object.getClass().isArray()) {
            int length = Array.getLength(object);
            Object copy = Array.newInstance(object.getClass().getComponentType(), length);
            System.arraycopy(object, 0, copy, 0, length);
            return (T) copy;
        }
        try {
            Method method = object.getClass().getMethod("clone");
            return (T) method.invoke(object);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new IllegalArgumentException("No public clone method " + object.getClass().getName(), e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException(cause);
        }
    }
}
