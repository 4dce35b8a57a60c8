/*
 * Implements a time step that repeats a fixed set of offsets within each week, shifted by a fixed
 * raw time-zone offset. The constructor sorts and checks the offsets, then derives the smallest
 * and largest gaps and a reference local week start that every navigation method uses.
 * previousTime, nextTime, nearestTime, indexOfTime, isValidTime and fillTimesArray reduce an
 * absolute time to its offset within the week and binary-search the sorted offsets; when all gaps
 * are equal they use plain grid arithmetic instead. decode parses the same "TOW_" text that encode
 * writes, and the unmarshaller reads fields in the order marshal writes them.
 */
package nl.ixvodex.util.timeseries;

import java.io.IOException;
import java.util.Arrays;
import java.util.TimeZone;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.IntArrayBuilder;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeUnit;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.FastBufferedOutputStream;

/**
 * Every field is fixed by the constructor except cachedToString, which is filled lazily by
 * toString.
 */
@Immutable
public final class TimesOfWeekTimeStep implements TimeStep {
  /**
   * Indexed by whole days since the week start, which is a Sunday, so index 0 is Sunday.
   */
  private static final String[] DAY_TEXT = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
  // a Sunday at 00:00 GMT
  private static final long ANY_START_OF_WEEK_GMT = DateUtils.getTime(1970, 1, 4);

  /**
   * Offsets in milliseconds from local Sunday 00:00, sorted ascending, without duplicates, each
   * within [0, WEEK_MILLIS).
   */
  private final int[] timesOfWeek;
  /**
   * Fixed raw offset only; marshal writes it as an int.
   */
  private final long timeZoneOffsetMillis;
  private final TimeZone timeZone;
  /**
   * A local Sunday 00:00 as an absolute time. With offset +3,600,000 this is 3,600,000 ms before
   * the GMT Sunday midnight.
   */
  private final long anyStartOfWeekMillis;
  /**
   * Grid origin for the equidistant case: the first offset in the reference week.
   */
  private final long anyValidTime;
  /**
   * Long.MIN_VALUE when gaps differ; otherwise the single gap length.
   */
  private final long constantStepMillis;
  private final long minimumStepMillis;
  private final long maximumStepMillis;
  private @Nullable final String label;
  /**
   * Interned text that getEncoded returns and hashCode hashes.
   */
  private final String encoded;

  /**
   * Not part of equality; written on the first toString call when there is no label.
   */
  private @Nullable String cachedToString = null; // IGNORE EqualsAndHashCode

  ////////////////////////////////////////////////////////////////////////////////////////
  // toString - decode

