package nl.ixvodex.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import nl.ixvodex.util.text.Translator;

/**
 * String helpers. Null is accepted where the callers pass it: the compare, trim and
 * starts/ends-with helpers treat null as "no text".
 * <p>
 * The Latin helpers read the internal byte array of a String (Java 9+ compact strings): a string
 * whose array is as long as the string holds one byte per character (ISO-8859-1).
 */
public final class TextUtils {

    /**
     * Offset of the private field String.value (byte[]), for {@link ReflectionUtils#get(Object, long)}.
     */
    public static final long STRING_VALUE_FIELD_OFFSET = ExceptionUtils.uncheck(() -> ReflectionUtils.getFieldOffset(String.class.getDeclaredField("value")));

    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Strings interned by {@link #intern(String)}, by String.hashCode. A bucket holds the strings
     * with that hash.
     */
    private static final ConcurrentHashMap<Integer, String[]> INTERNED_STRINGS = new ConcurrentHashMap<>();

    private TextUtils() {
    }

    // ---------------------------------------------------------------- compare

    /**
     * Compares the characters, so a String equals a {@link CompactString} with the same text.
     */
    public static boolean equals(@Nullable CharSequence s1, @Nullable CharSequence s2) {
        if (s1 == s2) return true;
        if (s1 == null || s2 == null) return false;
        if (s1 instanceof String && s2 instanceof String) return s1.equals(s2);
        if (s1 instanceof CompactString && s2 instanceof String) return ((CompactString<?>) s1).equalsString((String) s2);
        if (s2 instanceof CompactString && s1 instanceof String) return ((CompactString<?>) s2).equalsString((String) s1);
        if (s1.getClass() == s2.getClass() && s1 instanceof CompactString) return s1.equals(s2);
        int length = s1.length();
        if (length != s2.length()) return false;
        for (int i = 0; i < length; i++) {
            if (s1.charAt(i) != s2.charAt(i)) return false;
        }
        return true;
    }

    public static boolean equalsIgnoreCase(@Nullable String s1, @Nullable String s2) {
        if (s1 == s2) return true;
        if (s1 == null || s2 == null) return false;
        return s1.equalsIgnoreCase(s2);
    }

    public static boolean equalsIgnoreCase(char c1, char c2) {
        if (c1 == c2) return true;
        char u1 = Character.toUpperCase(c1);
        char u2 = Character.toUpperCase(c2);
        if (u1 == u2) return true;
        return Character.toLowerCase(u1) == Character.toLowerCase(u2);
    }

    /**
     * For strings that are both interned (or the same instance): compares by identity.
     */
    public static boolean internEquals(@Nullable String s1, @Nullable String s2) {
        return s1 == s2;
    }

    public static boolean startsWithIgnoreCase(@Nullable String s, String prefix) {
        if (s == null) return false;
        return s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    public static boolean endsWithIgnoreCase(@Nullable String s, String suffix) {
        if (s == null) return false;
        int start = s.length() - suffix.length();
        if (start < 0) return false;
        return s.regionMatches(true, start, suffix, 0, suffix.length());
    }

    public static boolean contains(CharSequence s, CharSequence sub) {
        return s.toString().contains(sub);
    }

    public static boolean containsIgnoreCase(@Nullable String s, String sub) {
        if (s == null) return false;
        return indexOfIgnoreCase(s, sub, 0) != -1;
    }

    public static int indexOfIgnoreCase(String s, String sub, int fromIndex) {
        for (int i = Math.max(0, fromIndex), n = s.length() - sub.length(); i <= n; i++) {
            if (s.regionMatches(true, i, sub, 0, sub.length())) return i;
        }
        return -1;
    }

    public static int countChar(String s, char ch) {
        int count = 0;
        for (int i = 0, n = s.length(); i < n; i++) {
            if (s.charAt(i) == ch) count++;
        }
        return count;
    }

    // ---------------------------------------------------------------- characters

    public static char toLowerCase(char ch) {
        return Character.toLowerCase(ch);
    }

    public static char toUpperCase(char ch) {
        return Character.toUpperCase(ch);
    }

    public static boolean isDigit(char ch) {
        return ch >= '0' && ch <= '9';
    }

    /**
     * Space and the control characters below it, as {@link String#trim()} removes them.
     */
    public static boolean isWhiteSpace(byte b) {
        return b >= 0 && b <= ' ';
    }

    public static boolean isEmptyAfterTrim(byte[] bytes, int offset, int length) {
        for (int i = offset, end = offset + length; i < end; i++) {
            if (!isWhiteSpace(bytes[i])) return false;
        }
        return true;
    }

    /**
     * True when no letter is lower (or title) case.
     */
    public static boolean isAllUpperCase(String s) {
        for (int i = 0, n = s.length(); i < n; i++) {
            char c = s.charAt(i);
            if (Character.isLetter(c) && !Character.isUpperCase(c)) return false;
        }
        return true;
    }

    /**
     * True when the text holds a Han (Chinese) character.
     */
    public static boolean isChinese(@Nullable String s) {
        if (s == null) return false;
        for (int i = 0, n = s.length(); i < n; ) {
            int codePoint = s.codePointAt(i);
            if (Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN) return true;
            i += Character.charCount(codePoint);
        }
        return false;
    }

    /**
     * Decimal separator of the default locale.
     */
    public static char getDecimalSeparator() {
        return DecimalFormatSymbols.getInstance().getDecimalSeparator();
    }

    // ---------------------------------------------------------------- trim, pad, sub strings

    @Nullable
    public static String trimToNull(@Nullable String s) {
        if (s == null) return null;
        String trimmed = s.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    public static String defaultIfNull(@Nullable String s, String defaultValue) {
        return s != null ? s : defaultValue;
    }

    /**
     * Trims every element in place; a null array or element is left as it is.
     */
    public static void trimElements(@Nullable String[] strings) {
        if (strings == null) return;
        for (int i = 0; i < strings.length; i++) {
            if (strings[i] != null) strings[i] = strings[i].trim();
        }
    }

    /**
     * Trims every element in place; an element that is empty after trimming becomes null.
     */
    public static void trimElementsToNull(String[] strings) {
        for (int i = 0; i < strings.length; i++) {
            strings[i] = trimToNull(strings[i]);
        }
    }

    public static String padLeft(String s, int length, char ch) {
        int n = length - s.length();
        if (n <= 0) return s;
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < n; i++) builder.append(ch);
        return builder.append(s).toString();
    }

    public static String padRight(String s, int length, char ch) {
        int n = length - s.length();
        if (n <= 0) return s;
        StringBuilder builder = new StringBuilder(length).append(s);
        for (int i = 0; i < n; i++) builder.append(ch);
        return builder.toString();
    }

    public static String space(int length) {
        return " ".repeat(length);
    }

    /**
     * The first length characters, or the whole text when it is shorter.
     */
    public static String left(String s, int length) {
        if (length <= 0) return "";
        return s.length() <= length ? s : s.substring(0, length);
    }

    /**
     * The text before the first ch, or the whole text when it has no ch.
     */
    public static String leftFrom(String s, char ch) {
        int index = s.indexOf(ch);
        return index == -1 ? s : s.substring(0, index);
    }

    /**
     * The text after the first ch, or null when the text has no ch.
     */
    @Nullable
    public static String rightFrom(String s, char ch) {
        int index = s.indexOf(ch);
        return index == -1 ? null : s.substring(index + 1);
    }

    /**
     * The text between the first start and the following end, or null when one is missing.
     */
    @Nullable
    public static String getTextBetween(String s, String start, String end) {
        int startIndex = s.indexOf(start);
        if (startIndex == -1) return null;
        startIndex += start.length();
        int endIndex = s.indexOf(end, startIndex);
        if (endIndex == -1) return null;
        return s.substring(startIndex, endIndex);
    }

    @Nullable
    public static String getTextBetweenChars(String s, char start, char end) {
        return getTextBetweenChars(s, start, end, 0);
    }

    /**
     * The text between the first start at or after fromIndex and the following end, or null when
     * one is missing.
     */
    @Nullable
    public static String getTextBetweenChars(String s, char start, char end, int fromIndex) {
        int startIndex = s.indexOf(start, fromIndex);
        if (startIndex == -1) return null;
        int endIndex = s.indexOf(end, startIndex + 1);
        if (endIndex == -1) return null;
        return s.substring(startIndex + 1, endIndex);
    }

    public static String removeCharacters(String s, char[] chars) {
        StringBuilder builder = null;
        for (int i = 0, n = s.length(); i < n; i++) {
            char c = s.charAt(i);
            if (CharArrayUtils.contains(chars, c)) {
                if (builder == null) builder = new StringBuilder(n).append(s, 0, i);
            } else if (builder != null) {
                builder.append(c);
            }
        }
        return builder == null ? s : builder.toString();
    }

    /**
     * Replaces every occurrence of the literal text (no regular expression).
     */
    public static String replaceAll(String s, String text, String replacement) {
        return s.replace(text, replacement);
    }

    /**
     * Replaces every tag, a name between startTag and endTag (e.g. %HOME%), with the translation
     * of the name. A start tag without end tag is kept as text.
     */
    public static String replaceTags(String s, char startTag, char endTag, Translator translator) throws ParseException {
        int startIndex = s.indexOf(startTag);
        if (startIndex == -1) return s;
        StringBuilder builder = new StringBuilder(s.length());
        int pos = 0;
        while (startIndex != -1) {
            int endIndex = s.indexOf(endTag, startIndex + 1);
            if (endIndex == -1) break;
            builder.append(s, pos, startIndex);
            builder.append(translator.translate(s.substring(startIndex + 1, endIndex)));
            pos = endIndex + 1;
            startIndex = s.indexOf(startTag, pos);
        }
        builder.append(s, pos, s.length());
        return builder.toString();
    }

    /**
     * "NullPointerException" gives "null pointer exception".
     */
    public static String fromCamelToLowerCaseWithSpaces(String s) {
        StringBuilder builder = new StringBuilder(s.length() + 8);
        for (int i = 0, n = s.length(); i < n; i++) {
            char c = s.charAt(i);
            if (Character.isUpperCase(c)) {
                if (i > 0 && !Character.isUpperCase(s.charAt(i - 1))) builder.append(' ');
                builder.append(Character.toLowerCase(c));
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    public static String toFirstLetterUppercase(String s) {
        if (s.isEmpty() || Character.isUpperCase(s.charAt(0))) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * 1 gives "1st", 2 "2nd", 3 "3rd", 11 "11th", 22 "22nd".
     */
    public static String toOrdinalString(int value) {
        int mod100 = Math.abs(value % 100);
        int mod10 = mod100 % 10;
        String suffix;
        if (mod100 >= 11 && mod100 <= 13) suffix = "th";
        else if (mod10 == 1) suffix = "st";
        else if (mod10 == 2) suffix = "nd";
        else if (mod10 == 3) suffix = "rd";
        else suffix = "th";
        return value + suffix;
    }

    public static String toBinHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0xf];
            chars[2 * i + 1] = HEX_DIGITS[bytes[i] & 0xf];
        }
        return new String(chars);
    }

    // ---------------------------------------------------------------- split and join

    /**
     * Splits on every separator; empty elements are kept, except with a space as separator, where
     * a run of spaces separates once and leading and trailing spaces are skipped.
     */
    public static String[] split(String s, char separator) {
        return split(s, separator, '\0');
    }

    /**
     * As {@link #split(String, char)}; in addition a separator between quote characters is part of
     * the element. The quotes themselves are removed and two quotes in a quoted element stand for
     * one. The quote '\0' means no quoting.
     */
    public static String[] split(String s, char separator, char quote) {
        ArrayList<String> result = new ArrayList<>();
        splitChars(s, 0, s.length(), separator, '\0', quote, separator == ' ', result);
        return result.toArray(EMPTY_STRING_ARRAY);
    }

    /**
     * Splits a line of encoded bytes into the result array, see {@link #split(String, char, char)}.
     * A character after the escape character is taken literally ('\0' for none). With
     * mergeSeparators a run of separators separates once and leading and trailing separators are
     * skipped.
     *
     * @return the number of elements; elements that do not fit in result are dropped
     */
    public static int split(byte[] bytes, int offset, int length, Charset charset, char separator, char escape, char quote, boolean mergeSeparators, String[] result) {
        String s = charset == StandardCharsets.ISO_8859_1 || isAscii(bytes, offset, length)
                ? new String(bytes, offset, length, StandardCharsets.ISO_8859_1)
                : new String(bytes, offset, length, charset);
        ArrayList<String> list = new ArrayList<>(result.length);
        splitChars(s, 0, s.length(), separator, escape, quote, mergeSeparators, list);
        int count = Math.min(list.size(), result.length);
        for (int i = 0; i < count; i++) result[i] = list.get(i);
        return count;
    }

    private static void splitChars(String s, int start, int end, char separator, char escape, char quote, boolean mergeSeparators, ArrayList<String> result) {
        StringBuilder element = new StringBuilder();
        boolean quoted = false;
        boolean elementStarted = false;
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            if (escape != '\0' && c == escape && i + 1 < end) {
                element.append(s.charAt(++i));
                elementStarted = true;
                continue;
            }
            if (quote != '\0' && c == quote) {
                if (quoted && i + 1 < end && s.charAt(i + 1) == quote) {
                    element.append(quote);
                    i++;
                } else {
                    quoted = !quoted;
                }
                elementStarted = true;
                continue;
            }
            if (c == separator && !quoted) {
                if (!mergeSeparators || elementStarted) result.add(element.toString());
                element.setLength(0);
                elementStarted = false;
                continue;
            }
            element.append(c);
            elementStarted = true;
        }
        if (!mergeSeparators || elementStarted) result.add(element.toString());
    }

    /**
     * Cuts a line in elements of blockSize characters; the last element may be shorter.
     */
    public static String[] split(String line, int blockSize) {
        int count = (line.length() + blockSize - 1) / blockSize;
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            result[i] = line.substring(i * blockSize, Math.min(line.length(), (i + 1) * blockSize));
        }
        return result;
    }

    /**
     * Cuts a line in elements of the given widths. Elements beyond the end of the line are empty.
     */
    public static String[] split(String line, int[] blockSizes) {
        String[] result = new String[blockSizes.length];
        int pos = 0;
        for (int i = 0; i < blockSizes.length; i++) {
            int start = Math.min(pos, line.length());
            int end = Math.min(pos + blockSizes[i], line.length());
            result[i] = line.substring(start, end);
            pos += blockSizes[i];
        }
        return result;
    }

    /**
     * The words of the text, separated by white space.
     */
    public static String[] splitToWords(String s) {
        String trimmed = s.trim();
        if (trimmed.isEmpty()) return EMPTY_STRING_ARRAY;
        return trimmed.split("\\s+");
    }

    /**
     * Lines separated by "\n", "\r\n" or "\r". An empty text gives one empty line.
     */
    public static String[] getLines(String s) {
        ArrayList<String> lines = new ArrayList<>();
        int start = 0;
        for (int i = 0, n = s.length(); i < n; i++) {
            char c = s.charAt(i);
            if (c == '\n' || c == '\r') {
                lines.add(s.substring(start, i));
                if (c == '\r' && i + 1 < n && s.charAt(i + 1) == '\n') i++;
                start = i + 1;
            }
        }
        lines.add(s.substring(start));
        return lines.toArray(EMPTY_STRING_ARRAY);
    }

    /**
     * Joins with ", ".
     */
    public static String join(Object[] array) {
        return join(array, 0, array.length, ", ");
    }

    public static String join(Object[] array, char separator) {
        return join(array, separator, '\0');
    }

    public static String join(Object[] array, String separator) {
        return join(array, 0, array.length, separator);
    }

    /**
     * Joins the elements from index start up to end. A null element is written as "null".
     */
    public static String join(Object[] array, int start, int end, String separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = start; i < end; i++) {
            if (i > start) builder.append(separator);
            builder.append(array[i]);
        }
        return builder.toString();
    }

