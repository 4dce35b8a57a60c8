/*
 * Exercises the list and array builders, the Deduplicator, argument checks, FastDateFormat and
 * FastGregorianCalendar, TimeUnit and DateUtils text output, and typed Properties with their
 * marshalling. Each test builds its data through the Clasz entries or the classes' own factories
 * and compares it with plain arrays, java.util types or GregorianCalendar as a reference. The
 * property test ends with a round trip: a string table is filled from the keys and string values,
 * two sets are written against it, and reading them back in the same order must give equal
 * properties.
 */
package nl.ixvodex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.FastBufferedOutputStream;

import org.junit.Rule;
import org.junit.Test;

/**
 * Unmodifiable lists and builders, argument validation, fast date format and time units, and typed
 * properties, each through the classes the library itself uses them from.
 */
public class UtilJobsTest {
    @Rule
    public final TestSupport testSupport = new TestSupport();


    @Test
    public void primitiveListBuildersAndDeduplication() {
        // 40 values fill the first array of 10 and a chunk of 15 before the last array.
        DoubleListBuilder builder = Clasz.doubles.newListBuilder();
        double[] expected = new double[40];
        // Each value is stored in expected and added to the builder in one expression, so both
        // hold i * 0.5 for i from 0 to 39.
        for (int i = 0; i < 40; i++) builder.add(expected[i] = i * 0.5);
        assertEquals(40, builder.size());
        DoubleUnmodifiableList list = builder.build();
        // The built list must equal, and hash like, a list made from the plain array.
        assertEquals(Clasz.doubles.list(expected), list);
        assertEquals(Clasz.doubles.list(expected).hashCode(), list.hashCode());
        assertTrue(list.contains(19.5));
        // 20 is beyond the largest value, 39 * 0.5 = 19.5.
        assertFalse(list.contains(20));
        assertArrayEquals(expected, list.stream().toArray(), 0);
        try {
            builder.size();
            fail("a builder whose chunks were merged must be cleared before reuse");
        } catch (IllegalStateException expectedException) {
            // the builder refuses until clear()
        }
        // After clear the builder starts over and can build again.
        builder.clear();
        builder.add(1.5);
        assertEquals(Clasz.doubles.list(1.5), builder.build());

        // list() copies, so a later write to the caller's array does not show through.
        double[] values = {1, 2};
        DoubleUnmodifiableList copied = Clasz.doubles.list(values);
        values[0] = 9;
        assertEquals(1, copied.get(0), 0);

        LongListBuilder longs = Clasz.longs.newListBuilder();
        // addAll takes a whole array in one call.
        longs.addAll(new long[]{3, 4, 5});
        assertEquals(Clasz.longs.list(3, 4, 5), longs.build());
        // An empty builder returns the shared empty list instance itself.
        assertSame(Clasz.shorts.emptyList(), Clasz.shorts.newListBuilder().build());

        Deduplicator deduplicator = new Deduplicator();
        double[] withNaN = {1, Double.NaN};
        assertSame(withNaN, deduplicator.internArray(withNaN));
        // An equal array holding NaN still maps to the first instance, so NaN counts as equal to
        // NaN for interning.
        assertSame(withNaN, deduplicator.internArray(new double[]{1, Double.NaN}));
        long[] times = {10, 20, 30};
        assertSame(times, deduplicator.internArray(times));
        // The first array seen becomes the canonical one, and later equal arrays return it.
        assertSame(times, deduplicator.internArray(new long[]{10, 20, 30}));
        short[] flags = {7};
        assertSame(flags, deduplicator.internArray(flags));
        assertSame(flags, deduplicator.internArray(new short[]{7}));
        // Different content yields a different instance.
        assertNotSame(flags, deduplicator.internArray(new short[]{8}));

        // The generic builder through the stream collector, read back as a java.util.Collection.
        UnmodifiableList<String> names = Stream.of("a", "b", "c").collect(Clasz.strings.toList());
        assertEquals(3, names.size());
        // UnmodifiableListCollection exposes the list as a java.util collection so ArrayList can
        // copy it.
        assertEquals(List.of("a", "b", "c"), new ArrayList<>(new UnmodifiableListCollection<>(names)));
    }

