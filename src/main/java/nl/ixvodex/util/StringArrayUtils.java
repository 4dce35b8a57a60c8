/*
 * Static helpers for String arrays: searching by equality or case-insensitive equality,
 * containment tests, length statistics, element-wise equality, hashing and ordering, plus
 * construction and in-place upper-casing. The ranged search methods validate pos and length
 * through Arguments.require before scanning. Their whole-array overloads forward 0 and ss.length.
 * Null elements are accepted: a null search key matches a null slot, and the length and
 * containment helpers skip nulls.
 */
package nl.ixvodex.util;

import java.util.Arrays;

public final class StringArrayUtils {
	/**
	 * Shared zero-length array, usable wherever an empty result is needed.
	 */
	public static final String[] EMPTY_ARRAY = new String[0];

	public static String[] copyOf(String[] array) {
		return Clasz.strings.copyOfArray(array);
	}

	public static final Class ARRAY_CLASS = String[].class;

	private StringArrayUtils() {
	}

	public static int indexOfIgnoreCase(final String[] ss, final String s) {
		return indexOfIgnoreCase(ss, 0, ss.length, s);
	}

	public static int indexOfIgnoreCase(final String[] ss, final int pos, final int length, final String s) {
		// Validation runs before any index is touched.
		Arguments.require.notNullArrayWithValidPosLength(ss, pos, length);

		// A null key is searched by identity, since no equality method can be called on null.
		if (s == null) {
			for (int i = pos, end = pos + length; i < end; i++) {
				if (ss[i] == null) return i;
			}
		} else {
			for (int i = pos, end = pos + length; i < end; i++) {
				// The call is made on s, so null elements simply never match.
				if (s.equalsIgnoreCase(ss[i])) return i;
			}
		}

		return -1;
	}

	public static int indexOf(final String[] ss, final String s) {
		return indexOf(ss, 0, ss.length, s);
	}

	public static int indexOf(final String[] ss, final int pos, final int length, final String s) {
		Arguments.require.notNullArrayWithValidPosLength(ss, pos, length);

		if (s == null) {
			for (int i = pos, end = pos + length; i < end; i++) {
				if (ss[i] == null) return i;
			}
		} else {
			for (int i = pos, end = pos + length; i < end; i++) {
				if (TextUtils.equals(ss[i], s)) return i;
			}
		}

		return -1;
	}

	public static boolean anyValueContains(final String[] ss, final String sub) {
		// Null elements are skipped; a null array itself throws NullPointerException from the
		// loop.
		for (String string : ss) {
			if (string != null && TextUtils.contains(string, sub)) {
				return true;
			}
		}
		return false;
	}

	public static boolean anyValueContains(final CharSequence[] sequences, final CharSequence sequence) {
		for (CharSequence charSequence : sequences) {
			if (charSequence != null && TextUtils.contains(charSequence, sequence)) {
				return true;
			}
		}
		return false;
	}

	public static int lastIndexOf(final String[] ss, final String s) {
		return lastIndexOf(ss, 0, ss.length, s);
	}

	public static int lastIndexOf(final String[] ss, final int pos, final int length, final String s) {
		Arguments.require.notNullArrayWithValidPosLength(ss, pos, length);

		if (s == null) {
			// Scans from pos + length - 1 down to pos, so the highest match wins; for
			// {"a","b","a"} and "a" this returns 2.
			for (int i = pos + length - 1; i >= pos; i--) {
				if (ss[i] == null) return i;
			}
		} else {
			for (int i = pos + length - 1; i >= pos; i--) {
				if (TextUtils.equals(ss[i], s)) return i;
			}
		}

		return -1;
	}

	public static boolean contains(final String[] ss, final String s) {
		return indexOf(ss, s) != -1;
	}

	public static boolean containsIgnoreCase(String[] ss, String s) {
		return indexOfIgnoreCase(ss, s) != -1;
	}

	public static boolean containsAll(final String[] superSet, final String... subSet) {
		// Each wanted value is searched independently, so duplicates in subSet need one match each
		// and an empty subSet returns true.
		for (final String s : subSet) {
			if (indexOf(superSet, s) == -1) return false;
		}

		return true;
	}

