/*
 * Matches whole strings against a glob-style pattern in which '*' stands for any run of
 * characters, '?' for exactly one, and every other character for itself, optionally compared
 * through TextUtils.equalsIgnoreCase. The matches method walks the pattern once from left to
 * right. A '?' or a literal consumes one input position, while a '*' asks a helper for the
 * earliest index where the literal segment after it can start; the loop then matches that segment
 * character by character. The algorithm exists twice, once over char arrays and once over Latin
 * byte arrays read as unsigned values, and the four helpers are split the same way by array type
 * and case handling.
 */
package nl.ixvodex.util;

import javax.annotation.concurrent.Immutable;

@Immutable
public final class WildcardPattern {

    public static final Clasz<WildcardPattern> clasz = Clasz.get(WildcardPattern.class);
    /**
     * Shared instance for the single-star pattern: create returns it for "*", and matches
     * short-cuts it by identity. A pattern built with new from "*" still matches everything, just
     * through the normal loop.
     */
    public static final WildcardPattern ANY = new WildcardPattern( "*");

    private final String pattern;
    /**
     * The pattern as a char array, built once so matching never converts the string again; pattern
     * itself is only used by toString.
     */
    private final char[] patternChars;
    private final boolean ignoreCase;

    // Factory methods

    public static WildcardPattern create(final String pattern) {
        return TextUtils.equals(pattern, "*") ? ANY : new WildcardPattern(pattern);
    }

    public WildcardPattern(String pattern) {
        this(pattern, false);
    }

    public WildcardPattern(String pattern, boolean ignoreCase) {
        this.pattern = pattern;
        this.ignoreCase = ignoreCase;
        this.patternChars = pattern.toCharArray();
    }

    public boolean matches(final String s) {
        if (this == ANY) return true;
        // Latin strings go to the byte-array overload, which reads the string's value field
        // through ReflectionUtils at STRING_VALUE_FIELD_OFFSET instead of building a char array;
        // any other string is copied with toCharArray.
        if (TextUtils.isLatin(s)) return matches((byte[])ReflectionUtils.get(s, TextUtils.STRING_VALUE_FIELD_OFFSET));
        return matches(s.toCharArray());
    }

    private boolean matches(final char[] chars) {
        final char[] patternChars = this.patternChars;
        final boolean ignoreCase = this.ignoreCase;

        // start is the next unconsumed input position and pattern is the next unread pattern
        // position. An empty pattern never enters the loop, so it matches only the empty string.
        int start = 0, pattern = 0;
        while (pattern < patternChars.length) {
            final char c = patternChars[pattern++];
            switch (c) {
                case '*':
                    // A trailing '*' absorbs whatever input is left.
                    if (patternChars.length == pattern) return true;
                    // The literal segment runs up to the next '*' or the pattern end; for
                    // "a*b?c*d" the segment after the first '*' is "b?c". A final segment can
                    // only match at the end of the input.
                    int next = CharArrayUtils.indexOf(patternChars, pattern, patternChars.length - pattern, '*');
                    // For the final segment the search is pinned to the input end. For pattern
                    // "*.txt" and input "a.txt.txt", start becomes max(0, 9 - 4) = 5 and the
                    // helper finds ".txt" at 5. Searching from 0 would find index 1, leave start
                    // at 5 after the segment and fail the final length test.
                    if (next == -1) { next = patternChars.length; start = Math.max(start, chars.length - (next - pattern)); }
                    // start becomes the index where the segment begins, not where it ends. The
                    // pattern position stays just after the '*', so the following cases re-match
                    // the segment and advance start past it. "**" yields an empty segment, which
                    // the helper answers with start unchanged.
                    start = ignoreCase
                            ? indexOfAllowQuestionMarkWildcardIgnoreCase(chars, start, chars.length - start, patternChars, pattern, next - pattern)
                            : indexOfAllowQuestionMarkWildcard(chars, start, chars.length - start, patternChars, pattern, next - pattern);
                    if (start == -1) return false;
                    break;
                case '?':
                    if (chars.length == start) return false;
                    start++;
                    break;
                default:
                    if (chars.length == start) return false;
                    if (ignoreCase ? !TextUtils.equalsIgnoreCase(c, chars[start++]) : c != chars[start++]) return false;
                    break;
            }
        }
        // With the pattern used up and no trailing '*', all input must be consumed as well, so
        // "ab" fails on "abc".
        return chars.length == start;
    }

