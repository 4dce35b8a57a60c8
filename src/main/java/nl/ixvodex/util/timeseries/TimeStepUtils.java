package nl.ixvodex.util.timeseries;

import java.util.Locale;
import java.util.TimeZone;

import javax.annotation.Nullable;

import nl.ixvodex.util.Period;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeSpan;
import nl.ixvodex.util.TimeUnit;
import nl.ixvodex.util.TimeZoneUtils;

public final class TimeStepUtils {

  private TimeStepUtils() {
  }

  /**
   * Creates optimized time step based on step size, start time and time offset.
   *
   * @param timeSpan time step size, start time and time offset
   * @param timeZone time offset time zone
   * @return new time step that can optimally calculate next and previous times.
   */
  public static TimeStep createEquidistant(final TimeSpan timeSpan, final TimeZone timeZone) {
    return createEquidistant(timeSpan, timeZone, null);
  }

  /**
   * Creates optimized time step based on step size, start time and time offset.
   *
   * @param timeSpan time step size, start time and time offset
   * @param timeZone time offset time zone
   * @param encoded  encoded (full) name of this time step
   * @return new time step that can optimally calculate next and previous times.
   */
  public static TimeStep createEquidistant(final TimeSpan timeSpan, final TimeZone timeZone, final String encoded) {
    // Minimum and maximum differ only for spans of variable length, which no single millisecond
    // step can describe.
    if (timeSpan.getMinimumMillis() != timeSpan.getMaximumMillis()) {
      // variable periods cannot be described or calculated simply, use complex timestep
      return ComplexEquidistantTimeStep.getInstance(timeSpan, timeZone, encoded);
    }
    final long stepInMillis = timeSpan.getMillis();

    // step size is constant

    if (!timeZone.useDaylightTime()) {
      // no daylight saving for this time zone, so a fixed offset is enough
      return SimpleEquidistantTimeStep.getInstance(stepInMillis, timeZone.getRawOffset(), encoded);
    }

    // Under daylight saving a fixed offset serves only a step of exactly 3600000 ms (one hour).
    // Longer steps, and shorter steps that are not a whole hour, go to the complex step.
    if (stepInMillis > TimeUnit.HOUR_MILLIS) {
      // Step size is larger than 1 hour
      // daylight saving switches can occur within a step
      // so we need to use complex equidistant timestep
      return ComplexEquidistantTimeStep.getInstance(timeSpan, timeZone, encoded);
    }

    // now step is at most one hour
    if (stepInMillis % TimeUnit.HOUR_MILLIS != 0) {
      // only a step of a whole hour uses the simple equidistant timestep,
      // other steps use complex equidistant timestep
      return ComplexEquidistantTimeStep.getInstance(timeSpan, timeZone, encoded);
    }

    // step is exactly one hour, so a fixed offset is enough
    return SimpleEquidistantTimeStep.getInstance(stepInMillis, timeZone.getRawOffset(), encoded);
  }

  /**
   * Creates custom timesteps at exact number of milliseconds.
   *
   * @param timesOfWeek list with 7 bytes for each day Sunday.........Saturday, Sunday etc with exact number of milliseconds
   * @param timeZone    timezone used by time step
   * @return new time step
   */
  public static TimeStep createTimesOfWeek(final int[] timesOfWeek, final TimeZone timeZone) {
    return createTimesOfWeek(timesOfWeek, timeZone, null);
  }

  /**
   * Creates custom timesteps at exact number of milliseconds.
   *
   * @param timesOfWeek list with 7 bytes for each day Sunday.........Saturday, Sunday etc with exact number of milliseconds
   * @param timeZone    timezone used by time step
   * @param name        name assigned to this timestep
   * @return new time step
   */
  public static TimeStep createTimesOfWeek(final int[] timesOfWeek, final TimeZone timeZone, final String name) {
    // Zones with daylight saving need the zone itself. Others only need the raw offset.
    if (timeZone.useDaylightTime()) {
      return new TimesOfWeekDaylightSavingTimeStep(timesOfWeek, timeZone, name);
    }
    return new TimesOfWeekTimeStep(timesOfWeek, timeZone.getRawOffset(), name);
  }

  /**
   * Creates custom timesteps at exact number of milliseconds.
   *
   * @param timesOfDay list with times of day in millisecond.
   * @param timeZone   timezone used by timestamps
   * @return new time step
   */
  public static TimeStep createTimesOfDay(final int[] timesOfDay, final TimeZone timeZone) {
    return createTimesOfDay(timesOfDay, timeZone, null);
  }

