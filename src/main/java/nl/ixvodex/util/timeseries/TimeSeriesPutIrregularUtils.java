/*
 * Merges a time-sorted run of source entries into a time-sorted run already held in the target
 * arrays, in place, so the target ends up with the union of both time sets. Both methods walk
 * backwards: one read position in the source, one in the old target run, and one write position
 * that starts at the end of the merged size. The write position never falls below the target read
 * position, so no unread target entry is overwritten. On an equal time the source entry wins and
 * both sides advance.
 */
package nl.ixvodex.util.timeseries;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.UniqueList;

final class TimeSeriesPutIrregularUtils {
   private TimeSeriesPutIrregularUtils() {
   }

   /**
    * Merges only times, float values and flags. tgtTotalSize is the count of existing target
    * entries from tgtIndex, srcSize the count of source entries from srcIndex, and tgtSize the
    * merged count: the number of distinct times in both runs, so the loop ends exactly when both
    * sides are used up. The target arrays must hold at least tgtIndex + tgtSize entries. Example:
    * target times 10, 20, 30 and source times 20, 25 give tgtSize 4 and the result 10, 20 (from
    * source), 25, 30.
    */
   static void putAllIrregularTimeStepsFast(long[] srcTimes, float[] srcFloatValues, byte[] srcFlags,
                                            long[] tgtTimes, float[] tgtFloatValues, byte[] tgtFlags,
                                            int srcIndex, int srcSize, int tgtIndex, int tgtTotalSize, int tgtSize) {
      int tgtSrcIx = tgtIndex + tgtTotalSize - 1;
      long tgtSrcTime = tgtTimes[tgtSrcIx];
      int srcSrcIx = srcIndex + srcSize - 1;
      long srcSrcTime = srcTimes[srcSrcIx];

      // Filling from the end lets the target grow in place. In the example, 30 moves from index 2
      // to 3, 25 goes to 2, the shared 20 goes to 1, and 10 stays at 0.
      for (int dstIdx = tgtIndex + tgtSize - 1; dstIdx >= tgtIndex; dstIdx--) {
         assert dstIdx >= tgtSrcIx;
         assert srcSrcIx >= srcIndex - 1;

         // The source entry is taken when its time is later or equal, so on a shared time its
         // value and flag replace the target's. Once the target side is used up, its time is
         // Long.MIN_VALUE and every remaining step takes from the source.
         if (srcSrcTime >= tgtSrcTime) {
            tgtTimes[dstIdx] = srcSrcTime;
            tgtFloatValues[dstIdx] = srcFloatValues[srcSrcIx];
            tgtFlags[dstIdx] = srcFlags[srcSrcIx];
         } else
         if (dstIdx != tgtSrcIx) {
            // A target entry later than the source moves up to dstIdx. When the write and read
            // positions coincide, the entry is already in place and nothing is copied.
            tgtTimes[dstIdx] = tgtSrcTime;
            tgtFloatValues[dstIdx] = tgtFloatValues[tgtSrcIx];
            tgtFlags[dstIdx] = tgtFlags[tgtSrcIx];
         } else {
            assert tgtTimes[dstIdx] == tgtSrcTime;
         }
         // Advance the side that was just written; on equal times both advance, which collapses
         // the duplicate into one output entry. A side that runs out gets Long.MIN_VALUE, so it
         // loses every later comparison.
         if (tgtSrcTime == srcSrcTime) {
            tgtSrcTime = --tgtSrcIx >= tgtIndex ? tgtTimes[tgtSrcIx] : Long.MIN_VALUE;
            srcSrcTime = --srcSrcIx >= srcIndex ? srcTimes[srcSrcIx] : Long.MIN_VALUE;
         } else if (tgtSrcTime > srcSrcTime) {
            tgtSrcTime = --tgtSrcIx >= tgtIndex ? tgtTimes[tgtSrcIx] : Long.MIN_VALUE;
         } else {
            srcSrcTime = --srcSrcIx >= srcIndex ? srcTimes[srcSrcIx] : Long.MIN_VALUE;
         }
      }
   }

