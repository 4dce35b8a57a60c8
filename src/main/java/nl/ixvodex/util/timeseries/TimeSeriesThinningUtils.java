/*
 * Thins a scalar series whose points lie closer together than a minimum step. Points that fall
 * into the same minStepMillis grid cell form a group, and only a few representatives per group are
 * kept. The public method runs the private applyThinning twice: first with null target arrays to
 * count the output size, then with arrays of that size to fill them. It then wraps the result in a
 * new irregular series. Within a group, flushPoint writes the first and last points, the extreme
 * values and the boundary missing points in time order; putFlags spreads the group's distinct flag
 * and metadata values over consecutive target slots.
 */
package nl.ixvodex.util.timeseries;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.IntArrayUtils;

public final class TimeSeriesThinningUtils {

   private TimeSeriesThinningUtils() {
   }

   /**
    * Returns src itself, not a copy, when it has fewer than 5 points or no step shorter than
    * minStepMillis; that second check covers the whole series, not only the irStartIx/irSize
    * range. Otherwise it builds a new series with IrregularTimeStep. Its optional columns exist
    * exactly when the source has them, and its unique lists are duplicates of the source's.
    */
   public static <H extends TimeSeriesHeader> TimeSeriesArray<H> applyThinning(TimeSeriesArray<H> src, int irStartIx, int irSize, long minStepMillis, boolean unreliableIsMissing, boolean keepReliable) {
      Arguments.require.notNullAnd(TimeSeriesArray::isScalar, src);

      if (src.size < 5)
         return src;

      // Check if thinning is required
      if (!TimeSeriesUtils.anyTimeStepSmaller(src, 0, src.size, minStepMillis))
         return src;

      // Dry run to get target size
      int tgtSize = applyThinning(src, irStartIx, irSize, minStepMillis, null, null, null, null, null, null, null, null, null, null, null, unreliableIsMissing, keepReliable);

      // Core columns always exist in the result. Each optional column below is created only when
      // the source has it, and the fill pass writes only into columns that exist.
      long[] tgtTimes = new long[tgtSize];
      float[] tgtFloatValues = new float[tgtSize];
      byte[] tgtFlags = new byte[tgtSize];

      byte[] tgtValueSources = src.valueSources == null ? null : new byte[tgtSize];
      byte[] tgtFlagSources = src.flagSources == null ? null : new byte[tgtSize];
      byte[] tgtStates = src.states == null ? null : new byte[tgtSize];
      byte[] tgtOutOfDetectionRangeFlags = src.outOfDetectionRangeFlags == null ? null : new byte[tgtSize];

      int[] tgtComments = src.comments == null ? null : new int[tgtSize];

      byte[] tgtUserIndices = src.userByteIndices == null ? null : new byte[tgtSize];
      byte[] tgtPropertiesIndices = src.propertiesByteIndices == null ? null : new byte[tgtSize];
      int[] tgtRangeIndices = src.rangeIndices == null ? null : new int[tgtSize];

      // The fill pass must repeat the dry run's grouping and scratch-buffer growth; the assert
      // checks that it produced exactly the counted number of points.
      @SuppressWarnings("unused")
      int tgtIx = applyThinning(src, irStartIx, irSize, minStepMillis, tgtTimes, tgtFloatValues, tgtFlags, tgtValueSources, tgtFlagSources, tgtStates, tgtOutOfDetectionRangeFlags, tgtComments, tgtUserIndices, tgtPropertiesIndices, tgtRangeIndices, unreliableIsMissing, keepReliable);
      assert tgtIx == tgtSize;

      // Create target array
      TimeSeriesArray<H> tgt = new TimeSeriesArray<>(src.getHeader(), IrregularTimeStep.INSTANCE, 0);

      // Add columns
      tgt.times = tgtTimes;
      tgt.floatValues = tgtFloatValues;
      tgt.flags = tgtFlags;
      // The per-column flag sources are not carried over; the target gets the shared empty array.
      tgt.flagSourceColumns = Clasz.byteArrays.emptyArray();

      tgt.valueSources = tgtValueSources;
      tgt.flagSources = tgtFlagSources;
      tgt.states = tgtStates;
      tgt.outOfDetectionRangeFlags = tgtOutOfDetectionRangeFlags;

      // Add columns
      tgt.comments = tgtComments;

      tgt.userByteIndices = tgtUserIndices;
      tgt.propertiesByteIndices = tgtPropertiesIndices;
      tgt.rangeIndices = tgtRangeIndices;

      // Add lists
      if (src.uniqueUsers != null)
         tgt.uniqueUsers = src.uniqueUsers.duplicate();
      if (src.uniqueProperties != null)
         tgt.uniqueProperties = src.uniqueProperties.duplicate();
      if (src.textResource != null)
         tgt.textResource = src.textResource.duplicate();
      if (src.uniqueRanges != null)
         tgt.uniqueRanges = src.uniqueRanges.duplicate();

      // Update derived fields
      tgt.startTime = tgtTimes[0];
      // The dry run always counts the final point, so tgtSize is at least 1 and both indices used
      // here are valid.
      tgt.endTime = tgtTimes[tgtSize - 1];
      tgt.size = tgtSize;
      tgt.capacity = tgtSize;

      return tgt;
   }