  public static @Nullable TimesOfWeekTimeStep decode(String string) {
    Arguments.require.notNull(string);
    // Text without the prefix, or with only the prefix, is not this step type.
    if (!string.startsWith("TOW_")) return null;
    if (string.length() == "TOW_".length()) return null;

    try {
      // The optional "TZ" suffix holds the offset; everything before it is '_'-separated parts.
      final int timezoneStartIndex = string.indexOf("TZ");
      final String[] partStrings = TextUtils.split(timezoneStartIndex == -1 ? string.substring("TOW_".length()) : string.substring("TOW_".length(), timezoneStartIndex), '_');
      final String timezoneString = timezoneStartIndex == -1 ? null : string.substring(timezoneStartIndex + "TZ".length());
      final IntArrayBuilder builder = Clasz.ints.newArrayBuilder();
      for (String part : partStrings) {
        // A part is a single time or an inclusive "start-end" range expanded in one-hour steps,
        // the inverse of the run compression in encode.
        final int hyphenIndex = part.indexOf('-');
        if (hyphenIndex == -1) {
          builder.add(parseTime(part));
        }
        else {
          final int startTime = parseTime(part.substring(0, hyphenIndex));
          final int endTime = parseTime(part.substring(hyphenIndex + 1));
          // "24-26" adds 86,400,000, 90,000,000 and 93,600,000.
          for (long t = startTime; t <= endTime; t += TimeUnit.HOUR_MILLIS) {
            builder.add((int) t);
          }
        }
      }
      // No suffix means offset zero, matching encode, which omits the suffix for zero.
      final long timeZoneOffsetMillis = timezoneString == null ? 0L : TimeZoneUtils.parseRawTimeZoneOffset(timezoneString);
      return new TimesOfWeekTimeStep(builder.build(), timeZoneOffsetMillis, null);
    }
    catch (Exception e) {
      return null;
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////////
  // construction

  TimesOfWeekTimeStep(int[] times, long timeZoneOffsetMillis, @Nullable String label) {
    Arguments.require.notNull(times);
    // Each offset must lie in [0, WEEK_MILLIS).
    for (int time : times) {
      if (time < 0) throw new IllegalArgumentException("time < 0");
      if (time >= TimeUnit.WEEK_MILLIS) throw new IllegalArgumentException("time >= TimeUnit.WEEK_MILLIS");
    }
    this.timesOfWeek = Clasz.ints.copyOfArray(times);
    // Sorting must come before the duplicate check and before the gap detection, which both assume
    // ascending order.
    Arrays.sort(this.timesOfWeek);
    if (IntArrayUtils.containsDuplicates(this.timesOfWeek)) throw new IllegalArgumentException("IntArrayUtils.containsDuplicates(this.timesOfWeek)");
    this.timeZoneOffsetMillis = timeZoneOffsetMillis;
    this.timeZone = TimeZoneUtils.getTimeZone(timeZoneOffsetMillis);
    // An empty array fails in detectMinStepMillis with an index exception before anyValidTime is
    // read.
    final long minStepMillis = detectMinStepMillis(this.timesOfWeek);
    final long maxStepMillis = detectMaxStepMillis(this.timesOfWeek);
    this.minimumStepMillis = minStepMillis;
    this.maximumStepMillis = maxStepMillis;
    // Equidistant only when every gap, including the wrap from the last offset to next week's
    // first, is the same. Fourteen offsets 12 hours apart give 43,200,000.
    this.constantStepMillis = minStepMillis == maxStepMillis ? minStepMillis : Long.MIN_VALUE;
    this.anyStartOfWeekMillis = ANY_START_OF_WEEK_GMT - timeZoneOffsetMillis;
    this.anyValidTime = anyStartOfWeekMillis + this.timesOfWeek[0];
    this.label = label;
    // Runs last because it reads timesOfWeek and timeZoneOffsetMillis.
    this.encoded = encode();
  }

  private String encode() {
    // For offsets {0, 1h, 2h, 5h} this yields "TOW_0-2_5". The inner loop advances i to the end of
    // a run of one-hour gaps, and the outer i++ moves past it.
    final StringBuilder b = new StringBuilder(10).append("TOW");
    for (int i = 0; i < timesOfWeek.length; i++) {
      b.append('_');
      int time0 = timesOfWeek[i];
      formatTime(time0, b);
      int startI = i;
      for (; i < timesOfWeek.length - 1; i++) {
        final int time1 = timesOfWeek[i + 1];
        if (time1 - time0 != TimeUnit.HOUR_MILLIS) break;
        time0 = time1;
      }
      if (i != startI) {
        b.append('-');
        formatTime(time0, b);
      }
    }
    // A zero offset writes no suffix, so decode defaults it back to zero.
    if (timeZoneOffsetMillis != 0L) b.append("TZ" + TimeZoneUtils.toRawTimeZoneOffSetString(timeZoneOffsetMillis));
    return TextUtils.intern(b.toString());
  }

  /**
   * Writes hours since the week start, which can exceed 23, and drops trailing zero parts.
   * 90,000,000 gives "25"; 90,061,005 gives "25:01:01.005".
   */
  private static void formatTime(int millis, StringBuilder b) {
    final int hours = millis / 3600000;
    final int minutes = (int) (millis % TimeUnit.HOUR_MILLIS / TimeUnit.MINUTE_MILLIS);
    final int seconds = (int) (millis % TimeUnit.MINUTE_MILLIS / TimeUnit.SECOND_MILLIS);
    final int ms = (int) (millis % TimeUnit.SECOND_MILLIS);
    b.append(hours);
    if (minutes == 0 && seconds == 0 && ms == 0) return;
    b.append(':');
    if (minutes < 10) b.append('0');
    b.append(minutes);
    if (seconds == 0 && ms == 0) return;
    b.append(':');
    if (seconds < 10) b.append('0');
    b.append(seconds);
    if (ms == 0) return;
    b.append('.');
    if (ms < 10) b.append('0');
    if (ms < 100) b.append('0');
    b.append(ms);
  }

  /**
   * Inverse of formatTime. Minutes and seconds are read as exactly two digits and milliseconds as
   * exactly three, matching the zero padding formatTime writes.
   */
  private static int parseTime(String string) {
    final int firstSeparatorIndex = string.indexOf(':');
    final int secondSeparatorIndex = firstSeparatorIndex == -1 ? -1 : string.indexOf(':', firstSeparatorIndex + 1);
    final int decimalSeparatorIndex = secondSeparatorIndex == -1 ? -1 : string.indexOf('.', secondSeparatorIndex + 1);
    int r = (int) (Integer.parseInt(firstSeparatorIndex == -1 ? string : string.substring(0, firstSeparatorIndex)) * TimeUnit.HOUR_MILLIS);
    if (firstSeparatorIndex == -1) return r;
    r += Integer.parseInt(string.substring(firstSeparatorIndex + 1, firstSeparatorIndex + 3)) * TimeUnit.MINUTE_MILLIS;
    if (secondSeparatorIndex == -1) return r;
    r += Integer.parseInt(string.substring(secondSeparatorIndex + 1, secondSeparatorIndex + 3)) * TimeUnit.SECOND_MILLIS;
    if (decimalSeparatorIndex == -1) return r;
    r += Integer.parseInt(string.substring(decimalSeparatorIndex + 1, decimalSeparatorIndex + 4));
    return r;
  }

  /////////////////////////////////////////////////////////////////////////////

  @Override
  public long previousTime(long time) {
    // The result is always strictly earlier than time.
    Arguments.require.notEqualsMinMax(time);
    if (constantStepMillis != Long.MIN_VALUE) {
      // Off-grid times go to DateUtils.floorTime with anyValidTime as origin; on-grid times step
      // back one full gap.
      if ((time - anyValidTime) % constantStepMillis != 0L) return DateUtils.floorTime(time, anyValidTime, constantStepMillis);
      return time - constantStepMillis;
    }
    // Java's % keeps the sign of the dividend, so times before the reference week give a negative
    // remainder. Adding a week maps it into [0, WEEK_MILLIS).
    int timeOfWeek = (int) ((time - anyStartOfWeekMillis) % TimeUnit.WEEK_MILLIS);
    if (timeOfWeek < 0) timeOfWeek += TimeUnit.WEEK_MILLIS;
    final long startOfWeek = time - timeOfWeek;
    final int i = Arrays.binarySearch(timesOfWeek, timeOfWeek);
    // A miss returns -(insertion)-1, so insertion-1 is the largest offset below time. A hit uses
    // i-1, so a valid input still moves back.
    final int validIndex = i < 0 ? -(i + 1) - 1 : i - 1;
    // Index -1 wraps to the last offset of the previous week.
    return validIndex < 0 ? startOfWeek - TimeUnit.WEEK_MILLIS + timesOfWeek[timesOfWeek.length - 1] : startOfWeek + timesOfWeek[validIndex];
  }

  @Override
  public long nextTime(long time) {
    Arguments.require.notEqualsMinMax(time);
    if (constantStepMillis != Long.MIN_VALUE) {
      // Off-grid times go to DateUtils.ceilTime; on-grid times step forward one gap, so the result
      // is strictly later.
      if ((time - anyValidTime) % constantStepMillis != 0L) return DateUtils.ceilTime(time, anyValidTime, constantStepMillis);
      return time + constantStepMillis;
    }
    int timeOfWeek = (int) ((time - anyStartOfWeekMillis) % TimeUnit.WEEK_MILLIS);
    if (timeOfWeek < 0) timeOfWeek += TimeUnit.WEEK_MILLIS;
    final long startOfWeek = time - timeOfWeek;
    final int i = Arrays.binarySearch(timesOfWeek, timeOfWeek);
    // The insertion point is the first offset above time; a hit moves to the following one.
    final int validIndex = i < 0 ? -(i + 1) : i + 1;
    // Running past the last offset wraps to the first offset of the next week.
    return validIndex == timesOfWeek.length ? startOfWeek + TimeUnit.WEEK_MILLIS + timesOfWeek[0] : startOfWeek + timesOfWeek[validIndex];
  }

  @Override
  public long nearestTime(long time) {
    if (time == Long.MIN_VALUE) throw new IllegalArgumentException("time == Long.MIN_VALUE");
    if (time == Long.MAX_VALUE) throw new IllegalArgumentException("time == Long.MAX_VALUE");
    if (constantStepMillis != Long.MIN_VALUE) return DateUtils.roundTime(time, anyValidTime, constantStepMillis);
    int timeOfWeek = (int) ((time - anyStartOfWeekMillis) % TimeUnit.WEEK_MILLIS);
    if (timeOfWeek < 0) timeOfWeek += TimeUnit.WEEK_MILLIS;
    final long startOfWeek = time - timeOfWeek;
    final int i = Arrays.binarySearch(timesOfWeek, timeOfWeek);
    // Unlike nextTime and previousTime, a valid time returns itself.
    if (i >= 0) return time;
    long t0, t1;
    final int validIndex = -(i + 1);
    // t0 and t1 are the valid neighbours on either side, wrapping across the week edge when time
    // lies after the last or before the first offset.
    if (validIndex == timesOfWeek.length) {
      t0 = startOfWeek + timesOfWeek[timesOfWeek.length - 1];
      t1 = startOfWeek + TimeUnit.WEEK_MILLIS + timesOfWeek[0];
    }
    else if (validIndex == 0) {
      t0 = startOfWeek - TimeUnit.WEEK_MILLIS + timesOfWeek[timesOfWeek.length - 1];
      t1 = startOfWeek + timesOfWeek[0];
    }
    else {
      t0 = startOfWeek + timesOfWeek[validIndex - 1];
      t1 = startOfWeek + timesOfWeek[validIndex];
    }
    // Ties go to the earlier time. With offsets {0, 2h} and time at 1h into the week, both are 1h
    // away, so the result is offset 0.
    return Math.abs(time - t0) <= Math.abs(time - t1) ? t0 : t1;
  }

  @Override
  public long previousTime(long time, int nr) {
    // Takes nr single steps, so the cost is linear in nr; nr 0 returns time unchanged.
    Arguments.require.notEqualsMinMax(time).notNegative(nr);
    long r = time;
    for (int i = 0; i < nr; i++) {
      r = previousTime(r);
    }
    return r;
  }

  @Override
  public long nextTime(long time, int nr) {
    Arguments.require.notEqualsMinMax(time).notNegative(nr);
    if (constantStepMillis != Long.MIN_VALUE) {
      // The ceiling of an off-grid time counts as the first step. With a 1h step, a time 30
      // minutes past a grid point and nr 3 give 2.5h after that time.
      if ((time - anyValidTime) % constantStepMillis != 0L) return DateUtils.ceilTime(time, anyValidTime, constantStepMillis) + (nr - 1) * constantStepMillis;
      return time + nr * constantStepMillis;
    }
    long r = time;
    for (int i = 0; i < nr; i++) {
      r = nextTime(r);
    }
    return r;
  }

  @Override
  public int indexOfTime(long time, long startTime) {
    // Both times must be valid. Returns the number of steps from startTime forward to time.
    Arguments.require.validTime(this, time).validTime(this, startTime).min(startTime, time);
    if (time == Long.MIN_VALUE) return -1;
    if (time == Long.MAX_VALUE) return -1;

    if (constantStepMillis != Long.MIN_VALUE) {
      if ((time - anyValidTime) % constantStepMillis != 0L) throw new IllegalArgumentException("!isValidTime(startTime)");
      if (time < startTime) return -1;
      final long diff = time - startTime;
      if (diff % constantStepMillis != 0L) return -1;
      // The difference divided by the gap gives the step count.
      return (int) (diff / constantStepMillis);
    }

    int startTimeOfWeek = (int) ((startTime - anyStartOfWeekMillis) % TimeUnit.WEEK_MILLIS);
    if (startTimeOfWeek < 0) startTimeOfWeek += TimeUnit.WEEK_MILLIS;
    final long startWeekStart = startTime - startTimeOfWeek;
    final int startIndex = Arrays.binarySearch(timesOfWeek, startTimeOfWeek);
    if (startIndex < 0) throw new IllegalArgumentException("!isValidTime(startTime)");

    int timeTimeOfWeek = (int) ((time - anyStartOfWeekMillis) % TimeUnit.WEEK_MILLIS);
    if (timeTimeOfWeek < 0) timeTimeOfWeek += TimeUnit.WEEK_MILLIS;
    final long weekStart = time - timeTimeOfWeek;
    final int index = Arrays.binarySearch(timesOfWeek, timeTimeOfWeek);
    if (index < 0) throw new IllegalArgumentException("!isValidTime(time)");

    // Inside one week, the count is the difference of the offset indexes.
    if (weekStart == startWeekStart) return index - startIndex;

    final int nrOfFullWeeksInBetween = (int) ((weekStart - startWeekStart) / TimeUnit.WEEK_MILLIS);

    // Counts the steps left in the start week, any full weeks between, and the index in the last
    // week. With 3 offsets, startIndex 2, index 1 and adjacent weeks: 0*3 + 1 + 1 = 2.
    return (nrOfFullWeeksInBetween - 1) * timesOfWeek.length + (timesOfWeek.length - startIndex) + index;
  }

  @Override
  public Period getAggregationPeriod(long time) {
    // The period runs from the previous valid time up to time, so its length is the gap ending at
    // time.
    Arguments.require.validTime(this, time);
    return new Period(previousTime(time), time);
  }

  @Override
  public int getNrOfTimesInPeriod(Period period) {
    Arguments.require.notNullAndNotSame(Period.ANY_TIME, period);
    // Period.ANY_TIME is rejected; NEVER holds no times.
    if (period == Period.NEVER) return 0;
    long startTime = period.getStartTime();
    // Snaps the start forward and the end backward to valid times. A period between two valid
    // times then has start > end and counts 0.
    if (!isValidTime(startTime)) startTime = nextTime(startTime);
    long endTime = period.getEndTime();
    if (!isValidTime(endTime)) endTime = previousTime(endTime);
    if (startTime > endTime) return 0;
    // indexOfTime counts steps, so +1 makes the count include both ends.
    return indexOfTime(endTime, startTime) + 1;
  }

  @Override
  public boolean isEquidistantMillis() {
    return constantStepMillis != Long.MIN_VALUE;
  }

  @Override
  public long getStepMillis() {
    return constantStepMillis;
  }

  @Override
  public TimeZone getTimeZone() {
    return timeZone;
  }

  @Override
  public long[] createTimesArray(Period period) {
    // The array is sized by getNrOfTimesInPeriod, then filled from the period start, which
    // fillTimesArray requires to be valid.
    Arguments.require.notNullAndNotSame(Period.ANY_TIME, period).validPeriod(this, period);
    final long[] r = new long[getNrOfTimesInPeriod(period)];
    fillTimesArray(r, 0, r.length, period.getStartTime());
    return r;
  }

  @Override
  public void fillTimesArray(long[] times, int offset, int nrOfTimes, long startTime) {
    Arguments.require.notNullArrayWithValidPosLength(times, offset, nrOfTimes).notEqualsMinMax(startTime).validTime(this, startTime);
    if (constantStepMillis != Long.MIN_VALUE) {
      long t = startTime;
      times[offset] = t;
      for (int i = offset + 1, size = offset + nrOfTimes; i < size; i++) {
        t += constantStepMillis;
        times[i] = t;
      }
    }
    else {
      // Finds the start's offset index, then steps through the sorted offsets, moving startOfWeek
      // on by a week each time the index wraps to 0.
      int timeOfWeek = (int) ((startTime - anyStartOfWeekMillis) % TimeUnit.WEEK_MILLIS);
      if (timeOfWeek < 0) timeOfWeek += TimeUnit.WEEK_MILLIS;
      long startOfWeek = startTime - timeOfWeek;
      int timesIndex = Arrays.binarySearch(timesOfWeek, timeOfWeek);
      if (timesIndex < 0) throw new IllegalArgumentException("!isValidTime(period.getStartTime())");
      times[offset] = startTime;
      for (int i = offset + 1, size = offset + nrOfTimes; i < size; i++) {
        timesIndex++;
        if (timesIndex == timesOfWeek.length) {
          timesIndex = 0;
          startOfWeek += TimeUnit.WEEK_MILLIS;
        }
        times[i] = startOfWeek + timesOfWeek[timesIndex];
      }
    }
  }

  @Override
  public TimesOfWeekTimeStep forTimeZone(TimeZone timeZone) {
    // Zones that use daylight time are rejected, since only a fixed raw offset is stored.
    Arguments.require.notNullAndNot(TimeZone::useDaylightTime, timeZone);
    if (timeZone.getRawOffset() == timeZoneOffsetMillis) return this;
    // Keeps the same local offsets, so the absolute times shift. The label is dropped.
    return new TimesOfWeekTimeStep(timesOfWeek, timeZone.getRawOffset(), null);
  }

  @Override
  public long getMinimumStepMillis() {
    return minimumStepMillis;
  }

  @Override
  public long getMaximumStepMillis() {
    return maximumStepMillis;
  }

  @Override
  public boolean isValidTime(long time) {
    if (time == Long.MIN_VALUE) return false;
    if (time == Long.MAX_VALUE) return false;
    if (constantStepMillis != Long.MIN_VALUE) return (time - anyValidTime) % constantStepMillis == 0L;
    int timeOfWeek = (int) ((time - anyStartOfWeekMillis) % TimeUnit.WEEK_MILLIS);
    if (timeOfWeek < 0) timeOfWeek += TimeUnit.WEEK_MILLIS;
    return Arrays.binarySearch(timesOfWeek, timeOfWeek) >= 0;
  }

  @Override
  public TimeStepType getType() {
    return TimeStepType.TIMES_OF_WEEK;
  }

  @Override
  public String getEncoded() {
    return encoded;
  }

  @Override
  public @Nullable String getLabel() {
    return label;
  }

  @Override
  public boolean isRegular() {
    return true;
  }

  ////////////////////////////////////////////////////////////////////////////

  @Override
  public void marshal(FastBufferedOutputStream out) throws IOException {
    // Order is count, each offset, then the offset truncated to int; the unmarshaller reads the
    // same order.
    out.writeInt(timesOfWeek.length);
    for (int time : timesOfWeek) {
      out.writeInt(time);
    }
    out.writeInt((int) timeZoneOffsetMillis);
  }

  public static TimeStepUnmarshaller getUnmarshaller() {
    return in -> {
      final int n = in.readInt();
      final int[] times = new int[n];
      for (int i = 0; i < n; i++) {
        times[i] = in.readInt();
      }
      final long timeZoneOffsetMillis = in.readInt();
      // Goes through the constructor, so unmarshalled data is checked and sorted again.
      return new TimesOfWeekTimeStep(times, timeZoneOffsetMillis, null);
    };
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null || getClass() != other.getClass()) return false;
    // encoded is derived from the same two compared fields, so unequal hashes quickly reject.
    if (hashCode() != other.hashCode()) return false;
    final TimesOfWeekTimeStep ts = (TimesOfWeekTimeStep) other;
    if (timeZoneOffsetMillis != ts.timeZoneOffsetMillis) return false;
    return Arrays.equals(timesOfWeek, ts.timesOfWeek);
  }

  @Override
  public int hashCode() {
    return encoded.hashCode();
  }

  @Override
  public String toString() {
    // A label replaces the generated text.
    if (label != null) return label;
    if (cachedToString != null) return cachedToString;
    final StringBuilder b = new StringBuilder(timesOfWeek.length * 10);
    int prevDayOfWeek = -1;
    for (int timeOfWeek : this.timesOfWeek) {
      if (!b.isEmpty()) b.append(' ');
      // Day index counts from Sunday; the hours are within that day. 90,000,000 becomes "Mon
      // 1:00".
      final int dayOfWeek = (int) (timeOfWeek / TimeUnit.DAY_MILLIS);
      final int hours = (int) (timeOfWeek % TimeUnit.DAY_MILLIS / TimeUnit.HOUR_MILLIS);
      final int minutes = (int) (timeOfWeek % TimeUnit.HOUR_MILLIS / TimeUnit.MINUTE_MILLIS);
      final int seconds = (int) (timeOfWeek % TimeUnit.MINUTE_MILLIS / TimeUnit.SECOND_MILLIS);
      final int millis = (int) (timeOfWeek % TimeUnit.SECOND_MILLIS);
      // The day name is written only when the day changes, giving e.g. "Sun 0:00 12:00 Mon 0:00".
      // Minutes are always written, unlike formatTime.
      if (prevDayOfWeek != dayOfWeek) {
        b.append(DAY_TEXT[dayOfWeek]);
        prevDayOfWeek = dayOfWeek;
        b.append(' ');
      }
      b.append(hours).append(':');
      if (minutes < 10) b.append('0');
      b.append(minutes);
      if (seconds != 0 || millis != 0) {
        b.append(':');
        if (seconds < 10) b.append('0');
        b.append(seconds);
        if (millis != 0) {
          b.append('.');
          if (millis < 10) b.append('0');
          if (millis < 100) b.append('0');
          b.append(millis);
        }
      }
    }
    // The zone suffix is added by TimeStepUtils; the result is cached for later calls.
    return cachedToString = TimeStepUtils.postFixTimeZoneString(b.toString(), timeZoneOffsetMillis);
  }

  @Override
  public int compareTo(TimeStep other) {
    return TimeStepUtils.compare(this, other);
  }

  /**
   * A single offset repeats once per week. Otherwise the first candidate is the wrap gap from the
   * last offset, shifted back a week (604,800,000 ms), to the first offset. For {0, 2h} the wrap
   * gap is week-2h and the minimum ends at 2h.
   */
  private static long detectMinStepMillis(int[] times) {
    if (times.length == 1) return TimeUnit.WEEK_MILLIS;
    final int first = times[times.length - 1] - 604800000;
    int prev = times[0];
    int min = prev - first;
    for (int i = 1, n = times.length; i < n; i++) {
      final int time = times[i];
      final int step = time - prev;
      if (step < min) min = step;
      prev = time;
    }
    return min;
  }

  /**
   * Same walk as detectMinStepMillis but keeps the largest gap; for {0, 2h} it is the week-2h wrap
   * gap.
   */
  private static long detectMaxStepMillis(int[] times) {
    if (times.length == 1) return TimeUnit.WEEK_MILLIS;
    final int first = times[times.length - 1] - 604800000;
    int prev = times[0];
    int max = prev - first;
    for (int i = 1, n = times.length; i < n; i++) {
      final int time = times[i];
      final int step = time - prev;
      if (step > max) max = step;
      prev = time;
    }
    return max;
  }

}