    /**
     * Joins so that {@link #split(String, char, char)} gives the elements back: an element holding
     * the separator or the quote is put between quotes, with its quotes doubled. The quote '\0'
     * means no quoting.
     */
    public static String join(Object[] array, char separator, char quote) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) builder.append(separator);
            appendQuoted(builder, String.valueOf(array[i]), separator, quote);
        }
        return builder.toString();
    }

    public static String join(Collection<?> collection, char separator) {
        return join(collection.toArray(), separator);
    }

    public static String join(Collection<?> collection, char separator, char quote) {
        return join(collection.toArray(), separator, quote);
    }

    private static void appendQuoted(StringBuilder builder, String s, char separator, char quote) {
        if (quote == '\0' || s.indexOf(separator) == -1 && s.indexOf(quote) == -1) {
            builder.append(s);
            return;
        }
        builder.append(quote);
        for (int i = 0, n = s.length(); i < n; i++) {
            char c = s.charAt(i);
            if (c == quote) builder.append(quote);
            builder.append(c);
        }
        builder.append(quote);
    }

    // ---------------------------------------------------------------- numbers

    public static String toString(int value) {
        return Integer.toString(value);
    }

    public static String toString(long value) {
        return Long.toString(value);
    }

    public static int parseInt(String s) {
        return Integer.parseInt(s);
    }

    public static float parseFloat(String s) {
        return Float.parseFloat(s);
    }

    public static float parseFloat(String s, char decimalSeparator) {
        return Float.parseFloat(decimalSeparator == '.' ? s : s.replace(decimalSeparator, '.'));
    }

    public static double parseDouble(String s) {
        return Double.parseDouble(s);
    }

    /**
     * Parses Latin (one byte per character) text; white space around the number is skipped.
     *
     * @throws NumberFormatException when the text is no number
     */
    public static double parseDouble(byte[] bytes, int offset, int length, char decimalSeparator) {
        String s = new String(bytes, offset, length, StandardCharsets.ISO_8859_1);
        return Double.parseDouble(decimalSeparator == '.' ? s : s.replace(decimalSeparator, '.'));
    }

    public static double tryParseDouble(byte[] bytes, int offset, int length, char decimalSeparator, double defaultValue) {
        try {
            return parseDouble(bytes, offset, length, decimalSeparator);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Parses the characters from start up to end, or returns defaultValue when they are no int.
     */
    public static int tryParseInt(String s, int start, int end, int defaultValue) {
        try {
            return Integer.parseInt(s, start, end, 10);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long tryParseLong(String s, long defaultValue) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Number of decimal digits of the absolute value; 0 has one digit.
     */
    public static int getNumberOfDigits(long value) {
        if (value == Long.MIN_VALUE) return 19;
        long abs = Math.abs(value);
        int digits = 1;
        while (abs >= 10) {
            abs /= 10;
            digits++;
        }
        return digits;
    }

    /**
     * Number of characters after the decimal separator, 0 when there is none.
     */
    public static int getNumberOfDecimals(String s, char decimalSeparator) {
        int index = s.indexOf(decimalSeparator);
        return index == -1 ? 0 : s.length() - index - 1;
    }

    public static int getNumberOfDecimals(byte[] bytes, int offset, int length, char decimalSeparator) {
        for (int i = offset, end = offset + length; i < end; i++) {
            if (bytes[i] == decimalSeparator) return end - i - 1;
        }
        return 0;
    }

    /**
     * Resolution of a number as written, e.g. 1 for "12", 0.01 for "12.34" and 0.0001 for "1.5E-3".
     */
    public static float getValueResolution(byte[] bytes, int offset, int length, char decimalSeparator) {
        int end = offset + length;
        int exponentIndex = -1;
        int separatorIndex = -1;
        for (int i = offset; i < end; i++) {
            byte b = bytes[i];
            if (b == 'e' || b == 'E') {
                exponentIndex = i;
                break;
            }
            if (b == decimalSeparator) separatorIndex = i;
        }
        int mantissaEnd = exponentIndex == -1 ? end : exponentIndex;
        int decimals = separatorIndex == -1 ? 0 : mantissaEnd - separatorIndex - 1;
        int exponent = 0;
        if (exponentIndex != -1) {
            String exponentText = new String(bytes, exponentIndex + 1, end - exponentIndex - 1, StandardCharsets.ISO_8859_1).trim();
            if (exponentText.startsWith("+")) exponentText = exponentText.substring(1);
            exponent = Integer.parseInt(exponentText);
        }
        return (float) Math.pow(10, exponent - decimals);
    }

    /**
     * Decimals needed to write values of the given resolution: 0 for 1 or more, 2 for 0.01, 1 for
     * 0.5. An unknown (NaN, 0 or infinite) or very fine resolution gives Integer.MAX_VALUE.
     */
    public static int getMaxNumberOfDecimalsFromResolution(float resolution) {
        if (!(resolution > 0f) || Float.isInfinite(resolution)) return Integer.MAX_VALUE;
        double scaled = resolution;
        for (int decimals = 0; decimals <= 18; decimals++) {
            if (Math.abs(scaled - Math.rint(scaled)) <= scaled * 1e-5) return decimals;
            scaled *= 10;
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Writes the value rounded (half up) to maxDecimals decimals; trailing zeros are dropped down to
     * minDecimals decimals. The float is taken as its shortest decimal form, so 0.1f gives "0.1".
     * The buffer is the work space; a longer result gets its own.
     */
    public static String format(float value, char decimalSeparator, int minDecimals, int maxDecimals, char[] buffer) {
        if (Float.isNaN(value) || Float.isInfinite(value)) return Float.toString(value);
        return format(new BigDecimal(Float.toString(value)), decimalSeparator, minDecimals, maxDecimals, buffer);
    }

    public static String format(double value, char decimalSeparator, int minDecimals, int maxDecimals, char[] buffer) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return Double.toString(value);
        return format(new BigDecimal(Double.toString(value)), decimalSeparator, minDecimals, maxDecimals, buffer);
    }

    /**
     * Writes the value as Latin bytes at offset, see {@link #format(float, char, int, int, char[])}
     * with '.' as separator.
     *
     * @return the offset after the written text
     */
    public static int format(byte[] bytes, int offset, float value, int minDecimals, int maxDecimals) {
        String s = format(value, '.', minDecimals, maxDecimals, new char[32]);
        copyLatinBytes(s, 0, s.length(), bytes, offset);
        return offset + s.length();
    }

    private static String format(BigDecimal value, char decimalSeparator, int minDecimals, int maxDecimals, char[] buffer) {
        BigDecimal rounded = value.setScale(maxDecimals, RoundingMode.HALF_UP);
        String plain = rounded.toPlainString();
        if (rounded.signum() == 0 && plain.charAt(0) == '-') plain = plain.substring(1);
        int length = plain.length();
        if (maxDecimals > minDecimals) {
            int separatorIndex = plain.indexOf('.');
            int minLength = minDecimals == 0 ? separatorIndex : separatorIndex + 1 + minDecimals;
            while (length > minLength && plain.charAt(length - 1) == '0') length--;
            if (length == separatorIndex + 1) length--;
        }
        char[] chars = buffer.length >= length ? buffer : new char[length];
        plain.getChars(0, length, chars, 0);
        if (decimalSeparator != '.') {
            for (int i = 0; i < length; i++) {
                if (chars[i] == '.') chars[i] = decimalSeparator;
            }
        }
        return new String(chars, 0, length);
    }

    // ---------------------------------------------------------------- Latin strings and interning

    /**
     * True when the string is stored with one byte per character (ISO-8859-1).
     */
    public static boolean isLatin(String s) {
        byte[] value = ReflectionUtils.get(s, STRING_VALUE_FIELD_OFFSET);
        return value.length == s.length();
    }

    public static boolean isAscii(byte[] bytes, int offset, int length) {
        for (int i = offset, end = offset + length; i < end; i++) {
            if (bytes[i] < 0) return false;
        }
        return true;
    }

    /**
     * Copies the characters from start up to end as one byte each (the low 8 bits), for Latin text.
     */
    @SuppressWarnings("deprecation")
    public static void copyLatinBytes(String s, int start, int end, byte[] dst, int dstOffset) {
        s.getBytes(start, end, dst, dstOffset);
    }

    /**
     * Length of the modified UTF-8 encoding that DataOutput.writeUTF writes.
     */
    public static int getUtfLen(String s) {
        int length = 0;
        for (int i = 0, n = s.length(); i < n; i++) {
            char c = s.charAt(i);
            if (c >= 0x0001 && c <= 0x007F) length++;
            else if (c > 0x07FF) length += 3;
            else length += 2;
        }
        return length;
    }

    /**
     * String.hashCode, 0 for null.
     */
    public static int hash(@Nullable String s) {
        return s == null ? 0 : s.hashCode();
    }

    /**
     * 64-bit hash of Latin text, as String.hashCode but with a long and an odd seed. 0 is never
     * returned, so it can mean "no text".
     */
    public static long hash64(String s) {
        long hash = 1125899906842597L;
        for (int i = 0, n = s.length(); i < n; i++) {
            hash = 31L * hash + (s.charAt(i) & 0xff);
        }
        return hash == 0 ? 1 : hash;
    }

    /**
     * A String with few characters is replaced by a smaller {@link CompactString} (String4 ..
     * String43) when it is Latin; other strings are returned as they are.
     */
    public static CharSequence tryCompact(String s) {
        int length = s.length();
        if (length > 43 || !isLatin(s)) return s;
        if (length <= 4) return String4.tryCompact(s);
        if (length <= 11) return new String11(s);
        if (length <= 19) return new String19(s);
        if (length <= 27) return new String27(s);
        if (length <= 35) return new String35(s);
        return new String43(s);
    }

    /**
     * Returns the interned instance equal to s, so equal strings share one instance. The table
     * is emptied by {@link #clearInternedStrings()}.
     */
    public static String intern(String s) {
        String[] bucket = INTERNED_STRINGS.get(s.hashCode());
        if (bucket != null) {
            for (String interned : bucket) {
                if (interned.equals(s)) return interned;
            }
        }
        String[] newBucket = INTERNED_STRINGS.compute(s.hashCode(), (hash, strings) -> {
            if (strings == null) return new String[]{s};
            for (String interned : strings) {
                if (interned.equals(s)) return strings;
            }
            String[] result = Arrays.copyOf(strings, strings.length + 1);
            result[strings.length] = s;
            return result;
        });
        for (String interned : newBucket) {
            if (interned.equals(s)) return interned;
        }
        throw new IllegalStateException();
    }

    /**
     * The interned string with the given String.hashCode whose characters are the given Latin
     * bytes, or null when there is none.
     */
    @Nullable
    public static String getInternFromLatin(int hash, byte[] bytes, int offset, int length) {
        String[] bucket = INTERNED_STRINGS.get(hash);
        if (bucket == null) return null;
        for (String interned : bucket) {
            if (interned.length() != length || !isLatin(interned)) continue;
            byte[] value = ReflectionUtils.get(interned, STRING_VALUE_FIELD_OFFSET);
            if (Arrays.equals(value, 0, length, bytes, offset, offset + length)) return interned;
        }
        return null;
    }

    /**
     * True for null and for the instance that {@link #intern(String)} returns.
     */
    public static boolean isIntern(@Nullable String s) {
        if (s == null) return true;
        String[] bucket = INTERNED_STRINGS.get(s.hashCode());
        if (bucket == null) return false;
        for (String interned : bucket) {
            if (interned == s) return true;
        }
        return false;
    }

    public static void clearInternedStrings() {
        INTERNED_STRINGS.clear();
    }

    /**
     * Parses the text as IOUtils.parse parses a stream; XML text is read as UTF-8.
     */
    public static <H> void parse(String text, String virtualFileName, nl.ixvodex.util.io.Parser<H> parser, H holder) throws java.io.IOException {
        IOUtils.parse(new java.io.ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), virtualFileName, parser, holder);
    }
}