   // Target arrays null: dry run, returns required target size.
   // Target arrays provided: fills them, returns actual target size.
   private static int applyThinning(TimeSeriesArray src, int srcStartIx, int srcSize, long minStepMillis,
                                    long[] tgtTimes, float[] tgtFloatValues, byte[] tgtFlags,
                                    byte[] tgtValueSources, byte[] tgtFlagSources, byte[] tgtStates, byte[] tgtOutOfDetectionRangeFlags,
                                    int[] tgtComments,
                                    byte[] tgtUserIndices, byte[] tgtPropertiesIndices, int[] tgtRangeIndices,
                                    boolean unreliableIsMissing, boolean keepReliable) {
      // Get source values
      long[] srcTimes = src.times;
      float[] srcFloatValues = src.floatValues;
      byte[] srcFlags = src.flags;

      byte[] srcValueSources = src.valueSources;
      byte[] srcFlagSources = src.flagSources;
      byte[] srcStates = src.states;
      byte[] srcOutOfDetectionRangeFlags = src.outOfDetectionRangeFlags;

      int[] srcComments = src.comments;

      byte[] srcUserIndices = src.userByteIndices;
      byte[] srcPropertiesIndices = src.propertiesByteIndices;
      int[] srcRangeIndices = src.rangeIndices;

      // Working variables
      byte[] indices = Clasz.bytes.emptyArray();
      // Scratch buffers for putFlags start empty and grow by one element whenever a group has more
      // distinct values than they hold. They are kept across groups, so later groups reuse the
      // larger size.
      int[] commentIndices = Clasz.ints.emptyArray();
      // State of the open group: its first point, its grid cell, the points holding its smallest
      // and largest values, its first and last missing points, and midIx. A minIx of -1 means no
      // group has been opened yet.
      int groupStartIx = -1, curGridTime = -1, minIx = -1, maxIx = -1, firstInvalid = -1, lastInvalid = -1, midIx = -1;
      float curMin = Float.POSITIVE_INFINITY, curMax = Float.NEGATIVE_INFINITY;
      boolean prevValueIsMissing = false;
      boolean havePrevValue = false;

      int tgtIx = 0;

      // The loop stops before srcLastIx; the final point is copied on its own at the end, so it
      // always survives thinning.
      int srcLastIx = srcStartIx + srcSize - 1;
      for (int srcIx = srcStartIx; srcIx < srcLastIx; srcIx++) {
         float srcValue = srcFloatValues[srcIx];
         long srcTime = srcTimes[srcIx];
         byte srcFlag = srcFlags[srcIx];

         // The grid cell comes from integer division. With minStepMillis 60000, times 0, 30000 and
         // 59999 share cell 0, and 60000 starts cell 1.
         int srcGridTimeIx = (int) (srcTime / minStepMillis);
         boolean valueIsReliable = !TimeSeriesArray.isUnreliable(srcFlag);
         // With unreliableIsMissing, an unreliable flag makes the point missing whatever its
         // value; otherwise only NaN values are missing.
         boolean valueIsMissing = unreliableIsMissing ? !valueIsReliable : Float.isNaN(srcValue);

         // A change in reliability starts a new group
         boolean reliabilityChanged = !valueIsMissing && havePrevValue && prevValueIsMissing != !valueIsReliable && keepReliable;
         // prevValueIsMissing holds whether the last non-missing value was unreliable. With
         // keepReliable, a non-missing value whose reliability differs from it starts a new group,
         // even within the same grid cell.
         if (reliabilityChanged)
            prevValueIsMissing = !valueIsReliable;

         if (reliabilityChanged || minIx == -1 || srcGridTimeIx != curGridTime) {
            // Flush current minimum and maximum
            if (minIx != -1) {
               // tgtFlagIx remembers where this group's output starts; srcIx - 1 passed to
               // flushPoint is the group's last point.
               int tgtFlagIx = tgtIx;
               tgtIx = flushPoint(groupStartIx, firstInvalid, minIx, maxIx, midIx, lastInvalid, srcIx - 1, srcTimes, srcFloatValues, srcFlags, srcRangeIndices, tgtTimes, tgtFloatValues, tgtFlags, tgtRangeIndices, tgtIx);
               //Copy flags
               if (keepReliable) {
                  // When the group had missing or middle points, putFlags starts at the last slot
                  // flushPoint wrote. The flags already copied for the earlier points are left as
                  // they were.
                  if (firstInvalid != -1 || lastInvalid != -1 || midIx != -1)
                     tgtFlagIx = tgtIx - 1;
                  // putFlags returns -1 when a scratch buffer is too small; both buffers then grow
                  // by one and the group is retried. Example: a group with flags 3 and 5 fails
                  // with empty buffers, fails again with length 1, and succeeds with length 2.
                  for (;;) {
                     int newTgtIx = putFlags(tgtFlags, tgtValueSources, tgtFlagSources, tgtStates, tgtOutOfDetectionRangeFlags, tgtComments, tgtUserIndices, tgtPropertiesIndices,
                           srcFloatValues, srcFlags, srcValueSources, srcFlagSources, srcStates, srcOutOfDetectionRangeFlags, srcComments, srcUserIndices, srcPropertiesIndices, indices, commentIndices, groupStartIx, srcIx - 1, tgtFlagIx);
                     if (newTgtIx < 0) {
                        indices = new byte[indices.length + 1];
                        commentIndices = new int[commentIndices.length + 1];
                     } else {
                        // If the distinct values need more slots than flushPoint wrote, the extra
                        // slots get the time, value and range index of the group's last point.
                        // Flags are passed as null, so the values putFlags wrote there remain.
                        if (newTgtIx > tgtIx) {
                           for (int tIx = tgtIx; tIx < newTgtIx; tIx++)
                              copy(srcTimes, srcFloatValues, null, srcRangeIndices, srcIx - 1, tgtTimes, tgtFloatValues, null, tgtRangeIndices, tIx);
                           tgtIx = newTgtIx;
                        }
                        break;
                     }
                  }
               }
            }

            curGridTime = srcGridTimeIx;
            // Only non-missing values update the reliability remembered for the next comparison.
            if (!valueIsMissing) {
               prevValueIsMissing = !valueIsReliable;
               havePrevValue = true;
            }
            groupStartIx = srcIx;
            // minIx and maxIx start at the group's first point even when it is missing; curMin and
            // curMax then start at the infinities, so the first real value replaces them.
            minIx = maxIx = srcIx;
            curMin = valueIsMissing ? Float.POSITIVE_INFINITY : srcValue;
            curMax = valueIsMissing ? Float.NEGATIVE_INFINITY : srcValue;
            midIx = -1;
            firstInvalid = valueIsMissing ? srcIx : -1;
            lastInvalid = valueIsMissing ? srcIx : -1;
         } else {
            if (valueIsMissing) {
               if (firstInvalid == -1)
                  firstInvalid = srcIx;
               lastInvalid = srcIx;
            } else {
               prevValueIsMissing = !valueIsReliable;
               havePrevValue = true;
               if (srcValue < curMin) {
                  curMin = srcValue;
                  minIx = srcIx;
                  // midIx records the latest missing point before this new extreme, so flushPoint
                  // can keep a missing point lying between the minimum and the maximum.
                  midIx = lastInvalid;
               }
               if (srcValue > curMax) {
                  curMax = srcValue;
                  maxIx = srcIx;
                  midIx = lastInvalid;
               }
            }
         }
      }

      // Last time step

      if (minIx != -1) {  // Otherwise no points were processed
         // The final group closes the same way, with srcLastIx - 1 as its last point. Unlike
         // inside the loop, the flags here are copied whether or not keepReliable is set.
         int tgtFlagIx = tgtIx;
         tgtIx = flushPoint(groupStartIx, firstInvalid, minIx, maxIx, midIx, lastInvalid, srcLastIx - 1, srcTimes, srcFloatValues, srcFlags, srcRangeIndices, tgtTimes, tgtFloatValues, tgtFlags, tgtRangeIndices, tgtIx);
         //Copy flags
         if (firstInvalid != -1 || lastInvalid != -1 || midIx != -1)
            tgtFlagIx = tgtIx - 1;
         for (;;) {
            int newTgtIx = putFlags(tgtFlags, tgtValueSources, tgtFlagSources, tgtStates, tgtOutOfDetectionRangeFlags, tgtComments, tgtUserIndices, tgtPropertiesIndices,
                  srcFloatValues, srcFlags, srcValueSources, srcFlagSources, srcStates, srcOutOfDetectionRangeFlags, srcComments, srcUserIndices, srcPropertiesIndices, indices, commentIndices, groupStartIx, srcLastIx - 1, tgtFlagIx);
            if (newTgtIx < 0) {
               indices = new byte[indices.length + 1];
               commentIndices = new int[commentIndices.length + 1];
            } else {
               if (newTgtIx > tgtIx) {
                  for (int tIx = tgtIx; tIx < newTgtIx; tIx++)
                     copy(srcTimes, srcFloatValues, null, srcRangeIndices, srcLastIx - 1, tgtTimes, tgtFloatValues, null, tgtRangeIndices, tIx);
                  tgtIx = newTgtIx;
               }
               break;
            }
         }
      }

      // Last point
      if (tgtTimes == null) {
         // In the dry run, the + 1 counts the final point that the fill branch copies.
         return tgtIx + 1;
      } else {
         // The final point is copied directly from srcLastIx, with its optional column values
         // taken as stored.
         copy(srcTimes, srcFloatValues, srcFlags, srcRangeIndices, srcLastIx, tgtTimes, tgtFloatValues, tgtFlags, tgtRangeIndices, tgtIx);
         if (tgtValueSources != null)
            tgtValueSources[tgtIx] = srcValueSources[srcLastIx];
         if (tgtFlagSources != null)
            tgtFlagSources[tgtIx] = srcFlagSources[srcLastIx];
         if (tgtStates != null)
            tgtStates[tgtIx] = srcStates[srcLastIx];
         if (tgtOutOfDetectionRangeFlags != null)
            tgtOutOfDetectionRangeFlags[tgtIx] = srcOutOfDetectionRangeFlags[srcLastIx];
         if (tgtComments != null)
            tgtComments[tgtIx] = srcComments[srcLastIx];
         if (tgtUserIndices != null)
            tgtUserIndices[tgtIx] = srcUserIndices[srcLastIx];
         if (tgtPropertiesIndices != null)
            tgtPropertiesIndices[tgtIx] = srcPropertiesIndices[srcLastIx];
         tgtIx++;
      }

      return tgtIx;
   }

