/*
 * Converts between Date values and text like yyyy-MM-ddTHH:mm:ss.SSS+hh:mm, and a V2 form with
 * seven fractional digits. The FastDateFormat patterns end in a Z offset with no colon, so parsing
 * removes the offset colon before delegating and formatting inserts it afterwards. Each form has
 * one static formatter, and the format methods reset its time zone on every call.
 */
package nl.ixvodex.util.aquarius;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.TimeZoneUtils;

/**
 * Utility class for handling date and time in Aquarius.
 * Functions in this class are not thread safe. Synchronize externally if needed.
 */
public final class DateTimeUtils {

    private static final FastDateFormat dateTimeFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSSZ", TimeZoneUtils.GMT, Locale.US, null);
    /**
     * This is 27 characters, the fixed-width part ahead of the zone offset in V2 text, so the
     * offset begins at this index.
     */
    private static final int dateTimeLengthV2 = "yyyy-MM-ddTHH:mm:ss.SSSSSSS".length();
    private static final FastDateFormat dateTimeFormatV2 = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSZ", TimeZoneUtils.GMT, Locale.US, null);
    private static final Pattern colonPattern = Pattern.compile(":", Pattern.LITERAL);
    private static final TimeZone GMT = TimeZoneUtils.GMT;

    private DateTimeUtils() {
    }

    public static Date parseDate(final String dateTimeText) throws ParseException {
        if (dateTimeText == null) throw new IllegalArgumentException("dateTimeText == null");
        // The 29 characters are 23 of date and time plus a 6-character offset such as +01:00.
        // Index 26 is the offset colon, so 2020-01-02T03:04:05.678+01:00 is parsed as
        // 2020-01-02T03:04:05.678+0100.
        if (dateTimeText.length() != 29)
            throw new IllegalArgumentException(String.format("Invalid format! expected 'yyyy-MM-ddTHH:mm:ss.SSS+00:00' but found %s.", dateTimeText));
        final String s = dateTimeText.substring(0, 26) + dateTimeText.substring(27, dateTimeText.length());
        return dateTimeFormat.parse(s);
    }

    public static String formatDate(final Date date) {
        return formatDate(date, GMT);
    }

    public static String formatDate(final Date date, final TimeZone timeZone) {
        dateTimeFormat.setTimeZone(timeZone);
        final String s = dateTimeFormat.format(date);
        // The formatted text ends in a 5-character offset such as +0100 starting at index 23. The
        // colon goes between its hour digits (24-25) and its minute digits (26-27).
        return s.substring(0, 26) + ":" + s.substring(26, 28);
    }

    public static synchronized String formatDateV2(final Date date, final TimeZone timeZone) {
        dateTimeFormatV2.setTimeZone(timeZone);
        final String s = dateTimeFormatV2.format(date);
        final String part1 = s.substring(0, dateTimeLengthV2);
        final String part2 = s.substring(dateTimeLengthV2);
        // For a tail of +0100 this gives +01 + ":" + 00, the same colon insertion as formatDate
        // but measured from index 27.
        return part1 + part2.substring(0, 3) + ":" + part2.substring(3);
    }

    public static Date parseDateV2(final String dateTimeText) throws ParseException {
        if (dateTimeText == null) throw new IllegalArgumentException("dateTimeText == null");
        final String tail = dateTimeText.substring(dateTimeLengthV2);
        // Every colon after the first 27 characters is removed, so +01:00 becomes +0100 for the Z
        // field.
        final String s = colonPattern.matcher(tail).replaceAll(Matcher.quoteReplacement(""));
        final String s2 = dateTimeText.substring(0, dateTimeLengthV2) + s;
        return dateTimeFormatV2.parse(s2);
    }
}
