/*
 * Turns a next-issue sentence from a warning text into a point in time. A space-bounded time zone
 * abbreviation is cut out of the sentence and mapped to a zone id. That id is resolved through
 * TimeZoneUtils.tryParseTimeZone, and the rest of the sentence is parsed with a FastDateFormat
 * built for the given pattern, that zone and the default locale. Both public methods follow this
 * path; one returns a Date and the other returns epoch millis.
 */
package nl.ixvodex.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class AifsMLFormatUtils {
  private AifsMLFormatUtils() {
  }

  /**
   * Parsed only after the zone abbreviation is removed, since the pattern has no zone field: "by
   * 3:00 PM EST on" becomes "by 3:00 PM on".
   */
  public static final String WARNING_NEXT_ISSUE_DATE_FORMAT = "'The next warning will be issued by 'h:mm a 'on' EEEEE dd MMMMM yyyy'.'";

  public static final String WATCH_NEXT_ISSUE_DATE_FORMAT = "'The next Flood Watch will be issued by 'h:mm a 'on' EEEEE dd MMMMM yyyy'.'";

  /**
   * Returns the zone id followed by the cleaned text when exactly one abbreviation matches. No
   * match gives an empty list, and two different abbreviations give four entries; callers treat
   * both as failure.
   */
  private static List<String> extractTimeZoneFromNextWarningTime(
      String nextWarningTimeStr) {
    List<String> text = new ArrayList<>();
    if (nextWarningTimeStr.contains(" WST ")) {
      text.add("AWT");
      text.add(nextWarningTimeStr.replaceAll(" WST ",
          " "));
    }
    if (nextWarningTimeStr.contains(" CST ")) {
      text.add("ACST");
      text.add(nextWarningTimeStr.replaceAll(" CST ",
          " "));
    }
    if (nextWarningTimeStr.contains(" EST ")) {
      text.add("AEST");
      text.add(nextWarningTimeStr.replaceAll(" EST ",
          " "));
    }
    if (nextWarningTimeStr.contains(" EDT ")) {
      text.add("AET");
      text.add(nextWarningTimeStr.replaceAll(" EDT ",
          " "));
    }
    if (nextWarningTimeStr.contains(" CDT ")) {
      text.add("ACT");
      text.add(nextWarningTimeStr.replaceAll(" CDT ",
          " "));
    }
    return text;
  }

  public static Date getWarningNextIssueFromText(String nextWarningTimeStr,
      String dateFormat) {

    List<String> text = extractTimeZoneFromNextWarningTime(nextWarningTimeStr);
    if (text.size() != 2) {
      return null;
    }

    String timezone = text.get(0);
    nextWarningTimeStr = text.get(1);

    TimeZone tz = TimeZoneUtils.tryParseTimeZone(timezone);
    if (tz == null) {
      return null;
    }

    DateFormat df = FastDateFormat.getInstance(dateFormat, tz, Locale.getDefault(),
        null);
    try {
      return df.parse(nextWarningTimeStr);
    } catch (ParseException e) {
      // A sentence with a known zone that still does not fit the pattern throws here instead of
      // returning the failure value.
      throw new RuntimeException(e);
    }
  }

  public static long getWarningNextIssueFromTextMillis(String nextWarningTimeStr,
      String dateFormat) {

    List<String> text = extractTimeZoneFromNextWarningTime(nextWarningTimeStr);
    if (text.size() != 2) {
      return Long.MIN_VALUE;
    }

    String timezone = text.get(0);
    nextWarningTimeStr = text.get(1);

    TimeZone tz = TimeZoneUtils.tryParseTimeZone(timezone);
    if (tz == null) {
      return Long.MIN_VALUE;
    }

    FastDateFormat df = FastDateFormat.getInstance(dateFormat, tz, Locale.getDefault(),
        null);
    try {
      return df.parseToMillis(nextWarningTimeStr);
    } catch (ParseException e) {
      throw new RuntimeException(e);
    }
  }
}
