/*
 * Wraps java.util.StringJoiner with only a delimiter, no prefix or suffix, and filters what
 * reaches it. Each add-style method returns this for chaining and drops values that are null,
 * render as empty text, or equal a marker value such as NaN, Long.MIN_VALUE or Integer.MIN_VALUE.
 * Instances come only from newSkipMissing. addEmpty and addOrElse always append an element.
 */
package nl.ixvodex.util;

import java.util.Date;

/**
 * Like java.util.StringJoiner, but with much more methods to support typical joining use cases.
 * Used for building a string consisting of multiple parts, separated by a separator string.
 * Most add methods skip null values and values with an empty string representation.
 */
public final class StringJoiner {

    /**
     * All joined content lives here; merge reads another instance's field directly.
     */
    private final java.util.StringJoiner stringJoiner;

    private StringJoiner(final CharSequence delimiter) {
        stringJoiner = new java.util.StringJoiner(delimiter);
    }

    public static StringJoiner newSkipMissing(final CharSequence delimiter) {
        return new StringJoiner(delimiter);
    }

    /**
     * While nothing has been added, java.util's toString and length both use the empty value, so
     * isEmpty turns false once a non-empty empty value is set.
     */
    public StringJoiner setEmptyValue(final CharSequence emptyValue) {
        stringJoiner.setEmptyValue(emptyValue);
        return this;
    }

    public StringJoiner add(final CharSequence newElement) {
        if (newElement == null) return this;
        if (newElement.isEmpty()) return this;

        stringJoiner.add(newElement);
        return this;
    }

    /**
     * Unconditionally adds an empty string.
     */
    public StringJoiner addEmpty() {
        stringJoiner.add("");
        return this;
    }

    public StringJoiner addTime(final long millis) {
        // Long.MIN_VALUE marks a missing time.
        if (millis == Long.MIN_VALUE) return this;

        // Date.toString renders in the default time zone.
        stringJoiner.add(new Date(millis).toString());
        return this;
    }

    public StringJoiner addIf(final boolean include, final Object object) {
        if (!include) return this;
        if (object == null) return this;

        final String s = object.toString();
        if (s.isEmpty()) return this;

        stringJoiner.add(s);
        return this;
    }

    public <T> StringJoiner addIfNotSame(final T reference, final T object) {
        if (object == null) return this;
        // Identity, not equals: an equal but distinct object is still added.
        if (object == reference) return this;

        final String s = object.toString();
        if (s.isEmpty()) return this;

        stringJoiner.add(s);
        return this;
    }

    /**
     * Unlike add(None), this does not consult isNone; only null and empty text are skipped.
     */
    public StringJoiner addIf(final boolean condition, final None none) {
        if (!condition) return this;
        if (none == null) return this;

        final String s = none.toString();
        if (s.isEmpty()) return this;

        stringJoiner.add(s);
        return this;
    }

    public StringJoiner addOrElse(final CharSequence s, final CharSequence orElse) {
        // orElse itself is added without any check.
        final CharSequence value = s == null || s.isEmpty() ? orElse : s;
        stringJoiner.add(value);
        return this;
    }

    public StringJoiner format(final String format, final Object arg) {
        if (arg == null) return this;

        // The format receives arg's string form rather than arg, so it must suit a String argument
        // such as %s.
        final String s = arg.toString();
        if (s.isEmpty()) return this;

        stringJoiner.add(String.format(format, s));
        return this;
    }

    public StringJoiner format(final String format, final float arg) {
        if (Float.isNaN(arg)) return this;

        stringJoiner.add(String.format(format, arg));
        return this;
    }

    public StringJoiner format(final String format, final double arg) {
        if (Double.isNaN(arg)) return this;

        stringJoiner.add(String.format(format, arg));
        return this;
    }

    public StringJoiner format(final String format, final long arg) {
        if (arg == Long.MIN_VALUE) return this;

        stringJoiner.add(String.format(format, arg));
        return this;
    }

    public StringJoiner format(final String format, final int arg) {
        // Integer.MIN_VALUE is treated as missing, so that value can never be printed.
        if (arg == Integer.MIN_VALUE) return this;

        stringJoiner.add(String.format(format, arg));
        return this;
    }

    public StringJoiner format(final String format, final Object... args) {
        if (args == null) return this;
        // A single null argument drops the whole entry.
        if (ObjectArrayUtils.containsNull(args)) return this;

        stringJoiner.add(String.format(format, args));
        return this;
    }

    public StringJoiner add(final Object o) {
        if (o == null) return this;

        final String s = String.valueOf(o); // might be empty string
        if (s.isEmpty()) return this;

        stringJoiner.add(s);
        return this;
    }

    public StringJoiner add(final None o) {
        if (o == null) return this;
        // A value reporting isNone is skipped even when its text is not empty.
        if (o.isNone()) return this;

        final String s = String.valueOf(o);
        if (s.isEmpty()) return this;

        stringJoiner.add(s);
        return this;
    }

    public StringJoiner add(final Iterable iterable) {
        if (iterable == null) return this;

        // Filtering happens per element, in iteration order.
        iterable.forEach(o -> {
            if (o == null) return;

            final String s = String.valueOf(o); // might be empty string
            if (s.isEmpty()) return;

            stringJoiner.add(s);
        });

        return this;
    }

    public StringJoiner add(final Object[] array) {
        if (array == null) return this;

        for (final Object o : array) {
            if (o != null) {
                final String s = String.valueOf(o);
                if (s.isEmpty()) continue;

                stringJoiner.add(s);
            }
        }

        return this;
    }

    public StringJoiner merge(final StringJoiner other) {
        // java.util's merge appends the other's content as a single element when it has any,
        // leaving the other unchanged.
        stringJoiner.merge(other.stringJoiner);
        return this;
    }

    public int length() {
        return stringJoiner.length();
    }

    public boolean isEmpty() {
        return length() == 0;
    }

    @Override
    public String toString() {
        return stringJoiner.toString();
    }
}
