/*
 * Pins down, by example inputs and expected outputs, how the shared text helpers behave: splitting
 * and joining with quotes, trimming and substring lookups, number parsing and formatting, Latin-1
 * compaction and interning, char ranges and wildcard matching. Each test calls the static helpers
 * directly and checks the results with JUnit asserts. The only state shared between tests is the
 * intern table, which the interning test clears before and after it uses it.
 */
package nl.ixvodex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import org.junit.Rule;
import org.junit.Test;

public class TextUtilsTest {
    /**
     * JUnit applies a method-level rule around each test, and it requires the field to be public
     * and non-static.
     */
    @Rule
    public final TestSupport testSupport = new TestSupport();


    @Test
    public void splitKeepsEmptyElementsAndHonoursQuotes() {
        // With a comma separator every comma ends an element. Two adjacent commas give an empty
        // string and a trailing comma gives a final empty element, so "a,,b," yields four
        // elements.
        assertArrayEquals(new String[]{"a", "", "b", ""}, TextUtils.split("a,,b,", ','));
        // A space separates once, however many there are.
        assertArrayEquals(new String[]{"#ifTableExists", "Foo"}, TextUtils.split("  #ifTableExists   Foo ", ' '));
        // Quotes protect the separator and are removed; a doubled quote stands for one quote.
        assertArrayEquals(new String[]{"x", "a,b", "say \"hi\""}, TextUtils.split("x,\"a,b\",\"say \"\"hi\"\"\"", ',', '"'));
    }

    @Test
    public void joinQuotesWhatSplitReadsBack() {
        String[] elements = {"plain", "with space", "a \"quote\""};
        String joined = TextUtils.join(elements, ' ', '"');
        // Elements holding the separator are wrapped in quotes and each inner quote is doubled, so
        // a "quote" becomes "a ""quote""" in quotes, while "plain" stays bare.
        assertEquals("plain \"with space\" \"a \"\"quote\"\"\"", joined);
        // Splitting with the same separator and quote must give the original array back, which
        // ties join and split together.
        assertArrayEquals(elements, TextUtils.split(joined, ' ', '"'));
        // The object overload joins the elements' string forms. The range overload takes the start
        // inclusive and the end exclusive, so 1 to 3 picks "b" and "c".
        assertEquals("1, 2, 3", TextUtils.join(new Object[]{1, 2, 3}, ", "));
        assertEquals("b,c", TextUtils.join(new Object[]{"a", "b", "c", "d"}, 1, 3, ","));
    }

    @Test
    public void splitBytesIntoGivenArray() {
        byte[] line = "  1.5  2.5 x ".getBytes(StandardCharsets.ISO_8859_1);
        String[] result = new String[4];
        // Leading, repeated and trailing spaces give no empty elements here, so three tokens are
        // found. The return value is the number written into the caller's array.
        int count = TextUtils.split(line, 0, line.length, StandardCharsets.ISO_8859_1, ' ', (char) 0, '"', true, result);
        assertEquals(3, count);
        // The fourth slot keeps its initial null because only three elements were written.
        assertArrayEquals(new String[]{"1.5", "2.5", "x", null}, result);
    }

