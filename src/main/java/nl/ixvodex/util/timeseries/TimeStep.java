package nl.ixvodex.util.timeseries;

import java.io.IOException;
import java.util.TimeZone;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.io.FastBufferedOutputStream;

/**
 * Describes a sequence of valid times, which may be regular or irregular, along with stepping,
 * rounding and serialization of those times.
 */
public interface TimeStep extends Comparable<TimeStep> {

   /**
    * This is a shared class descriptor for TimeStep. TimeSeriesThinningUtils uses the same pattern
    * to obtain empty arrays.
    */
   Clasz<TimeStep> clasz = Clasz.get(TimeStep.class);
   
   /**
    * Checks whether the specified time is valid. A valid time is contained in the time step, i.e. there is a number of
    * periods from some epoch to the specified time.
    *
    * @return true whether the time is valid, false if not
    */
   boolean isValidTime(long time);

   /**
    * Checks whether the specified period is valid. A valid period is described by start and end times that are
    * contained in the time step.
    *
    * @param period the period
    * @return true whether the time is valid, false if not
    */
   default boolean isValidPeriod(Period period) {
      return isValidTime(period.getStartTime()) && isValidTime(period.getEndTime());
   }

   /**
    * Writes this time step so that a TimeStepUnmarshaller can rebuild it.
    */
   void marshal(FastBufferedOutputStream out) throws IOException;

   TimeStepType getType();

   String getEncoded();

   String getLabel();

   /**
    * Returns the time closest to the specified time according to this time step.
    *
    * @param time the time
    * @return the nearest time
    */
   long nearestTime(long time);

   boolean isRegular();

   boolean isEquidistantMillis();

   /**
    * Returns the previous time one time step before the specified time.
    *
    * @param time the time
    * @return the previous time
    */
   long previousTime(long time);

   /**
    * Returns the time `steps` time steps before the specified time.
    *
    * @param time the time
    * @return the time `steps` time steps before the specified time
    */
   long previousTime(long time, int steps);

   /**
    * Returns the next time one time step after the specified time.
    *
    * @param time the time
    * @return the next time
    */
   long nextTime(long time);

   /**
    * Returns the time `steps` time steps after the specified time.
    *
    * @param time the time
    * @return the time `steps` time steps after the specified time
    */
   long nextTime(long time, int steps);

   /**
    * Returns the number of steps from epoch to time.
    */
   int indexOfTime(long time, long epoch);

   Period getAggregationPeriod(long time);

   int getNrOfTimesInPeriod(Period period);

   long getStepMillis();

   long getMinimumStepMillis();

   long getMaximumStepMillis();

   TimeZone getTimeZone();

   long[] createTimesArray(Period period);

   /**
    * Fills length entries from fromIndex onwards, starting at startTime and advancing one step
    * each time.
    */
   void fillTimesArray(long[] times, int fromIndex, int length, long startTime);

   /**
    * Returns an equivalent time step whose times are evaluated in the given time zone.
    */
   TimeStep forTimeZone(TimeZone timeZone);
}