   /**
    * Writes the distinct nonzero values of each flag and metadata column in srcStartIx..srcEndIx
    * to consecutive target slots from tgtIx. It returns tgtIx plus the largest count over all
    * columns, or -1 as soon as a scratch buffer is too small. Only the flag column skips points
    * with NaN values. Example: flags 0, 3, 3, 5 and states 2, 2, 2, 2 give counts 2 and 1, so the
    * result is tgtIx + 2.
    */
   private static int putFlags(byte[] tgtFlags, byte[] tgtValueSources, byte[] tgtFlagSources, byte[] tgtStates, byte[] tgtOutOfDetectionRangeFlags, int[] tgtComments, byte[] tgtUserIndices, byte[] tgtPropertiesIndices,
                               float[] srcFloatValues, byte[] srcFlags, byte[] srcValueSources, byte[] srcFlagSources, byte[] srcStates, byte[] srcOutOfDetectionRangeFlags, int[] srcComments, byte[] srcUserIndices, byte[] srcPropertiesIndices,
                               byte[] indices, int[] commentIndices, int srcStartIx, int srcEndIx, int tgtIx) {
      int tgtSize = 0;
      int size;

      size = findBytes(srcFloatValues, srcFlags, srcStartIx, srcEndIx, indices);
      if (size == -1)
         return -1;
      if (size > tgtSize)
         tgtSize = size;
      // copyBytes does nothing for a null target column, but the count still counts, so the dry
      // run returns the same size as the fill pass.
      copyBytes(indices, size, tgtFlags, tgtIx);

      size = findBytes(null, srcValueSources, srcStartIx, srcEndIx, indices);
      if (size == -1)
         return -1;
      if (size > tgtSize)
         tgtSize = size;
      copyBytes(indices, size, tgtValueSources, tgtIx);

      size = findBytes(null, srcFlagSources, srcStartIx, srcEndIx, indices);
      if (size == -1)
         return -1;
      if (size > tgtSize)
         tgtSize = size;
      copyBytes(indices, size, tgtFlagSources, tgtIx);

      size = findBytes(null, srcStates, srcStartIx, srcEndIx, indices);
      if (size == -1)
         return -1;
      if (size > tgtSize)
         tgtSize = size;
      copyBytes(indices, size, tgtStates, tgtIx);

      size = findBytes(null, srcOutOfDetectionRangeFlags, srcStartIx, srcEndIx, indices);
      if (size == -1)
         return -1;
      if (size > tgtSize)
         tgtSize = size;
      copyBytes(indices, size, tgtOutOfDetectionRangeFlags, tgtIx);

      size = findBytes(null, srcUserIndices, srcStartIx, srcEndIx, indices);
      if (size == -1)
         return -1;
      if (size > tgtSize)
         tgtSize = size;
      copyBytes(indices, size, tgtUserIndices, tgtIx);

      size = findBytes(null, srcPropertiesIndices, srcStartIx, srcEndIx, indices);
      if (size == -1)
         return -1;
      if (size > tgtSize)
         tgtSize = size;
      copyBytes(indices, size, tgtPropertiesIndices, tgtIx);

      size = findInts(null, srcComments, srcStartIx, srcEndIx, commentIndices);
      if (size == -1)
         return -1;
      if (size > tgtSize)
         tgtSize = size;
      copyInts(commentIndices, size, tgtComments, tgtIx);

      // Columns with fewer distinct values than tgtSize leave their remaining slots as they were.
      tgtIx += tgtSize;
      return tgtIx;
   }