  /**
   * Creates custom timesteps at exact number of milliseconds.
   *
   * @param timesOfDay list with times of day in millisecond.
   * @param timeZone   timezone used by timestamps
   * @param name       name assigned to this timestep
   * @return new time step
   */
  public static TimeStep createTimesOfDay(final int[] timesOfDay, final TimeZone timeZone, final String name) {
    if (timeZone.useDaylightTime()) {
      return new TimesOfDayDaylightSavingTimeStep(timesOfDay, timeZone, name);
    }
    return new TimesOfDayTimeStep(timesOfDay, timeZone.getRawOffset(), name);
  }

  /**
   * Creates custom time steps at 00:00,00:10, 00:20...00:00 etc.
   */
  public static TimeStep createTimesOfHour(final int[] timesOfHour) {
    return createTimesOfHour(timesOfHour, null);
  }

  /**
   * Creates custom time steps at 00:00,00:10, 00:20...00:00 etc.
   */
  public static TimeStep createTimesOfHour(final int[] timesOfHour, final String name) {
    return new TimesOfHourTimeStep(timesOfHour, name);
  }

  /**
   * Returns the specified period if it corresponds exactly with valid timestamps of applied timestep if not returns the smallest period fitting the specified
   * period.
   */
  public static Period makePeriodValidAccordingToTimeStep(final Period period, final TimeStep timeStep) {
    return makePeriodValidAccordingToTimeStep(period, timeStep, false, false);
  }

  /**
   * Returns the specified period if it corresponds exactly with valid timestamps of applied timestep if not returns the smallest period fitting the specified
   * period.
   */
  public static Period makePeriodValidAccordingToTimeStep(final Period period, final TimeStep timeStep, final boolean previousEnd, final boolean nextStart) {
    if (period == Period.NEVER) {
      return period; // neverPeriod is always consistent
    }
    if (period == Period.ANY_TIME) {
      return period; // anyTimePeriod is always consistent
    }
    if (!timeStep.isRegular()) {
      return period; // for irregular timesteps that make no sense
    }
    long from = period.getStartTime();
    long to = period.getEndTime();

    // Long.MIN_VALUE and Long.MAX_VALUE mark open ends and are never snapped to the step.
    boolean hasValidFrom = from == Long.MIN_VALUE || timeStep.isValidTime(from);
    boolean hasValidTo = to == Long.MAX_VALUE || timeStep.isValidTime(to);

    if (hasValidFrom && hasValidTo) {
      return period;
    }
    // By default the start moves back, so the period grows to cover the input. With nextStart it
    // moves forward, inside the input.
    if (!hasValidFrom) {
      from = nextStart ? timeStep.nextTime(from) : timeStep.previousTime(from);
    }
    // By default the end moves forward. With previousEnd it moves back, inside the input.
    if (!hasValidTo) {
      to = previousEnd ? timeStep.previousTime(to) : timeStep.nextTime(to);
    }
    // Rounding both ends inward can cross them. For an hourly step, 10:15–10:45 with nextStart and
    // previousEnd gives from 11:00 and to 10:00, which is returned as 10:00–11:00.
    return to < from ? new Period(to, from) : new Period(from, to);
  }

  @SuppressWarnings({"UnusedDeclaration", "BooleanMethodIsAlwaysInverted"})
  public static boolean canAggregate(final TimeStep fromTimeStep, final TimeStep toTimeStep) {
    if (fromTimeStep.isRegular() && toTimeStep.isRegular()) {
      // Only two consecutive times of fromTimeStep, taken near the current clock time, are
      // checked. Both must also be valid times of toTimeStep.
      final long now = fromTimeStep.nearestTime(System.currentTimeMillis());
      if (!toTimeStep.isValidTime(now)) {
        return false;
      }
      if (!toTimeStep.isValidTime(fromTimeStep.nextTime(now))) {
        return false;
      }
      return true;
    }
    return false;
  }