   /**
    * Same merge as the fast variant, but for any series type. For TEXT series the value goes
    * through TimeSeriesTextResource.copyTextResource with the float column. Otherwise the float
    * column is used when the target has one, and the object column when it does not. Optional
    * columns are copied only when checkEquality is true; otherwise they are left untouched here.
    */
   static void putAllIrregularTimeStepsSlow(long[] srcTimes,
                                            float[] srcFloatValues,
                                            Object[] srcObjectValues,
                                            byte[] srcFlags,
                                            byte[] srcValueSources,
                                            byte[] srcFlagSources,
                                            byte[] srcStates,
                                            byte[] srcOutOfDetectionRangeFlags,
                                            byte[][] srcFlagSourceColumns,
                                            TimeSeriesTextResource srcTextResource,
                                            int[] srcComments,
                                            byte[] srcUserIndices,
                                            UniqueList<String> srcUserList,
                                            byte[] srcPropertiesIndices,
                                            UniqueList<Properties> srcPropertiesList,
                                            int[] srcRangeIndices,
                                            RelativeTimeValueRanges srcRangeList,
                                            long[] tgtTimes, float[] tgtFloatValues, Object[] tgtObjectValues,
                                            byte[] tgtFlags,
                                            byte[] tgtValueSources,
                                            byte[] tgtFlagSources,
                                            byte[] tgtStates,
                                            byte[] tgtOutOfDetectionRangeFlags,
                                            byte[][] tgtFlagSourceColumns,
                                            int[] tgtComments,
                                            TimeSeriesTextResource tgtTextResource,
                                            byte[] tgtUserIndices,
                                            UniqueList<String> tgtUserList,
                                            byte[] tgtPropertiesIndices,
                                            UniqueList<Properties> tgtPropertiesList,
                                            int[] tgtRangeIndices,
                                            RelativeTimeValueRanges tgtRangeList,
                                            boolean checkEquality,
                                            int srcIndex, int srcSize, int tgtIndex, int tgtTotalSize, int tgtSize,
                                            TimeSeriesArray.Type type) {
      int tgtSrcIx = tgtIndex + tgtTotalSize - 1;
      long tgtSrcTime = tgtTimes[tgtSrcIx];
      int srcSrcIx = srcIndex + srcSize - 1;
      long srcSrcTime = srcTimes[srcSrcIx];

      for (int dstIdx = tgtIndex + tgtSize - 1; dstIdx >= tgtIndex; dstIdx--) {
         assert dstIdx >= tgtSrcIx;
         assert srcSrcIx >= srcIndex - 1;

         if (srcSrcTime >= tgtSrcTime) {
            tgtTimes[dstIdx] = srcSrcTime;
            if(type==TimeSeriesArray.Type.TEXT) {
               TimeSeriesTextResource.copyTextResource(srcTextResource, srcFloatValues, tgtTextResource, srcSrcIx, tgtFloatValues, dstIdx);
            } else if (tgtFloatValues != null) {
               tgtFloatValues[dstIdx] = srcFloatValues[srcSrcIx];
            } else {
               tgtObjectValues[dstIdx] = srcObjectValues[srcSrcIx];
            }
            tgtFlags[dstIdx] = srcFlags[srcSrcIx];
            if (checkEquality)
               copyOptionalColumns(srcValueSources, srcFlagSources, srcStates, srcOutOfDetectionRangeFlags, srcFlagSourceColumns, srcTextResource, srcComments, srcUserIndices, srcUserList, srcPropertiesIndices, srcPropertiesList, srcRangeIndices, srcRangeList,
                  tgtValueSources, tgtFlagSources, tgtStates, tgtOutOfDetectionRangeFlags, tgtFlagSourceColumns, tgtComments, tgtTextResource, tgtUserIndices, tgtUserList, tgtPropertiesIndices, tgtPropertiesList, tgtRangeIndices, tgtRangeList, srcSrcIx, dstIdx);
         } else
         if (dstIdx != tgtSrcIx) {
            // Moving an existing entry uses the target arrays and text resource as both source and
            // destination, reading at tgtSrcIx and writing at dstIdx.
            tgtTimes[dstIdx] = tgtSrcTime;
            if(type==TimeSeriesArray.Type.TEXT) {
               TimeSeriesTextResource.copyTextResource(tgtTextResource, tgtFloatValues, tgtTextResource, tgtSrcIx, tgtFloatValues, dstIdx);
            } else if (tgtFloatValues != null) {
               tgtFloatValues[dstIdx] = tgtFloatValues[tgtSrcIx];
            } else {
               tgtObjectValues[dstIdx] = tgtObjectValues[tgtSrcIx];
            }
            tgtFlags[dstIdx] = tgtFlags[tgtSrcIx];
            // The optional columns of a moved entry are copied within the target the same way, so
            // they follow the entry to its new position.
            if (checkEquality)
               copyOptionalColumns(tgtValueSources, tgtFlagSources, tgtStates, tgtOutOfDetectionRangeFlags, tgtFlagSourceColumns, tgtTextResource, tgtComments, tgtUserIndices, tgtUserList, tgtPropertiesIndices, tgtPropertiesList, tgtRangeIndices, tgtRangeList,
                  tgtValueSources, tgtFlagSources, tgtStates, tgtOutOfDetectionRangeFlags, tgtFlagSourceColumns, tgtComments, tgtTextResource, tgtUserIndices, tgtUserList, tgtPropertiesIndices, tgtPropertiesList, tgtRangeIndices, tgtRangeList, tgtSrcIx, dstIdx);
         } else {
            assert tgtTimes[dstIdx] == tgtSrcTime;
         }
         if (tgtSrcTime == srcSrcTime) {
            tgtSrcTime = --tgtSrcIx >= tgtIndex ? tgtTimes[tgtSrcIx] : Long.MIN_VALUE;
            srcSrcTime = --srcSrcIx >= srcIndex ? srcTimes[srcSrcIx] : Long.MIN_VALUE;
         } else if (tgtSrcTime > srcSrcTime) {
            tgtSrcTime = --tgtSrcIx >= tgtIndex ? tgtTimes[tgtSrcIx] : Long.MIN_VALUE;
         } else {
            srcSrcTime = --srcSrcIx >= srcIndex ? srcTimes[srcSrcIx] : Long.MIN_VALUE;
         }
      }
   }