   /**
    * Collects into indices the distinct nonzero values between srcIx and srcLastIx inclusive, in
    * first-seen order, skipping NaN points when srcValues is given. Returns 0 for a null column,
    * and -1 when a new value does not fit. Example: 0, 3, 3, 5, 3 yields 3, 5 and size 2.
    */
   private static int findBytes(float[] srcValues, byte[] srcFlags, int srcIx, int srcLastIx, byte[] indices) {
      if (srcFlags == null)
         return 0;
      int size = 0;
      byte last = -1;
      for (int i = srcIx; i <= srcLastIx; i++) {
         if (srcValues != null && Float.isNaN(srcValues[i]))
            continue;
         byte f = srcFlags[i];
         // last skips a run of the same value without a search; other repeats are caught by the
         // indexOf below.
         if (f == 0 || f == last)
            continue;
         if (ByteArrayUtils.indexOf(indices, 0, size, f) == -1) {
            if (size == indices.length)
               return -1;
            indices[size++] = f;
            last = f;
         }
      }
      return size;
   }

   private static int findInts(float[] srcValues, int[] srcFlags, int srcIx, int srcLastIx, int[] indices) {
      if (srcFlags == null)
         return 0;
      int size = 0;
      int last = -1;
      for (int i = srcIx; i <= srcLastIx; i++) {
         if (srcValues != null && Float.isNaN(srcValues[i]))
            continue;
         int f = srcFlags[i];
         if (f == 0 || f == last)
            continue;
         if (IntArrayUtils.indexOf(indices, 0, size, f) == -1) {
            if (size == indices.length)
               return -1;
            indices[size++] = f;
            last = f;
         }
      }
      return size;
   }

