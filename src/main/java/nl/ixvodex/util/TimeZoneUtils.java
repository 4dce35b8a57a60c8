package nl.ixvodex.util;

import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

public class TimeZoneUtils {

  public static final TimeZone GMT = TimeZone.getTimeZone("GMT");

  private TimeZoneUtils() {
  }

  /**
   * Returns the raw offset in (possibly fractional) hours.
   */
  public static double getTimeZoneAsDouble(final TimeZone timeZone) {
    // 3.6E06 ms per hour: a raw offset of 19800000 gives 5.5.
    return timeZone.getRawOffset() / 3.6E06;
  }

  /**
   * Creates a TimeZone object from (potentially) fractional timeZoneOffsetInHours hours.
   */
  public static TimeZone createTimeZoneFromDouble(final double timeZoneOffsetInHours) {
    // Rounded to whole minutes: 5.75 gives 345 minutes, then "GMT+5:45". Zero returns the shared
    // GMT instance.
    final long offsetInMinutes = Math.round(timeZoneOffsetInHours * 60.0);
    if (offsetInMinutes == 0)
      return DateUtils.GMT;
    return TimeZone.getTimeZone(getTimeZoneString(offsetInMinutes * TimeUnit.MINUTE_MILLIS));
  }

  /**
   * Returns the offset of this time zone from UTC, in hours
   *
   */
  public static double getTimeZoneOffsetHours(TimeZone timeZone) {
    // Integer division drops seconds before converting to hours.
    final long offsetInMinutes = timeZone.getRawOffset() / TimeUnit.MINUTE_MILLIS;
    return offsetInMinutes / 60.0;
  }

  /**
   * Returns a timezone for given timezone offset in milliseconds.
   *
   * @param timeZoneOffsetMillis number of milliseconds of time zone offset. Not necessarily multiple of
   *                             hours.
   * @return a new TimeZone instance or existing DateUtils.GMT if zero is passed.
   */
  public static TimeZone getTimeZone(long timeZoneOffsetMillis) {
    // Math.abs cannot negate Long.MIN_VALUE, which is why it is rejected here.
    if (timeZoneOffsetMillis == Long.MIN_VALUE)
      throw new IllegalArgumentException("timeZoneOffsetMillis == Long.MIN_VALUE");
    if (timeZoneOffsetMillis == 0)
      return DateUtils.GMT;
    return TimeZone.getTimeZone(getTimeZoneString(timeZoneOffsetMillis));
  }

  /**
   * Returns a timezone ID given by GMT+/-h or GMT+/-h:mm.
   *
   * @param timeZoneOffsetMillis number of milliseconds of time zone offset. Not necessarily multiple of
   *                             hours.
   */
  public static String getTimeZoneString(long timeZoneOffsetMillis) {
    // Only whole minutes within plus or minus 14 hours are accepted. 3600000 gives "GMT+1",
    // 18300000 gives "GMT+5:05", and -12600000 gives "GMT-3:30".
    if (timeZoneOffsetMillis % TimeUnit.MINUTE_MILLIS != 0)
      throw new IllegalArgumentException("timeZoneOffsetMillis % TimeUnit.MINUTE_MILLIS != 0");
    if (Math.abs(timeZoneOffsetMillis) > 50400000L)
      throw new IllegalArgumentException("Math.abs(timeZoneOffsetMillis) > 14 * TimeUnit.HOUR_MILLIS");

    char sign = timeZoneOffsetMillis >= 0 ? '+' : '-';

    timeZoneOffsetMillis = Math.abs(timeZoneOffsetMillis);

    long minuteMillis = timeZoneOffsetMillis % TimeUnit.HOUR_MILLIS;
    long hourMillis = timeZoneOffsetMillis - minuteMillis;
    int minutes = (int)(minuteMillis / TimeUnit.MINUTE_MILLIS);
    int hours = (int)(hourMillis / TimeUnit.HOUR_MILLIS);

    if (minutes == 0)
      return "GMT" + sign + hours;

    if (minutes <= 9)
      return "GMT" + sign + hours + ":0" + minutes;

    return "GMT" + sign + hours + ':' + minutes;
  }