  @Nullable
  public static TimeStep decode(final String encoded) {
    try {
      // "NETS" is the encoding of the irregular time step.
      if (TextUtils.equals(encoded, "NETS")) {
        return IrregularTimeStep.INSTANCE;
      }
      // Each decoder returns null for text it does not recognise, and the first non-null result
      // wins. Keep this order when adding decoders.
      final SimpleEquidistantTimeStep simpleEquidistantTimeStep = SimpleEquidistantTimeStep.decode(encoded);
      if (simpleEquidistantTimeStep != null) {
        return simpleEquidistantTimeStep;
      }
      final ComplexEquidistantTimeStep complexEquidistantTimeStep = ComplexEquidistantTimeStep.decode(encoded);
      if (complexEquidistantTimeStep != null) {
        return complexEquidistantTimeStep;
      }

      final TimesOfDayTimeStep timesOfDayTimeStep = TimesOfDayTimeStep.decode(encoded);
      if (timesOfDayTimeStep != null) {
        return timesOfDayTimeStep;
      }
      final TimesOfDayDaylightSavingTimeStep timesOfDayDaylightSavingTimeStep = TimesOfDayDaylightSavingTimeStep.decode(encoded);
      if (timesOfDayDaylightSavingTimeStep != null) {
        return timesOfDayDaylightSavingTimeStep;
      }

      final TimesOfHourTimeStep timesOfHourTimeStep = TimesOfHourTimeStep.decode(encoded);
      if (timesOfHourTimeStep != null) {
        return timesOfHourTimeStep;
      }

      final TimesOfWeekTimeStep timesOfWeekTimeStep = TimesOfWeekTimeStep.decode(encoded);
      if (timesOfWeekTimeStep != null) {
        return timesOfWeekTimeStep;
      }
      final TimesOfWeekDaylightSavingTimeStep timesOfWeekDaylightSavingTimeStep = TimesOfWeekDaylightSavingTimeStep.decode(encoded);
      if (timesOfWeekDaylightSavingTimeStep != null) {
        return timesOfWeekDaylightSavingTimeStep;
      }

      final DaysOfMonthTimeStep daysOfMonthTimeStep = DaysOfMonthTimeStep.decode(encoded);
      if (daysOfMonthTimeStep != null) {
        return daysOfMonthTimeStep;
      }
      final DaysOfYearTimeStep daysOfYearTimeStep = DaysOfYearTimeStep.decode(encoded);
      if (daysOfYearTimeStep != null) {
        return daysOfYearTimeStep;
      }

      // This is the last attempt. An exception from any decoder makes the whole decode return
      // null.
      return TimesOfMonthDaylightSavingTimeStep.getInstance(encoded);
    } catch (final Exception ignore) {
    }
    return null;
  }

  /**
   * Compare the maximum step size of two time steps.
   */
  @SuppressWarnings("UnusedDeclaration")
  public static int compare(final TimeStep left, final TimeStep right) {
    final long leftMillis = left.getMaximumStepMillis();
    final long rightMillis = right.getMaximumStepMillis();
    // Equal step sizes fall back to the encoded names, so distinct time steps with the same size
    // still get a defined order. compareByMillis returns 0 for them instead.
    return leftMillis == rightMillis ? left.getEncoded().compareTo(right.getEncoded()) : (leftMillis < rightMillis ? -1 : 1);
  }

  /**
   * Compare the maximum step size of two time steps.
   */
  @SuppressWarnings("UnusedDeclaration")
  public static int compareByMillis(final TimeStep left, final TimeStep right) {
    final long leftMillis = left.getMaximumStepMillis();
    final long rightMillis = right.getMaximumStepMillis();
    return leftMillis == rightMillis ? 0 : (leftMillis < rightMillis ? -1 : 1);
  }

  static String postFixTimeZoneString(final String s, final long timeShift) {
    // A zero shift adds no suffix.
    return timeShift == 0 ? s : s + " " + TimeZoneUtils.getTimeZoneString(timeShift);
  }

  static String postFixTimeZoneString(final String s, final TimeZone timeZone) {
    if (!timeZone.useDaylightTime()) {
      return postFixTimeZoneString(s, timeZone.getRawOffset());
    }
    // Uses the standard-time short name in the US locale, so the text depends on neither the
    // season nor the default locale.
    return s + " " + timeZone.getDisplayName(false, TimeZone.SHORT, Locale.US);
  }

  public static long[] createTimesArray(final Period period, final long stepSize) {
    // Both ends are included. A period of 3600000 ms with step 900000 gives 3600000 / 900000 + 1 =
    // 5 times. A partial last step is dropped.
    long[] dst = new long[(int) (period.getDuration() / stepSize) + 1];
    fillTimesArray(dst, 0, dst.length, period.getStartTime(), stepSize);
    return dst;
  }

  public static void fillTimesArray(final long[] dst, final int offset, final int size, final long startTime, final long stepSize) {
    long time = startTime;
    // The first slot is written even when size is 0, so offset must lie inside dst.
    dst[offset] = time;
    final int toOffset = offset + size;
    for (int i = offset + 1; i < toOffset; i++) {
      time += stepSize;
      dst[i] = time;
    }
  }

}