    @Test
    public void arrayBuildersBuildAgainAndCollectorsKeepOrder() {
        // 30 values park the first array of 10 as a chunk; building twice gives the same array.
        CharArrayBuilder chars = Clasz.chars.newArrayBuilder();
        BooleanArrayBuilder booleans = Clasz.booleans.newArrayBuilder();
        for (int i = 0; i < 30; i++) {
            chars.add((char) ('a' + i % 26));
            booleans.add(i % 3 == 0);
        }
        char[] firstChars = chars.build();
        // Building twice in a row gives equal arrays, so build leaves the array builder usable,
        // unlike the list builder above.
        assertArrayEquals(firstChars, chars.build());
        boolean[] firstBooleans = booleans.build();
        assertArrayEquals(firstBooleans, booleans.build());
        chars.add('!');
        // Adding after a build still works: 30 values plus one give 31.
        assertEquals(31, chars.build().length);

        // A parallel stream still collects in encounter order.
        Integer[] expected = new Integer[1000];
        for (int i = 0; i < expected.length; i++) expected[i] = i;
        // Both the array and the list collectors must keep encounter order for 1000 boxed
        // integers, even when the parallel stream splits the work.
        assertArrayEquals(expected, Stream.of(expected).parallel().collect(Clasz.boxedIntegers.toArray()));
        assertEquals(List.of(expected), new ArrayList<>(new UnmodifiableListCollection<>(Stream.of(expected).parallel().collect(Clasz.boxedIntegers.toList()))));
    }

    @Test
    public void argumentChecksNameTheFailingPosition() {
        try {
            // A null array fails the first argument check, and the message names the position as
            // an ordinal.
            Clasz.doubles.resizeArray(null, 3);
            fail("null array accepted");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Null not allowed for 1st check"));
            // The checker's own frames are cut off, so the trace starts at the checked method.
            assertEquals("resizeArray", e.getStackTrace()[0].getMethodName());
        }
        try {
            // A negative length fails the second check, and the message shows the comparison "-1 <
            // 0".
            Clasz.doubles.resizeArray(new double[2], -1);
            fail("negative length accepted");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("-1 < 0 for 2nd check"));
        }