    @Test
    public void trimAndSubstringRules() {
        // Input that is only whitespace, tab included, gives null rather than an empty string.
        // Inner spaces survive the trim.
        assertNull(TextUtils.trimToNull("  \t"));
        assertEquals("a b", TextUtils.trimToNull(" a b "));
        // The length is clamped: a count beyond the string gives the whole string, and a negative
        // count gives an empty one.
        assertEquals("abc", TextUtils.left("abc", 10));
        assertEquals("", TextUtils.left("abc", -1));
        // The string is cut at the first '=', so "1=2=3" gives "2=3". When the char is absent,
        // rightFrom gives null but leftFrom gives the whole string.
        assertEquals("2=3", TextUtils.rightFrom("1=2=3", '='));
        assertNull(TextUtils.rightFrom("123", '='));
        assertEquals("123", TextUtils.leftFrom("123", '='));
        // Only the text up to the next end marker is returned, so the trailing ";x" is excluded.
        assertEquals("dbhost,1500", TextUtils.getTextBetween("data source=dbhost,1500;x", "data source=", ";"));
        // The search starts at index 5, past "<?xml", and takes the text between the next pair of
        // quote chars.
        assertEquals("UTF-8", TextUtils.getTextBetweenChars("<?xml encoding=\"UTF-8\"?>", '"', '"', 5));
        assertEquals("007", TextUtils.padLeft("7", 3, '0'));
        assertTrue(TextUtils.endsWithIgnoreCase("FILE.GZ", ".gz"));
        // A null string yields false rather than an exception.
        assertFalse(TextUtils.endsWithIgnoreCase(null, ".gz"));
        // The match is case-insensitive. "SELECT a" is eight chars, so the space before "from"
        // sits at index 8.
        assertEquals(8, TextUtils.indexOfIgnoreCase("SELECT a from t", " FROM ", 0));
        // "\r\n" counts as one line break, but "\n" followed by "\r" counts as two, which leaves
        // an empty line between b and c.
        assertArrayEquals(new String[]{"a", "b", "", "c"}, TextUtils.getLines("a\r\nb\n\rc"));
        // Each capital starts a new lower-case word.
        assertEquals("null pointer exception", TextUtils.fromCamelToLowerCaseWithSpaces("NullPointerException"));
        // 11 takes "th" even though it ends in 1, while 22 takes "nd".
        assertEquals("11th", TextUtils.toOrdinalString(11));
        assertEquals("22nd", TextUtils.toOrdinalString(22));
    }

    @Test
    public void replaceTagsTranslatesEachTag() throws ParseException {
        // The tag %HOME% is replaced by the lookup result. The last '%' has no closing tag char,
        // so it stays in the text.
        assertEquals("/home/me/region/x%", TextUtils.replaceTags("%HOME%/region/x%", '%', '%', name -> name.equals("HOME") ? "/home/me" : null));
    }

    @Test
    public void numbersAreParsedAndFormatted() {
        // The decimal separator is a parameter, so "1,25" reads as 1.25.
        assertEquals(1.25f, TextUtils.parseFloat("1,25", ','), 0f);
        byte[] bytes = " 12.5 ".getBytes(StandardCharsets.ISO_8859_1);
        // Spaces around the number in the byte range are skipped.
        assertEquals(12.5, TextUtils.parseDouble(bytes, 0, bytes.length, '.'), 0);
        // The try variants return the given default instead of failing. With end 3, "12a" fails;
        // with end 2, only "12" is read.
        assertEquals(-1.0, TextUtils.tryParseDouble(new byte[]{'x'}, 0, 1, '.', -1.0), 0);
        assertEquals(-1, TextUtils.tryParseInt("12a", 0, 3, -1));
        assertEquals(12, TextUtils.tryParseInt("12a", 0, 2, -1));
        // Rounded to the maximum, trailing zeros dropped down to the minimum decimals.
        assertEquals("1.5", TextUtils.format(1.5f, '.', 1, 1, new char[8]));
        // 20.04 rounded to a maximum of one decimal is 20.0. With a minimum of zero decimals, the
        // zero and the separator both go.
        assertEquals("20", TextUtils.format(20.04f, '.', 0, 1, new char[8]));
        // Even with a maximum of 18 decimals, 0.1f prints as "0,10": the far decimals of the
        // float's binary value do not appear, and zeros are cut down to the minimum of two.
        assertEquals("0,10", TextUtils.format(0.1f, ',', 2, 18, new char[30]));
        // -3.125 rounds away from zero to -3.13. A two-char buffer still yields the five-char
        // result.
        assertEquals("-3.13", TextUtils.format(-3.125, '.', 0, 2, new char[2]));
        byte[] line = new byte[10];
        // The byte overload writes from offset 2 and returns the end offset, so the text spans
        // from 2 to end.
        int end = TextUtils.format(line, 2, 2.5f, 0, 3);
        assertEquals("2.5", new String(line, 2, end - 2, StandardCharsets.ISO_8859_1));
        // A resolution of 0.01 needs two decimals, and an infinite resolution gives
        // Integer.MAX_VALUE.
        assertEquals(2, TextUtils.getMaxNumberOfDecimalsFromResolution(0.01f));
        assertEquals(Integer.MAX_VALUE, TextUtils.getMaxNumberOfDecimalsFromResolution(Float.POSITIVE_INFINITY));
        byte[] number = "1.5E-3".getBytes(StandardCharsets.ISO_8859_1);
        // The mantissa 1.5 has one decimal digit, worth 0.1, and the exponent -3 scales it to
        // 1e-4.
        assertEquals(1e-4f, TextUtils.getValueResolution(number, 0, number.length, '.'), 1e-10f);
        // The minus sign is not counted, and even the one value whose negation overflows gives 19.
        assertEquals(19, TextUtils.getNumberOfDigits(Long.MIN_VALUE));
    }