    private boolean matches(final byte[] chars) {
        final char[] patternChars = this.patternChars;
        final boolean ignoreCase = this.ignoreCase;

        int start = 0, pattern = 0;
        while (pattern < patternChars.length) {
            final char c = patternChars[pattern++];
            switch (c) {
                case '*':
                    if (patternChars.length == pattern) return true;
                    int next = CharArrayUtils.indexOf(patternChars, pattern, patternChars.length - pattern, '*');
                    if (next == -1) { next = patternChars.length; start = Math.max(start, chars.length - (next - pattern)); }
                    start = ignoreCase
                            ? indexOfAllowQuestionMarkWildcardIgnoreCase(chars, start, chars.length - start, patternChars, pattern, next - pattern)
                            : indexOfAllowQuestionMarkWildcard(chars, start, chars.length - start, patternChars, pattern, next - pattern);
                    if (start == -1) return false;
                    break;
                case '?':
                    if (chars.length == start) return false;
                    start++;
                    break;
                default:
                    if (chars.length == start) return false;
                    // Bytes are masked with 0xFF so values above 127 compare as chars 128 to 255
                    // rather than as negative numbers.
                    if (ignoreCase ? !TextUtils.equalsIgnoreCase(c, (char)(chars[start++] & 0xFF)) : c != (chars[start++] & 0xFF)) return false;
                    break;
            }
        }
        return chars.length == start;
    }

    /**
     * Returns the lowest index from start at which the pattern slice of patternLength characters
     * matches, with '?' in the slice matching any character, or -1 if there is none. max is the
     * last position that still leaves room for the whole slice, so a slice longer than the
     * remaining input gives -1 without reading any element.
     */
    private static int indexOfAllowQuestionMarkWildcard(
        final char[] chars, int start, int length, final char[] pattern, int patternStart, int patternLength)
    {
        if (patternLength == 0) return start;
        final char c = pattern[patternStart];
        final int max = start + length - patternLength;
        for (int i = start; i <= max; i++) {
            // When the first slice character is a literal, the inner loop skips ahead to its next
            // occurrence; if none remains, i passes max and the outer loop ends.
            if (c != '?' && chars[i] != c) {
                while (++i <= max && c != '?' && chars[i] != c);
            }
            if (i <= max) {
                int j = i + 1;
                final int end = j + patternLength - 1;
                // Compares the remaining patternLength - 1 characters. j reaches end only when all
                // of them match; otherwise the outer loop retries at i + 1.
                for (int k = patternStart + 1; j < end && (pattern[k] == '?' || chars[j] == pattern[k]); j++, k++);
                if (j == end) return i;
            }
        }
        return -1;
    }

    private static int indexOfAllowQuestionMarkWildcard(
        final byte[] chars, int start, int length, final char[] pattern, int patternStart, int patternLength)
    {
        if (patternLength == 0) return start;
        final char c = pattern[patternStart];
        final int max = start + length - patternLength;
        for (int i = start; i <= max; i++) {
            if (c != '?' && (chars[i] & 0xFF) != c) {
                while (++i <= max && c != '?' && (chars[i] & 0xFF) != c);
            }
            if (i <= max) {
                int j = i + 1;
                final int end = j + patternLength - 1;
                for (int k = patternStart + 1; j < end && (pattern[k] == '?' || (chars[j] & 0xFF) == pattern[k]); j++, k++);
                if (j == end) return i;
            }
        }
        return -1;
    }

    /**
     * Same search, with each literal compared through TextUtils.equalsIgnoreCase; '?' still
     * matches any character.
     */
    private static int indexOfAllowQuestionMarkWildcardIgnoreCase(
        final char[] chars, int start, int length, final char[] pattern, int patternStart, int patternLength)
    {
        if (patternLength == 0) return start;
        final char c = pattern[patternStart];
        final int max = start + length - patternLength;
        for (int i = start; i <= max; i++) {
            if (c != '?' && !TextUtils.equalsIgnoreCase(chars[i], c)) {
                while (++i <= max && c != '?' && !TextUtils.equalsIgnoreCase(chars[i], c));
            }
            if (i <= max) {
                int j = i + 1;
                final int end = j + patternLength - 1;
                for (int k = patternStart + 1; j < end && (pattern[k] == '?' || TextUtils.equalsIgnoreCase(chars[j], pattern[k])); j++, k++);
                if (j == end) return i;
            }
        }
        return -1;
    }

    private static int indexOfAllowQuestionMarkWildcardIgnoreCase(
        final byte[] chars, int start, int length, final char[] pattern, int patternStart, int patternLength)
    {
        if (patternLength == 0) return start;
        final char c = pattern[patternStart];
        final int max = start + length - patternLength;
        for (int i = start; i <= max; i++) {
            if (c != '?' && !TextUtils.equalsIgnoreCase((char)(chars[i] & 0xFF), c)) {
                while (++i <= max && c != '?' && !TextUtils.equalsIgnoreCase((char)(chars[i] & 0xFF), c));
            }
            if (i <= max) {
                int j = i + 1;
                final int end = j + patternLength - 1;
                for (int k = patternStart + 1; j < end && (pattern[k] == '?' || TextUtils.equalsIgnoreCase((char)(chars[j] & 0xFF), pattern[k])); j++, k++);
                if (j == end) return i;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return pattern;
    }

    /**
     * True when any pattern matches str, tested in array order and stopping at the first hit; an
     * empty array gives false.
     */
    public static boolean matchesAny(WildcardPattern[] patterns, String str) {
        for (WildcardPattern pattern : patterns) {
            if (pattern.matches(str)) return true;
        }
        return false;
    }
}