   private static void copyBytes(byte[] srcIndices, int size, byte[] tgtIndices, int tgtIx) {
      if (size == 0)
         return;
      if (tgtIndices == null)
         return;
      ByteArrayUtils.arraycopy(srcIndices, 0, tgtIndices, tgtIx, size);
   }

   private static void copyInts(int[] srcIndices, int size, int[] tgtIndices, int tgtIx) {
      if (size == 0)
         return;
      if (tgtIndices == null)
         return;
      IntArrayUtils.arraycopy(srcIndices, 0, tgtIndices, tgtIx, size);
   }

   /**
    * Writes the group's representatives in index order from tgtIx and returns the next free target
    * index. The order is: the first point befIx, the first missing point, the earlier then the
    * later extreme, the middle missing point, the last missing point, and the last point aftIx.
    * Example: indices 10..14 with values 5, 1, 3, 9, 4 and none missing write 10, 11, 13 and 14.
    */
   private static int flushPoint(int befIx, int fstIdIx, int minIx, int maxIx, int midIx, int lstIdIx, int aftIx,
                                 long[] srcTimes, float[] srcValues, byte[] srcFlags, int[] srcRangeIndices,
                                 long[] tgtTimes, float[] tgtValues, byte[] tgtFlags, int[] tgtRangeIndices,
                                 int tgtIx) {
      // befIx <= fstIdIx <= (minIx, maxIx) <= midIx <= lstIdIx <= aftIx

      int fst = befIx, fstId = fstIdIx, min = Math.min(minIx, maxIx), mid = midIx,  max = Math.max(minIx, maxIx), lstId = lstIdIx, lst = aftIx;
      // A first missing point after the earlier extreme, a middle point outside the extremes, or a
      // last missing point before the later extreme is dropped. This keeps the written indices
      // ascending.
      if (min != -1 && fstId > min)
         fstId = -1;
      if (mid < min || mid > max)
         mid = -1;
      if (max != -1 && lstId < max)
         lstId = -1;
      // Each p falls back to its predecessor when absent, so an absent candidate yields equal
      // indices and is written only once below.
      int p1 = fstId == -1 ? fst : fstId;
      int p2 = min == -1 ? p1 : min;
      int p3 = mid == -1 ? p2 : mid;
      int p4 = max == -1 ? p3 : max;
      int p5 = lstId == -1 ? p4 : lstId;

      assert p1 >= fst;
      assert p2 >= p1;
      assert p3 >= p2;
      assert p4 >= p3;
      assert p5 >= p4;
      assert lst >= p5;

      // The group's first point is always written, so each group yields at least one output point.
      copy(srcTimes, srcValues, srcFlags, srcRangeIndices, fst, tgtTimes, tgtValues, tgtFlags, tgtRangeIndices, tgtIx);
      tgtIx++;

      if (p1 != fst) {
         copy(srcTimes, srcValues, srcFlags, srcRangeIndices, p1, tgtTimes, tgtValues, tgtFlags, tgtRangeIndices, tgtIx);
         tgtIx++;
      }
      if (p2 != p1) {
         copy(srcTimes, srcValues, srcFlags, srcRangeIndices, p2, tgtTimes, tgtValues, tgtFlags, tgtRangeIndices, tgtIx);
         tgtIx++;
      }
      if (p3 != p2) {
         copy(srcTimes, srcValues, srcFlags, srcRangeIndices, p3, tgtTimes, tgtValues, tgtFlags, tgtRangeIndices, tgtIx);
         tgtIx++;
      }
      if (p4 != p3) {
         copy(srcTimes, srcValues, srcFlags, srcRangeIndices, p4, tgtTimes, tgtValues, tgtFlags, tgtRangeIndices, tgtIx);
         tgtIx++;
      }
      if (p5 != p4) {
         copy(srcTimes, srcValues, srcFlags, srcRangeIndices, p5, tgtTimes, tgtValues, tgtFlags, tgtRangeIndices, tgtIx);
         tgtIx++;
      }
      if (lst != p5) {
         copy(srcTimes, srcValues, srcFlags, srcRangeIndices, lst, tgtTimes, tgtValues, tgtFlags, tgtRangeIndices, tgtIx);
         tgtIx++;
      }

      return tgtIx;
   }


   /**
    * Does nothing when target times are null, which makes flushPoint and the padding loops
    * count-only during the dry run. Flag and range index are copied only when their target arrays
    * are given.
    */
   private static void copy(long[] srcTimes, float[] srcValues, byte[] srcFlags, int[] srcRangeIndices, int srcIx,
                            long[] tgtTimes, float[] tgtValues, byte[] tgtFlags, int[] tgtRangeIndices, int tgtIx) {
      if (tgtTimes == null)
         return;
      tgtTimes[tgtIx] = srcTimes[srcIx];
      tgtValues[tgtIx] = srcValues[srcIx];
      if (tgtFlags != null)
         tgtFlags[tgtIx] = srcFlags[srcIx];
      if (tgtRangeIndices != null)
         tgtRangeIndices[tgtIx] = srcRangeIndices[srcIx];
   }


}