    @Test
    public void latinStringsAreCompactedAndInterned() {
        String latin = "caf\u00e9 au lait";
        assertTrue(TextUtils.isLatin(latin));
        assertFalse(TextUtils.isLatin("\u20ac 5"));
        byte[] bytes = new byte[latin.length() + 1];
        // One byte per char is written, starting at offset 1, and decoding as ISO-8859-1 gives the
        // original text back.
        TextUtils.copyLatinBytes(latin, 0, latin.length(), bytes, 1);
        assertEquals(latin, new String(bytes, 1, latin.length(), StandardCharsets.ISO_8859_1));

        // A Latin string is turned into a CompactString. TextUtils.equals compares by content in
        // either argument order, and a case change in the last char makes the strings unequal.
        CharSequence compact = TextUtils.tryCompact(latin);
        assertTrue(compact instanceof CompactString);
        assertTrue(TextUtils.equals(compact, latin));
        assertTrue(TextUtils.equals(latin, compact));
        assertFalse(TextUtils.equals(TextUtils.tryCompact("caf\u00e9 au laiT"), latin));

        // The intern table is static, so it is cleared first to keep this test independent of
        // others.
        TextUtils.clearInternedStrings();
        String interned = TextUtils.intern(new String("NETS"));
        // Two distinct String objects with the same text intern to one instance.
        assertSame(interned, TextUtils.intern(new String("NETS")));
        assertTrue(TextUtils.isIntern(interned));
        byte[] ascii = "xNETS".getBytes(StandardCharsets.ISO_8859_1);
        // The lookup uses a precomputed String hash and a Latin-1 byte range, here skipping the
        // leading 'x', and returns the interned instance. Text that was never interned gives null.
        assertSame(interned, TextUtils.getInternFromLatin("NETS".hashCode(), ascii, 1, 4));
        assertNull(TextUtils.getInternFromLatin("NETX".hashCode(), "NETX".getBytes(StandardCharsets.ISO_8859_1), 0, 4));
        // Clearing again leaves no interned strings for later tests.
        TextUtils.clearInternedStrings();
        assertFalse(TextUtils.isIntern(interned));
    }

    @Test
    public void charRangeStartsAtTheMinimum() {
        // Both ends are inclusive. The step form counts up from the minimum by 2, so '3' to '9'
        // gives 3, 5, 7, 9.
        assertArrayEquals(new char[]{'a', 'b', 'c'}, CharArrayUtils.create('a', 'c'));
        assertArrayEquals(new char[]{'3', '5', '7', '9'}, CharArrayUtils.create('3', '9', 2));
    }

    @Test
    public void wildcardSegmentsAfterAStar() {
        // The last segment must end the input, also when it occurs earlier as well.
        assertTrue(new WildcardPattern("*.txt").matches("a.txt.txt"));
        // Segments with non-Latin chars work too. The euro sign occurs at both ends of the input,
        // and the match must use the last one.
        assertTrue(new WildcardPattern("*\u20ac").matches("\u20acx\u20ac"));
        // A segment starting with '?' may match right where the star stops.
        assertTrue(new WildcardPattern("a*?c").matches("abc"));
        // The true argument makes the match ignore case.
        assertTrue(new WildcardPattern("A*?C", true).matches("abc"));
    }
}