        // An empty range may sit at the very end of the array; a non-empty one may not.
        Arguments.require.notNullArrayWithValidPosLength(new double[5], 5, 0);
        try {
            // With pos 5 and length 1, the range would start at index 5 of a five-element array.
            Arguments.require.notNullArrayWithValidPosLength(new double[5], 5, 1);
            fail("range past the end accepted");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("pos 5 >= array.length 5"));
        }
        try {
            // The predicate is true, so not fails. The message shows at most three elements,
            // followed by "...".
            Arguments.require.not(a -> true, new String[]{"a", "b", "c", "d"});
            fail("predicate ignored");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("not a,b,c,... for 1st check"));
        }
    }

    @Test
    public void fastDateFormatFormatsAndParsesOnBothPaths() throws ParseException {
        FastDateFormat format = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss", TimeZoneUtils.GMT, Locale.US, null);
        // Months are one-based here: 2 gives February, as the formatted text shows.
        long t1 = DateUtils.getTime(2020, 2, 28, 23, 59, 30);
        // The second call takes the fast path that patches only the changed fields, here across a day.
        assertEquals("2020-02-28 23:59:30", format.format(t1));
        // 30 seconds later crosses midnight into the leap day, 29 February.
        assertEquals("2020-02-29 00:00:00", format.format(t1 + 30_000));
        assertEquals(t1, format.parseToMillis("2020-02-28 23:59:30"));
        assertEquals(t1 + 30_000, format.parseToMillis("2020-02-29 00:00:00"));
        // The last parse went through the fast path.
        assertTrue(format.wasParseFast());
        try {
            // The 'x' stands where a digit of the day should be.
            format.parseToMillis("2020-02-2x 00:00:00");
            fail("bad digit accepted");
        } catch (ParseException expected) {
            // the fast parser falls back to the slow one, which reports the text and pattern
            assertTrue(expected.getMessage(), expected.getMessage().contains("yyyy-MM-dd HH:mm:ss"));
        }

        // With kk midnight is 24:00 of the day before, both ways.
        FastDateFormat kk = FastDateFormat.getInstance("yyyy-MM-dd kk:mm", TimeZoneUtils.GMT, Locale.US, null);
        // Midnight GMT at the start of 2 January 2020.
        long midnight = DateUtils.getTime(2020, 1, 2);
        // With kk hours run from 1 to 24, so midnight prints as 24:00 on 1 January and one hour
        // later as 01:00 on 2 January.
        assertEquals("2020-01-01 24:00", kk.format(midnight));
        assertEquals("2020-01-02 01:00", kk.format(midnight + 3_600_000));
        assertEquals(midnight, kk.parseToMillis("2020-01-01 24:00"));

        // pppp names the part of the day, each six hours long.
        FastDateFormat dayPart = FastDateFormat.getInstance("yyyy-MM-dd pppp", TimeZoneUtils.GMT, Locale.US, null);
        // 14 hours after midnight falls in the third six-hour part, from 12:00 to 18:00.
        assertEquals("2020-01-02 afternoon", dayPart.format(midnight + 14 * 3_600_000));

        try {
            // The week-year letters YYYY are refused when the format is created, with a message
            // starting with Config.Error.
            FastDateFormat.getInstance("YYYY-MM-dd", TimeZoneUtils.GMT, Locale.US, null);
            fail("week year pattern accepted");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().startsWith("Config.Error"));
        }
    }

    @Test
    public void fastCalendarStepsKeepTheRelatedFieldsInLine() {
        FastGregorianCalendar calendar = new FastGregorianCalendar(TimeZoneUtils.GMT, Locale.US);
        // 15 March 2021, 10:00 GMT.
        calendar.setTimeInMillis(DateUtils.getTime(2021, 3, 15, 10, 0, 0));
        // Each step takes the fast path, which patches the computed fields instead of recomputing them.
        calendar.add(Calendar.HOUR_OF_DAY, 5);
        calendar.set(Calendar.AM_PM, Calendar.AM);
        calendar.add(Calendar.MONTH, 1);
        calendar.set(Calendar.MONTH, Calendar.MAY);
        GregorianCalendar expected = new GregorianCalendar(TimeZoneUtils.GMT, Locale.US);
        // A GregorianCalendar set to the same instant is the reference for the derived fields.
        expected.setTimeInMillis(calendar.getTimeInMillis());
        // Traced: 10:00 plus 5 hours is 15:00; setting AM gives 03:00; one month on is 15 April;
        // setting MAY gives 15 May, 03:00.
        assertEquals(DateUtils.getTime(2021, 5, 15, 3, 0, 0), calendar.getTimeInMillis());
        for (int field : new int[]{Calendar.HOUR_OF_DAY, Calendar.HOUR, Calendar.AM_PM, Calendar.DAY_OF_YEAR, Calendar.DAY_OF_WEEK})
            assertEquals(expected.get(field), calendar.get(field));
    }

    @Test
    public void timeUnitsAndDurationText() {
        // 7,200,000 ms is a whole number of hours, which gives HOUR. 90,000 ms is 1.5 minutes, so
        // SECOND is the largest unit that divides it evenly. For 0, the second argument comes
        // back.
        assertSame(TimeUnit.HOUR, TimeUnit.getLargestUnit(7_200_000L, TimeUnit.MINUTE));
        assertSame(TimeUnit.SECOND, TimeUnit.getLargestUnit(90_000L, TimeUnit.HOUR));
        assertSame(TimeUnit.MINUTE, TimeUnit.getLargestUnit(0L, TimeUnit.MINUTE));
        assertSame(TimeUnit.DAY, TimeUnit.get("day"));
        assertSame(TimeUnit.MINUTE, TimeUnit.getByCharId('N'));
        assertSame(TimeUnit.HOUR, TimeUnit.getByIntId(3));
        // A month has no fixed length in millis, and MONTH returns Long.MIN_VALUE.
        assertEquals(Long.MIN_VALUE, TimeUnit.MONTH.getMillis());

        Map<TimeUnit, Integer> parts = TimeUnit.splitIntoUnits(400 * TimeUnit.DAY_MILLIS + TimeUnit.HOUR_MILLIS);
        // Only nonzero parts appear, largest unit first.
        assertEquals("{year=1, month=1, day=4, hour=1}", parts.toString());
        // A negative span splits into negative parts: -90 seconds is -1 minute and -30 seconds.
        assertEquals("{minute=-1, second=-30}", TimeUnit.splitIntoUnits(-90_000L).toString());

        // relativeTimeToString keeps the unit word singular, as in "2 hour".
        assertEquals("2 hour", DateUtils.relativeTimeToString(2 * DateUtils.MILLIS_PER_HOUR));
        assertEquals("-1 day", DateUtils.relativeTimeToString(-DateUtils.MILLIS_PER_DAY));
        // formatDuration writes plural words: 150 minutes is 2 hours and 30 minutes.
        assertEquals("2 hours 30 minutes", DateUtils.formatDuration(Duration.ofMinutes(150)));
        // 1234 ms shows seconds with one decimal. 90,061,000 ms is 86,400,000 + 3,600,000 + 60,000
        // + 1,000, so it prints as 1d 1h 1m 1s.
        assertEquals("1.2s", DateUtils.formatTimeSpanMillis(1234));
        assertEquals("1d 1h 1m 1s", DateUtils.formatTimeSpanMillis(90_061_000));
        // The sign is written once, in front.
        assertEquals("-1m 1s", DateUtils.formatRelativeMillis(-61_000));
        // Windows FILETIME counts 100 ns from 1601-01-01.
        assertEquals(1, DateUtils.toTimeFromMicrosoftWindowFileTime(116_444_736_000_010_000L));
    }

    @Test
    public void typedPropertiesBuildReadAndMarshall() throws Exception {
        long t0 = DateUtils.getTime(2020, 1, 1);
        // count is first added as 3 and then replaced by putInt, so five keys remain and count
        // reads 4.
        Properties properties = new Properties.Builder()
                .addString("name", "Lobith").addInt("count", 3).addDouble("level", 12.5)
                .addBoolean("active", true).addDateTime("t0", t0).putInt("count", 4)
                .build();
        assertEquals(5, properties.size());
        assertEquals(4, properties.getInt("count"));
        assertEquals("Lobith", properties.getString("name"));
        assertEquals(12.5, properties.getDouble("level"), 0);
        assertTrue(properties.getBool("active"));
        assertEquals(t0, properties.getDateTime("t0"));
        // A missing key with a default gives the default instead of failing.
        assertEquals(-1, properties.getInt("missing", -1));
        assertEquals("4", PropertyUtils.getPropertyAsString(properties, "count"));
        // An empty builder gives the shared NONE instance.
        assertSame(Properties.NONE, new Properties.Builder().build());

        try {
            // Reading a missing key without a default throws, and the message names the virtual
            // file name set on the builder.
            new Properties.Builder().setVirtualFileName("locations.xml").addInt("a", 1).build().getInt("b");
            fail("missing required property");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("locations.xml"));
        }
        try {
            properties.getInt("level");
            fail("double read as int");
        } catch (IllegalStateException expected) {
            // types must match exactly
        }
        try {
            new Properties.Builder().addInt("a", 1).addString("a", "x");
            fail("duplicate key added");
        } catch (DuplicateException expected) {
            // put* replaces, add* refuses
        }

        // More than 32 keys are found through the shared identity cache of key indices.
        Properties.Builder bigBuilder = new Properties.Builder();
        // k39 holds 39 * 10 = 390, and an unknown key has index -1.
        for (int i = 0; i < 40; i++) bigBuilder.addInt("k" + i, i * 10);
        Properties big = bigBuilder.build();
        assertEquals(390, big.getInt("k39"));
        assertEquals(-1, big.indexOf("k40"));
        assertEquals(0, big.getInt("k0"));

        // Written and read back as the time series persistence does: a string table, then the sets.
        IndexedExtendOnlyHashSet<CharSequence> strings = new IndexedExtendOnlyHashSet<>(Clasz.charSequences);
        for (int i = 0; i < properties.size(); i++) {
            // Every key, and every STRING value, is interned into the table that marshalling
            // refers to.
            strings.intern(properties.getKey(i));
            if (properties.getType(i) == PropertyType.STRING) strings.intern(properties.getCharSequence(i));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (FastBufferedOutputStream out = FastBufferedOutputStream.create(bytes)) {
            // Two sets are written back to back on one stream, the second one empty.
            PropertyUtils.marshallProperties(out, strings, properties);
            PropertyUtils.marshallProperties(out, strings, Properties.NONE);
        }
        String[] table = new String[strings.size()];
        // The set is copied to a String array in toArray order. Reading must resolve string
        // references against the same order used when writing.
        for (int i = 0; i < table.length; i++) table[i] = strings.toArray()[i].toString();
        Properties.Builder reader = new Properties.Builder();
        try (FastBufferedInputStream in = FastBufferedInputStream.create(new ByteArrayInputStream(bytes.toByteArray()))) {
            // The reads follow the write order: the full set first, equal to the original, then
            // the empty set as NONE. The same builder serves both reads.
            assertEquals(properties, PropertyUtils.readProperties(in, table, reader));
            assertSame(Properties.NONE, PropertyUtils.readProperties(in, table, reader));
        }
    }
}