   /**
    * Copies one entry's optional columns from srcIdx to tgtIdx, writing each column only when its
    * target array exists. User and properties index columns go through
    * TimeSeriesArrayUniqueListUtils.copyByteIndices, and range indices through copyRangeIndices;
    * each helper receives both the source and the target list.
    */
   private static void copyOptionalColumns(byte[] srcValueSources, byte[] srcFlagSources, byte[] srcStates, byte[] srcOutOfDetectionRangeFlags, byte[][] srcFlagSourceColumns, TimeSeriesTextResource srcTextResource, int[] srcComments,
                                           byte[] srcUserIndices, UniqueList<String> srcUserList,
                                           byte[] srcPropertiesIndices, UniqueList<Properties> srcPropertiesList,int[] srcRangeIndices, RelativeTimeValueRanges srcRangeList,
                                           byte[] tgtValueSources, byte[] tgtFlagSources, byte[] tgtStates, byte[] tgtOutOfDetectionRangeFlags, byte[][] tgtFlagSourceColumns, int[] tgtComments, TimeSeriesTextResource tgtTextResource,
                                           byte[] tgtUserIndices, UniqueList<String> tgtUserList,
                                           byte[] tgtPropertiesIndices, UniqueList<Properties> tgtPropertiesList,int[] tgtRangeIndices, RelativeTimeValueRanges tgtRangeList,
                                           int srcIdx, int tgtIdx) {
      if(tgtValueSources != null)
         tgtValueSources[tgtIdx] = TimeSeriesUtils.get(srcValueSources, srcIdx);
      if(tgtFlagSources != null)
         tgtFlagSources[tgtIdx] = TimeSeriesUtils.get(srcFlagSources, srcIdx);
      if(tgtStates != null)
         tgtStates[tgtIdx] = TimeSeriesUtils.get(srcStates, srcIdx);
      if(tgtOutOfDetectionRangeFlags != null)
         tgtOutOfDetectionRangeFlags[tgtIdx] = TimeSeriesUtils.get(srcOutOfDetectionRangeFlags, srcIdx);

      // Comments need both a target comment column and a target text resource; with either one
      // absent, comments are skipped.
      if(tgtComments != null && tgtTextResource != null)
         TimeSeriesTextResource.copyTextResource(srcTextResource, srcComments, tgtTextResource, tgtComments, srcIdx, tgtIdx);

      if (tgtUserIndices != null)
         TimeSeriesArrayUniqueListUtils.copyByteIndices(srcUserList, srcUserIndices, tgtUserList, tgtUserIndices, srcIdx, tgtIdx);
      if (tgtPropertiesIndices != null)
         TimeSeriesArrayUniqueListUtils.copyByteIndices(srcPropertiesList, srcPropertiesIndices, tgtPropertiesList, tgtPropertiesIndices, srcIdx, tgtIdx);
      if (tgtRangeIndices != null)
         TimeSeriesArrayUniqueListUtils.copyRangeIndices(srcRangeList, srcRangeIndices, tgtRangeList, tgtRangeIndices, srcIdx, tgtIdx);
      // This is an identity test against the shared empty array, so only that exact instance means
      // no flag source columns. Any other array, even one of length zero, is passed to
      // FlagSourceUtils.copyRow.
      if (tgtFlagSourceColumns != Clasz.byteArrays.emptyArray()) {
         FlagSourceUtils.copyRow(srcFlagSourceColumns, srcIdx, tgtFlagSourceColumns, tgtIdx);
      }
   }
}