	public static int getMaxLength(final String[] ss) {
		return getMaxLength(ss, 0, ss.length);
	}

	/**
	 * Nulls are ignored; an empty or all-null range yields 0.
	 */
	public static int getMaxLength(final String[] ss, final int startIndex, final int count) {
		int maxLength = 0;
		for (int i = startIndex, end = startIndex + count; i < end; i++) {
			final String s = ss[i];
			if (s != null) {
				final int length = s.length();
				if (length > maxLength) {
					maxLength = length;
				}
			}
		}
		return maxLength;
	}

	public static int getMaxUtfLength(final String[] ss, final int startIndex, final int count) {
		int maxLength = 0;
		for (int i = startIndex, end = startIndex + count; i < end; i++) {
			final String s = ss[i];
			if (s != null) {
				// Measures with TextUtils.getUtfLen instead of the char count.
				final int length = TextUtils.getUtfLen(s);
				if (length > maxLength) {
					maxLength = length;
				}
			}
		}
		return maxLength;
	}

	/**
	 * Null elements count as length zero.
	 */
	public static int getTotalLength(final String[] ss, final int startIndex, final int count) {
		int totalLength = 0;
		for (int i = startIndex, end = startIndex + count; i < end; i++) {
			final String s = ss[i];
			if (s != null) {
				totalLength += s.length();
			}
		}
		return totalLength;
	}

	public static boolean equals(final String[] ss1, final String[] ss2) {
		// The same reference, including two nulls, is equal; exactly one null is not.
		if (ss1 == ss2) return true;

		if (ss1 == null || ss2 == null) return false;

		final int length = ss1.length;
		if (ss2.length != length) return false;

		for (int i = 0; i < length; i++) {
			if (!TextUtils.equals(ss1[i], ss2[i])) return false;
		}

		return true;
	}

	public static boolean equals(final CharSequence[] ss1, final CharSequence[] ss2) {
		if (ss1 == ss2) return true;

		if (ss1 == null || ss2 == null) return false;

		final int length = ss1.length;
		if (ss2.length != length) return false;

		for (int i = 0; i < length; i++) {
			if (!TextUtils.equals(ss1[i], ss2[i])) return false;
		}

		return true;
	}

	public static boolean equalsIgnoreCase(final String[] ss1, final String[] ss2) {
		if (ss1 == ss2) return true;

		if (ss1 == null || ss2 == null) return false;

		final int length = ss1.length;
		if (ss2.length != length) return false;

		for (int i = 0; i < length; i++) {
			if (!TextUtils.equalsIgnoreCase(ss1[i], ss2[i])) return false;
		}

		return true;
	}

	/**
	 * Compute a hash code using the algorithm specified in
	 * {@link java.util.List#hashCode}.
	 *
	 * @param a ids to be hashed
	 * @return a content hash code for a, the hash code for the empty list is 1
	 */
	public static int hash32(final String[] a) {
		// A null array hashes to 0, distinct from the 1 an empty array gives.
		if (a == null) return 0;

		int result = 1;

		for (final String s : a) {
			// For {"a"} this yields 31 * 1 + 97 = 128.
			result = 31 * result + (s == null ? 0 : s.hashCode());
		}

		return result;
	}

	public static int compare(final String[] left, final String[] right) {
		for (int i = 0, count = Math.min(left.length, right.length); i < count; i++) {
			String l = left[i];
			String r = right[i];

			// Null sorts before any non-null element; for example, {null} against {"a"} returns
			// -1.
			if (!ObjectUtils.same(l, r)) {
				if (l == null) return -1;
				if (r == null) return 1;

				final int compare = l.compareTo(r);
				if (compare != 0) return compare;
			}
		}

		// With an equal shared prefix the shorter array sorts first; these give -1, 0 or 1, while
		// element differences return compareTo's raw value.
		if (left.length < right.length) return -1;
		if (left.length > right.length) return 1;
		return 0;
	}

	public static String[] newArray(final int size, final String value) {
		final String[] array = new String[size];
		// Every slot holds the same reference.
		Arrays.fill(array, value);
		return array;
	}

	public static void toUpperCase(final String[] values) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null) {
				// Replaces elements in place, upper-casing in the default locale.
				values[i] = values[i].toUpperCase();
			}
		}
	}
}