  /**
   * Writes an offset in the form that {@link #parseRawTimeZoneOffset(String)} reads: 3600000 gives
   * "1", -5400000 gives "-1:30" and 18300000 gives "5:05". Only whole minutes are accepted.
   */
  public static String toRawTimeZoneOffSetString(long timeZoneOffsetMillis) {
    if (timeZoneOffsetMillis % TimeUnit.MINUTE_MILLIS != 0)
      throw new IllegalArgumentException("timeZoneOffsetMillis % TimeUnit.MINUTE_MILLIS != 0");
    String sign = timeZoneOffsetMillis < 0 ? "-" : "";
    long abs = Math.abs(timeZoneOffsetMillis);
    long hours = abs / TimeUnit.HOUR_MILLIS;
    int minutes = (int) (abs % TimeUnit.HOUR_MILLIS / TimeUnit.MINUTE_MILLIS);
    if (minutes == 0)
      return sign + hours;
    return sign + hours + (minutes <= 9 ? ":0" : ":") + minutes;
  }

  /**
   * Parses a time zone offset without a leading time zone string.
   *
   * @param text A string of the form h:mm.
   * @return Offset in milliseconds.
   */
  public static long parseRawTimeZoneOffset(String text) {
    // "-1:30" gives -5400000. The sign is taken from the text, so "-0:30" still gives -1800000,
    // even though "-0" parses to 0.
    final int pos = text.indexOf(':');
    final String hText = pos == -1 ? text : text.substring(0, pos);
    long res = Integer.parseInt(hText) * TimeUnit.HOUR_MILLIS;
    if (pos == -1)
      return res;

    final String mText = text.substring(pos + 1);
    // the sign of the hours applies to the minutes as well
    if (hText.trim().startsWith("-"))
      return res - Integer.parseInt(mText) * TimeUnit.MINUTE_MILLIS;
    return res + Integer.parseInt(mText) * TimeUnit.MINUTE_MILLIS;
  }

  public static TimeZone tryParseTimeZone(final String id) {
    if (id == null)
      throw new IllegalArgumentException("id == null");
    if (TextUtils.equals(id, "GMT"))
      return DateUtils.GMT; // Fast exit
    // There are many ways to write GMT+0
    if (TextUtils.equals(id, "GMT+0"))
      return DateUtils.GMT;
    if (TextUtils.equals(id, "GMT+0:00"))
      return DateUtils.GMT;
    if (TextUtils.equals(id, "GMT+00:00"))
      return DateUtils.GMT;
    // Add some special aliases for timezones
    if (TextUtils.equals(id, "AZT"))
      return TimeZone.getTimeZone("Asia/Baku");

    // TimeZone.getTimeZone returns GMT for unknown IDs, which is why the GMT spellings are matched
    // explicitly above.
    TimeZone res = TimeZone.getTimeZone(id);
    // If the timezone could not be parsed res.getID() == "GMT".
    if (TextUtils.equals(res.getID(), "GMT"))
      return null;

    return res;
  }

  public static TimeZone parseTimeZone(final String id) throws ParseException {
    TimeZone res = tryParseTimeZone(id);
    if (res == null)
      throw new ParseException("Can not parse time zone " + id, 0);
    return res;
  }

  public static boolean isGmt(TimeZone timeZone) {
    return timeZone.getRawOffset() == 0 && !timeZone.useDaylightTime();
  }

  /**
   * Converts a local Wall time ( taking into account the daylight time ) to a GMT time.
   */
  public static long convertLocalWallTimeToGmtTime(long localWallTime, TimeZone timeZone) {

    // The daylight branch assumes a one-hour shift. The daylight test uses wall time minus the raw
    // offset as its instant.
    if (!timeZone.useDaylightTime())
      return localWallTime - timeZone.getRawOffset();

    boolean inDaylightTime = timeZone.inDaylightTime(new Date(localWallTime - timeZone.getRawOffset()));
    long localWinterTime = inDaylightTime ? localWallTime - TimeUnit.HOUR_MILLIS : localWallTime;
    return localWinterTime - timeZone.getRawOffset();
  }

  /**
   * This method will return a short description of the time zone.<br/> e.g. Etc/GMT+2<br/> will return
   * "GMT+2"; other zones return their short display name, with the daylight name appended when daylight
   * time is used.
   */
  public static String getShortDisplayName(TimeZone timeZone) {

    final String id = timeZone.getID();

    if (id.equals("GMT"))
      return "GMT";
    // Custom GMT IDs are rebuilt from the raw offset, e.g. "GMT+02:00" gives "GMT+2".
    if (id.startsWith("GMT"))
      return TimeZoneUtils.getTimeZoneString(timeZone.getRawOffset());

    if (!timeZone.useDaylightTime())
      return timeZone.getDisplayName(false, TimeZone.SHORT);

    return timeZone.getDisplayName(false, TimeZone.SHORT) + '/' + timeZone.getDisplayName(true, TimeZone.SHORT);
  }
}
