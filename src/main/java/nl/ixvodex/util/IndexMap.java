/*
 * Maps entries from source value arrays onto a destination value array, where several sources may
 * feed one destination and are combined as a weighted sum, minimum, maximum or standard deviation.
 * The public constructor validates the entries, drops those without a src or dst, run-length
 * compresses consecutive runs, and precomputes unique src and dst sets, per-dst total weights and
 * the dst indices that no source reaches. Derived maps (normalized, inverse, skip-NaN, min, max,
 * reindexed and others) share these arrays and are built on first request and kept in fields of
 * the map they came from. A copy call fills the dst array from floats or encoded bytes,
 * accumulating into per-thread buffers that are expected to be all zero when a copy starts;
 * postProcess writes them back and clears them. Backup entries stand in for a primary entry of the
 * same dst when the primary's value is NaN.
 */
package nl.ixvodex.util;

import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.DataFormatException;

import javax.annotation.concurrent.Immutable;

/**
 * Describes how to create a compact dst array by merging src arrays.
 * <p>
 * Internal arrays are 'RLE compressed' as follows:
 * <ul>
 * <li> singles        -> singles                [1,3,5]   -> [1,3,5]
 * <li> single pairs   -> singles                [1,2]     -> [1,2]
 * <li> multiple pairs -> start, negative end    [1,2,3,4] -> [1,-4]
 * <li> multiple pairs should have start < abs(end)
 * </ul>
 * Dst indices of backup entries are marked with the first (sign) bit.
 * weights is null when all weights are 1d
 * <p>
 * getInverse(), getUncompressed() and getSkipNaN() return lazily created maps which
 * are cached as long as the original map is accessible.
 * It is better to store the returned map locally and use this one instead of calling these methods repeatedly.
 */
@Immutable
public final class IndexMap implements MemorySizeProvider, IdentityKeyProvider {
    /**
     * Type descriptor whose shallow memory size getMemorySize adds for every map it counts.
     */
    public static final Clasz<IndexMap> clasz = Clasz.get(IndexMap.class);
    /**
     * Map with no entries, built by the private constructor; getInverse, getSkipNaN, getReIndexed,
     * getSingleDst and getCopyUniqueSrcIndices return it unchanged because its src array is empty.
     */
    public static final IndexMap EMPTY = new IndexMap();
    /**
     * Results of remapSrcIndices, keyed on the identity keys of both maps, so a pair that was
     * already remapped is served from here while the entry stays cached.
     */
    private static final Cache<Key, IndexMap> REMAP_CACHE = new Cache<>();

    /**
     * Sequence number that identifies this instance; remapSrcIndices combines the keys of both
     * maps into its cache key.
     */
    private final long identityKey = IdentityKey.next();
    /**
     * Compressed src indices, parallel to dstIndicesWithBackupFlag: at each position both arrays
     * hold either a start or a negated range end. toRanges merges no runs when backups exist,
     * which is why the sign bit of a dst index can mark a backup in those maps.
     */
    private final int[] srcIndices;
    private final int[] dstIndicesWithBackupFlag;
    /**
     * Weight read by the copy loops at the compressed entry position; null means every weight is
     * 1, which the constructor also chooses when all given weights equal 1.
     */
    private final double[] weights;
    /**
     * For each entry the position of its next backup entry, or -1; null when the map has no
     * backups. Links point forward and every backup shares the dst of the entry it backs, as
     * validateBackupEntries checks.
     */
    private final int[] backupEntryIndices;
    /**
     * Number of entries after expanding ranges; the copy loops assert that they visited exactly
     * this many.
     */
    private final int uncompressedEntryCount;
    /**
     * Bounds of the src and dst indices as given, -1 when there are none. The dst bounds size
     * totalDstWeights and the per-thread buffers, which are indexed by dst index minus
     * minDstIndex.
     */
    private final int minSrcIndex;
    private final int maxSrcIndex;
    private final int minDstIndex;
    private final int maxDstIndex;
    /**
     * Ascending distinct src indices in the same RLE form; this may be the very srcIndices array
     * when that is already ascending, which toDstIndex asserts by identity.
     */
    private final int[] uniqueSrcIndices;
    private final int[] uniqueDstIndices;
    private final int[] unmappableDstIndices;       // dst indices for which all entries have src index -1
    private final double[] totalDstWeights;   // null when only unique dst indices and no weights
    /**
     * True when the dst array counts as many entries as the unique dst set, so no dst repeats;
     * copy then writes values straight into the dst array instead of summing in buffers.
     */
    private final boolean containsOnlyUniqueDstIndices;
    /**
     * Set on maps from getNormalized; postProcess then rescales a sum when NaN values or backups
     * changed the weight that reached its dst.
     */
    private final boolean normalized;
    /**
     * When set, a NaN source value is left out of a shared dst instead of turning its result into
     * NaN.
     */
    private final boolean skipNaN;
    /**
     * Selects the combining rule used by putSrcValue and postProcess.
     */
    private final CopyMethod copyMethod;

    /**
     * WEIGHTED_SUM adds weighted values, MIN and MAX compare in place against a NaN-prefilled dst,
     * and STD_DEV first computes per-dst means through the normalized map and then sums squared
     * deviations.
     */
    @SuppressWarnings("EnumeratedConstantNamingConvention")
    public enum CopyMethod {WEIGHTED_SUM, MAX, MIN, STD_DEV}

    /**
     * Derived maps built on first request and returned on later ones; most reuse this map's arrays
     * rather than copying them, and getMemorySize counts them with this map as parent.
     */
    private IndexMap cachedNormalizedIndexMap = null;
    private IndexMap cachedInverseIndexMap = null;
    private IndexMap cachedSkipNaNIndexMap = null;
    private IndexMap cachedCopyUniqueSrcIndexMap = null;
    private IndexMap cachedReindexedIndexMap = null;
    private IndexMap cachedSingleDstIndexMap = null;
    private IndexMap cachedCopyMaxIndexMap = null;
    private IndexMap cachedCopyMinIndexMap = null;
    private IndexMap cachedUncompressedIndexMap = null;
    private IndexMap cachedStdDevIndexMap = null;

    /**
     * Slot one past the last relative dst index in the sum and correction buffers; putSrcValue
     * writes 1 into the correction buffer here whenever it corrects a weight, so postProcess knows
     * to take the slower path.
     */
    private final int totalWeightCorrectionMarkerIndex;

    /**
     * Per-thread scratch buffers that grow on demand and are reused across calls; the sum,
     * correction, mean and trigger buffers must be all zero or false when handed out, which their
     * getters assert.
     */
    private static final ThreadLocalCache<double[]> TOTAL_SUM_BUFFER = new ThreadLocalCache<>();
    private static final ThreadLocalCache<double[]> TOTAL_WEIGHT_CORRECTIONS_BUFFER = new ThreadLocalCache<>();
    private static final ThreadLocalCache<float[]> STD_DEV_MEANS_BUFFER = new ThreadLocalCache<>();
    private static final ThreadLocalCache<boolean[]> BACKUP_ENTRY_TRIGGERED_BUFFER = new ThreadLocalCache<>();
    private static final ThreadLocalCache<byte[]> UNCOMPRESSED_TEMP_BYTES_THREAD_LOCAL = new ThreadLocalCache<>();
    /**
     * Position found by the last convert call, reused as the search hint by the one-argument
     * toDstIndex and toSrcIndex; it is plain instance state written by every conversion.
     */
    private int lastBinarySearchResult = -1;

    /**
     * Returns null when values go straight into the dst array: unique dsts without STD_DEV, or MIN
     * and MAX. Otherwise it hands out the thread's buffer with one slot per dst from minDstIndex
     * to maxDstIndex plus the marker slot, e.g. dst 5 to 9 needs 6 doubles.
     */
    private double[] getTotalSumBuffer() {
        if (containsOnlyUniqueDstIndices && copyMethod != CopyMethod.STD_DEV)
            return null; // will use dstValues directly
        if (copyMethod == CopyMethod.MIN)
            return null; // will use dstValues directly (initialized with NaN)
        if (copyMethod == CopyMethod.MAX)
            return null; // will use dstValues directly (initialized with NaN)
        double[] sums = TOTAL_SUM_BUFFER.get();
        final int length = maxDstIndex - minDstIndex + 2;
        if (sums == null || sums.length < length) {
            sums = new double[length];
            TOTAL_SUM_BUFFER.set(sums, MemorySizeUtils.sizeOf(sums));
        } else {
            // A reused buffer must come back zeroed, so postProcess clears every slot it reads.
            assert DoubleArrayUtils.count(sums, 0, length, 0.0d) == length;
        }
        return sums;
    }

    /**
     * Same rules and length as getTotalSumBuffer; per dst it holds the weight to add to the total,
     * negative for dropped NaN entries and positive for backups used, plus the marker slot.
     */
    private double[] getTotalWeightCorrectionsBuffer() {
        if (containsOnlyUniqueDstIndices && copyMethod != CopyMethod.STD_DEV)
            return null; // will use dstValues directly
        if (copyMethod == CopyMethod.MIN)
            return null; // will use dstValues directly (initialized with NaN)
        if (copyMethod == CopyMethod.MAX)
            return null; // will use dstValues directly (initialized with NaN)
        double[] sums = TOTAL_WEIGHT_CORRECTIONS_BUFFER.get();
        final int length = maxDstIndex - minDstIndex + 2;
        if (sums == null || sums.length < length) {
            sums = new double[length];
            TOTAL_WEIGHT_CORRECTIONS_BUFFER.set(sums, MemorySizeUtils.sizeOf(sums));
        } else {
            assert DoubleArrayUtils.count(sums, 0, length, 0.0d) == length;
        }
        return sums;
    }

    /**
     * Holds the per-dst means of the STD_DEV mean pass, indexed by absolute dst index, so it needs
     * maxDstIndex + 1 slots; null for other copy methods.
     */
    private float[] getStdDevMeansBuffer() {
        if (copyMethod != CopyMethod.STD_DEV)
            return null;
        float[] means = STD_DEV_MEANS_BUFFER.get();
        final int length = maxDstIndex + 1;
        if (means == null || means.length < length) {
            means = new float[length];
            STD_DEV_MEANS_BUFFER.set(means, MemorySizeUtils.sizeOf(means));
        } else {
            assert FloatArrayUtils.count(means, 0, length, 0.0f) == length;
        }
        return means;
    }

    /**
     * One flag per entry marking backup entries that a NaN primary has switched on; sized by the
     * dst array, which holds one position per entry when backups exist.
     */
    private boolean[] getBackupEntryTriggeredBuffer() {
        if (backupEntryIndices == null)
            return null;
        boolean[] triggered = BACKUP_ENTRY_TRIGGERED_BUFFER.get();
        final int length = dstIndicesWithBackupFlag.length;
        if (triggered == null || triggered.length < length) {
            triggered = new boolean[length];
            BACKUP_ENTRY_TRIGGERED_BUFFER.set(triggered, MemorySizeUtils.sizeOf(triggered));
        } else {
            assert BooleanArrayUtils.count(triggered, 0, length, false) == length;
        }
        return triggered;
    }

    // -----------------------------------------------------------------------
    // Construction
    // -----------------------------------------------------------------------

    private IndexMap() {
        // Builds the EMPTY map: every array is empty rather than null and every index bound is -1.
        srcIndices = Clasz.ints.emptyArray();
        dstIndicesWithBackupFlag = Clasz.ints.emptyArray();
        weights = Clasz.doubles.emptyArray();
        backupEntryIndices = Clasz.ints.emptyArray();
        uncompressedEntryCount = 0;
        minSrcIndex = -1;
        maxSrcIndex = -1;
        minDstIndex = -1;
        maxDstIndex = -1;
        uniqueSrcIndices = Clasz.ints.emptyArray();
        uniqueDstIndices = Clasz.ints.emptyArray();
        unmappableDstIndices = Clasz.ints.emptyArray();
        totalDstWeights = Clasz.doubles.emptyArray();
        containsOnlyUniqueDstIndices = false;
        normalized = false;
        skipNaN = false;
        copyMethod = CopyMethod.WEIGHTED_SUM;
        // Equals maxDstIndex - minDstIndex + 1 for the -1 bounds, the same formula the other
        // constructors use.
        totalWeightCorrectionMarkerIndex = 1;
    }

    /**
     * Maps src entry i to dst i, so the dst array becomes 0 to srcIndices.length - 1; e.g. {7,3}
     * sends src 7 to dst 0 and src 3 to dst 1.
     */
    public IndexMap(int[] srcIndices) {
        this(srcIndices, IntArrayUtils.create(0, srcIndices.length-1), null, null, false, false, CopyMethod.WEIGHTED_SUM);
    }

    public IndexMap(int[] srcIndices , int[] dstIndices) {
        this(srcIndices, dstIndices, null, null, false, false, CopyMethod.WEIGHTED_SUM);
    }

    public IndexMap(int[] srcIndices , int[] dstIndices, double[] weights) {
        this(srcIndices, dstIndices, weights, null, false, false, CopyMethod.WEIGHTED_SUM);
    }

    public IndexMap(int[] srcIndices , int[] dstIndices, double[] weights, int[] backupEntryIndices) {
        this(srcIndices, dstIndices, weights, backupEntryIndices, false, false, CopyMethod.WEIGHTED_SUM);
    }

    /**
     * Main constructor. toRanges compacts the arrays passed in, so their contents change. Bounds
     * and unmappable dst indices are taken before compression, while entries whose src or dst is
     * -1 still exist.
     */
    public IndexMap(int[] srcIndices, int[] dstIndices, double[] weights, int[] backupEntryIndices, boolean normalized, boolean skipNaN, CopyMethod copyMethod) {
        // Requires a non-null src array, a dst array of the same length, and weights and backup
        // links of that length when given.
        Arguments.require.notNull(srcIndices).notNullAndLengthOf(srcIndices.length, dstIndices).lengthOf(srcIndices.length, weights).lengthOf(srcIndices.length, backupEntryIndices);
        // Backup links are checked on the raw positions, before toRanges moves entries.
        validateBackupEntries(srcIndices, dstIndices, backupEntryIndices);
        IntRange minMax = IntArrayUtils.getMinMax(srcIndices, -1);
        IntRange minMax1 = IntArrayUtils.getMinMax(dstIndices, -1);
        this.minSrcIndex = minMax.getMinInt();
        this.minDstIndex = minMax1.getMinInt();
        if (minSrcIndex < -1)
            throw new IllegalArgumentException("minSrcIndex < -1");
        if (minDstIndex < -1)
            throw new IllegalArgumentException("minDstIndex < -1");
        this.maxSrcIndex = minMax.getMaxInt();
        this.maxDstIndex = minMax1.getMaxInt();
        // Needs the uncompressed arrays with their -1 src entries, which toRanges discards next.
        this.unmappableDstIndices = getUnmappableDstIndices(srcIndices, dstIndices, minDstIndex, maxDstIndex);

        // Drops -1 entries and merges runs where src and dst both rise by one with equal weight,
        // returning the used length; e.g. src {1,2,3} and dst {5,6,7} become {1,-3} and {5,-7}
        // with length 2.
        int newUncompressedLength = toRanges(srcIndices, dstIndices, weights, backupEntryIndices);
        // Dropping weights that are all 1 lets copy skip the multiplication.
        if (weights != null && DoubleArrayUtils.count(weights, 0, newUncompressedLength, 1d) == newUncompressedLength)
            weights = null; // still need to resize arrays below
        // toRanges leaves the arrays at their original length, so they are cut to the used length
        // here.
        if (newUncompressedLength != srcIndices.length) {
            srcIndices = Clasz.ints.resizeArray(srcIndices, newUncompressedLength);
            dstIndices = Clasz.ints.resizeArray(dstIndices, newUncompressedLength);
            if (weights != null)
                weights = Clasz.doubles.resizeArray(weights, count(srcIndices, false));
            if (backupEntryIndices != null)
                backupEntryIndices = Clasz.ints.resizeArray(backupEntryIndices, newUncompressedLength);
        }
        // Unique sets are taken from the compressed arrays before the backup sign bits are set;
        // the dst call masks flags in any case.
        this.uniqueSrcIndices = getUniqueAscendingIndices(srcIndices, minSrcIndex, maxSrcIndex, false);
        this.uniqueDstIndices = getUniqueAscendingIndices(dstIndices, minDstIndex, maxDstIndex, backupEntryIndices != null);
        // Must follow toRanges, whose backup links already point at compacted positions.
        switchOnFirstBitForBackupStations(dstIndices, backupEntryIndices);
        // The identity test catches the case where getUniqueAscendingIndices returned the dst
        // array itself because it was already ascending.
        this.containsOnlyUniqueDstIndices = dstIndices == uniqueDstIndices || count(dstIndices, backupEntryIndices != null) == count(uniqueDstIndices, backupEntryIndices != null);
        // Totals are only needed when several entries can meet at one dst or weights differ from
        // 1.
        this.totalDstWeights = containsOnlyUniqueDstIndices && weights == null ? null : getTotalDstWeights(weights, dstIndices, minDstIndex, maxDstIndex, backupEntryIndices != null);
        this.srcIndices = ObjectUtils.unsafe(srcIndices);
        this.dstIndicesWithBackupFlag = ObjectUtils.unsafe(dstIndices);
        this.weights = ObjectUtils.unsafe(weights);
        this.backupEntryIndices = ObjectUtils.unsafe(backupEntryIndices);
        this.normalized = normalized;
        this.skipNaN = skipNaN;
        this.copyMethod = copyMethod;
        // The marker slot sits right after the last relative dst index in buffers of length
        // maxDstIndex - minDstIndex + 2.
        this.totalWeightCorrectionMarkerIndex = maxDstIndex - minDstIndex + 1;
        // Counted on the compressed src array, so a range {1,-4} counts as 4 entries.
        this.uncompressedEntryCount = count(srcIndices, false);
    }

    /**
     * Takes every derived value as given, without validation or compression; the lazy variants use
     * it to share arrays with the map they derive from.
     */
    private IndexMap(int[] srcIndices, int[] dstIndicesWithBackupFlag, double[] weights, int[] backupEntryIndices, int[] unmappableDstIndices, int uncompressedEntryCount, int minSrcIndex, int maxSrcIndex, int minDstIndex, int maxDstIndex, int[] uniqueSrcIndices, int[] uniqueDstIndices, double[] totalDstWeights, boolean containsOnlyUniqueDstIndices, boolean normalized, boolean skipNaN, CopyMethod copyMethod) {
        assert srcIndices.length == dstIndicesWithBackupFlag.length;
        this.srcIndices = srcIndices;
        this.dstIndicesWithBackupFlag = dstIndicesWithBackupFlag;
        this.weights = weights;
        this.backupEntryIndices = backupEntryIndices;
        this.unmappableDstIndices = unmappableDstIndices;
        this.uncompressedEntryCount = uncompressedEntryCount;
        this.minSrcIndex = minSrcIndex;
        this.maxSrcIndex = maxSrcIndex;
        this.minDstIndex = minDstIndex;
        this.maxDstIndex = maxDstIndex;
        this.uniqueSrcIndices = uniqueSrcIndices;
        this.uniqueDstIndices = uniqueDstIndices;
        this.totalDstWeights = totalDstWeights;
        this.copyMethod = copyMethod;
        this.containsOnlyUniqueDstIndices = containsOnlyUniqueDstIndices;
        this.normalized = normalized;
        this.skipNaN = skipNaN;
        this.totalWeightCorrectionMarkerIndex = maxDstIndex - minDstIndex + 1;
    }

    public int getMinSrcIndex() {
        return minSrcIndex;
    }

    public int getMinDstIndex() {
        return minDstIndex;
    }

    public int getMaxSrcIndex() {
        return maxSrcIndex;
    }

    public int getMaxDstIndex() {
        return maxDstIndex;
    }

    // -----------------------------------------------------------------------
    // Lazy constructor variants
    // The sub-maps are cached, so can be stored into fields.
    // For example as: <code>final IndexMap inverseMap = dataMap.getInverse()</code>
    // -----------------------------------------------------------------------

    public IndexMap getNormalized() {
        // Divides each entry weight by the total weight of its dst so the weights of a dst add up
        // to 1; e.g. weights 1 and 3 on dst 4 become 0.25 and 0.75 and dst 4's total becomes 1. An
        // empty map, or an unweighted map with unique dsts, is returned as it is, since every
        // weight is already 1 of a total of 1; STD_DEV maps go on to build one because their means
        // come from it.
        int uncompressedEntryCount = this.uncompressedEntryCount;
        if (uncompressedEntryCount == 0 && copyMethod != CopyMethod.STD_DEV)
            return this;
        if (cachedNormalizedIndexMap != null)
            return cachedNormalizedIndexMap;

        final double[] weights = this.weights;
        if (weights == null && containsOnlyUniqueDstIndices() && copyMethod != CopyMethod.STD_DEV) {
            // no need to normalize in this case
            return this;
        }
        final double[] normalizedWeights = new double[uncompressedEntryCount];
        final double[] totalDstWeights = this.totalDstWeights;
        final double[] normalizedTotalWeights = new double[totalDstWeights.length];
        final int minDstIndex = this.minDstIndex;
        for (int entryIndex = 0; entryIndex < uncompressedEntryCount; entryIndex++) {
            // Loops over uncompressed entries and reads dst indices through getDstIndex, which
            // masks the backup flag.
            final int dstIndex = getDstIndex(entryIndex) - minDstIndex;
            double totalDstWeight = totalDstWeights[dstIndex];
            // A dst whose total is 0 keeps weight 0 and total 0 rather than dividing by zero.
            if (totalDstWeight != 0d) {
                normalizedWeights[entryIndex] = (weights == null ? 1d : weights[entryIndex]) / totalDstWeight;
                normalizedTotalWeights[dstIndex] = 1d;
            }
        }
        // The result uses WEIGHTED_SUM even for a STD_DEV map, because the STD_DEV copies call it
        // to compute means.
        final IndexMap normalizedIndexMap = new IndexMap(srcIndices, dstIndicesWithBackupFlag, normalizedWeights, backupEntryIndices, unmappableDstIndices, this.uncompressedEntryCount, minSrcIndex, maxSrcIndex, minDstIndex, maxDstIndex, uniqueSrcIndices, uniqueDstIndices, normalizedTotalWeights, containsOnlyUniqueDstIndices, true, skipNaN, CopyMethod.WEIGHTED_SUM);
        cachedNormalizedIndexMap = normalizedIndexMap;
        return normalizedIndexMap;
    }

    /**
     * The same entries with other weights, one per entry in the order of getSrcIndex and
     * getDstIndex. The totals per dst are summed again, and the result is no longer normalized.
     */
    public IndexMap newWeights(double[] weights) {
        // Built on the uncompressed arrays, so weights[entryIndex] belongs to that entry alone.
        final IndexMap uncompressed = getUncompressed();
        // Totals are recomputed from the new weights over the uncompressed dst array;
        // backup-flagged entries are left out of them.
        final double[] totalDstWeights = getTotalDstWeights(weights, uncompressed.dstIndicesWithBackupFlag, minDstIndex, maxDstIndex, backupEntryIndices != null);
        return new IndexMap(uncompressed.srcIndices, uncompressed.dstIndicesWithBackupFlag, weights, backupEntryIndices, unmappableDstIndices, uncompressedEntryCount, minSrcIndex, maxSrcIndex, minDstIndex, maxDstIndex, uniqueSrcIndices, uniqueDstIndices, totalDstWeights, containsOnlyUniqueDstIndices, false, skipNaN, copyMethod);
    }

    /**
     * Builds an unweighted STD_DEV variant whose dst totals are plain entry counts; postProcess
     * divides the squared deviations by that count less one. E.g. values 2, 4 and 6 on one dst
     * give mean 4, squared deviations summing to 8 and the result sqrt(8 / 2) = 2.
     */
    public IndexMap getStdDev() {
        if (cachedStdDevIndexMap != null)
            return cachedStdDevIndexMap;
        final double[] totalDstWeights = getTotalDstWeights(/*weights*/null, dstIndicesWithBackupFlag, minDstIndex, maxDstIndex, backupEntryIndices != null);
        final IndexMap stdDevMap = new IndexMap(srcIndices, dstIndicesWithBackupFlag, /*weights*/null, backupEntryIndices, unmappableDstIndices, uncompressedEntryCount, minSrcIndex, maxSrcIndex, minDstIndex, maxDstIndex, uniqueSrcIndices, uniqueDstIndices, totalDstWeights, containsOnlyUniqueDstIndices, false, skipNaN, CopyMethod.STD_DEV);
        cachedStdDevIndexMap = stdDevMap;
        return stdDevMap;
    }

    /**
     * Swaps src and dst so values can be copied back the other way; it requires unique dsts and no
     * backups. The inverse takes its src bounds from the first and last unique dst index, using
     * abs because the last element may be a negated range end, and has no unmappable indices. An
     * empty map is returned before the cache is consulted.
     */
    public IndexMap getInverse() {
        final IndexMap inverse = cachedInverseIndexMap;

        if (srcIndices.length == 0)
            return this;
        if (inverse != null)
            return inverse;

        if (!containsOnlyUniqueDstIndices)
            throw new IllegalStateException("!containsOnlyUniqueDstIndices");
        if (backupEntryIndices != null)
            throw new IllegalStateException("backupEntryIndices != null");

        final IndexMap map = new IndexMap(dstIndicesWithBackupFlag, srcIndices, weights, null, Clasz.ints.emptyArray(), uncompressedEntryCount, uniqueDstIndices[0], Math.abs(uniqueDstIndices[uniqueDstIndices.length - 1]), minSrcIndex, maxSrcIndex, uniqueDstIndices, uniqueSrcIndices, null, true, normalized, skipNaN, copyMethod);
        cachedInverseIndexMap = map;
        return map;
    }

    /**
     * Expands every RLE array to one value per entry; accessors such as getSrcIndex and
     * getDstIndex read this view, so an entry index counts uncompressed entries there. Weights and
     * dst totals are passed on unchanged.
     */
    private IndexMap getUncompressed() {
        IndexMap cached = cachedUncompressedIndexMap;
        if (cached != null)
            return cached;

        final int[] expandedSrcIndices = expand(srcIndices, false);
        assert uncompressedEntryCount == expandedSrcIndices.length;
        IndexMap uncompressed = new IndexMap(
                expandedSrcIndices,
                expand(dstIndicesWithBackupFlag, backupEntryIndices != null),
                weights,
                backupEntryIndices,
                expand(unmappableDstIndices, false),
                uncompressedEntryCount,
                minSrcIndex,
                maxSrcIndex,
                minDstIndex,
                maxDstIndex,
                expand(uniqueSrcIndices, false),
                expand(uniqueDstIndices, false),
                totalDstWeights,
                containsOnlyUniqueDstIndices,
                normalized,
                skipNaN,
                copyMethod
        );

        cachedUncompressedIndexMap = uncompressed;
        return uncompressed;
    }

    /**
     * Same arrays with skipNaN switched on; maps that already skip NaN, and empty maps, are
     * returned as they are.
     */
    public IndexMap getSkipNaN() {
        if (skipNaN)
            return this;
        if (srcIndices.length == 0)
            return this;
        IndexMap cached = cachedSkipNaNIndexMap;
        if (cached != null)
            return cached;
        IndexMap result = new IndexMap(
                srcIndices,
                dstIndicesWithBackupFlag,
                weights,
                backupEntryIndices,
                unmappableDstIndices,
                uncompressedEntryCount,
                minSrcIndex,
                maxSrcIndex,
                minDstIndex,
                maxDstIndex,
                uniqueSrcIndices,
                uniqueDstIndices,
                totalDstWeights,
                containsOnlyUniqueDstIndices,
                normalized,
                true,
                copyMethod
        );
        cachedSkipNaNIndexMap = result;
        return result;
    }

    /**
     * Reindex to {0,1},{-(uniqueSrcCount-1)}
     */
    public IndexMap getReIndexed() {

        // Replaces each src index by its rank among the unique src indices, so the map reads from
        // an array holding only the used src values in ascending order; e.g. src {4,9,4,12}
        // becomes {0,1,0,2} with unique set {0,-2}. expand relies on this after decompressing only
        // the used values.
        if (srcIndices.length == 0)
            return this;

        IndexMap result = cachedReindexedIndexMap;
        if (result != null)
            return result;

        int[] reindexedSrcIndices = reindex(expand(srcIndices, false), expand(uniqueSrcIndices, false));
        int[] expandedDstIndices = expand(dstIndicesWithBackupFlag, backupEntryIndices != null);
        int maxReindex = getUniqueSrcIndicesCount() - 1;
        // A single unique value gives {0}; otherwise the run from 0 to maxReindex is stored as
        // start and negated end.
        int[] uniqueTargetReindexedSrcIndices = maxReindex == 0 ? new int[]{0}:new int[]{0, -maxReindex};
        result = new IndexMap(
                reindexedSrcIndices,
                expandedDstIndices,
                weights,
                backupEntryIndices,
                unmappableDstIndices,
                uncompressedEntryCount,
                0,
                maxReindex,
                minDstIndex,
                maxDstIndex,
                uniqueTargetReindexedSrcIndices,
                uniqueDstIndices,
                totalDstWeights,
                containsOnlyUniqueDstIndices,
                normalized,
                skipNaN,
                copyMethod
        );
        cachedReindexedIndexMap = result;
        return result;
    }

    /**
     * Sends every entry to dst 0 so one dst value combines all sources, and the dst totals are
     * added into a single total. Maps with at most one entry, or whose dst range already is just
     * 0, are returned unchanged.
     */
    public IndexMap getSingleDst() {
        if (srcIndices.length <= 1)
            return this;

        final IndexMap singleDstMap;
        if ((singleDstMap = cachedSingleDstIndexMap) != null)
            return singleDstMap;

        if (minDstIndex == 0 && maxDstIndex == 0)
            return this;

        final int[] srcIndices = expand(this.srcIndices, false);
        final int[] dstIndices = Clasz.ints.newArray(srcIndices.length);
        // Stays null when there were no totals; otherwise dst 0 gets the sum of all dst totals.
        final double[] totalDstWeights = this.totalDstWeights == null ? null : new double[]{DoubleArrayUtils.sum(this.totalDstWeights)};
        IndexMap indexMap = new IndexMap(
                srcIndices,
                dstIndices,
                weights,
                backupEntryIndices,
                unmappableDstIndices,
                uncompressedEntryCount,
                minSrcIndex,
                maxSrcIndex,
                0,
                0,
                uniqueSrcIndices,
                new int[]{0},
                totalDstWeights,
                false,
                normalized,
                skipNaN,
                copyMethod
        );
        cachedSingleDstIndexMap = indexMap;
        return indexMap;
    }

    /**
     * Map that packs the used src values into a dense dst array, the k-th unique src index going
     * to dst k; e.g. unique src {3,7,8} maps to dst {0,1,2}. The public constructor then
     * compresses consecutive runs again.
     */
    public IndexMap getCopyUniqueSrcIndices() {
        if (srcIndices.length == 0)
            return this;

        IndexMap copyUniqueSrcIndices = cachedCopyUniqueSrcIndexMap;
        if (copyUniqueSrcIndices != null)
            return copyUniqueSrcIndices;

        final int[] sourSrcIndices = Clasz.ints.copyOfArray(getUncompressed().uniqueSrcIndices);
        final int[] dstIndices = Clasz.ints.newArray(sourSrcIndices.length);
        for (int dstIndex = 0; dstIndex < dstIndices.length; dstIndex++)
            dstIndices[dstIndex] = dstIndex;
        copyUniqueSrcIndices = new IndexMap(sourSrcIndices, dstIndices);

        cachedCopyUniqueSrcIndexMap = copyUniqueSrcIndices;
        return copyUniqueSrcIndices;
    }

    /**
     * Returns a (cached) copy of this that keeps the minimum of the mapped src values and skips NaN.
     */
    public IndexMap getCopyMin() {
        if (copyMethod == CopyMethod.MIN)
            return this;
        final IndexMap copyMax = cachedCopyMinIndexMap;
        if (copyMax != null)
            return copyMax;
        // skipNaN is forced on so putSrcValue returns before comparing a NaN source.
        IndexMap result = new IndexMap(srcIndices, dstIndicesWithBackupFlag, weights, backupEntryIndices, unmappableDstIndices, uncompressedEntryCount, minSrcIndex, maxSrcIndex, minDstIndex, maxDstIndex, uniqueSrcIndices, uniqueDstIndices, totalDstWeights, containsOnlyUniqueDstIndices, normalized, true, CopyMethod.MIN);
        cachedCopyMinIndexMap = result;
        return result;
    }

    /**
     * Mirror of getCopyMin keeping the largest value; because dst values start as NaN and any
     * comparison with NaN is false, the first non-NaN value is stored.
     */
    public IndexMap getCopyMax() {
        if (copyMethod == CopyMethod.MAX)
            return this;
        IndexMap copyMax = cachedCopyMaxIndexMap;
        if (copyMax != null)
            return copyMax;
        IndexMap result = new IndexMap(srcIndices, dstIndicesWithBackupFlag, weights, backupEntryIndices, unmappableDstIndices, uncompressedEntryCount, minSrcIndex, maxSrcIndex, minDstIndex, maxDstIndex, uniqueSrcIndices, uniqueDstIndices, totalDstWeights, containsOnlyUniqueDstIndices, normalized, true, CopyMethod.MAX);
        cachedCopyMaxIndexMap = result;
        return result;
    }

    public int size() {
        return uncompressedEntryCount;
    }

    /**
     * These accessors read the uncompressed view, so counts and positions refer to entries rather
     * than compressed array slots.
     */
    public int getUnmappableCount() {
        return getUncompressed().unmappableDstIndices.length;
    }

    public int getUniqueSrcIndicesCount() {
        return getUncompressed().uniqueSrcIndices.length;
    }

    public int getUniqueDstIndicesCount() {
        return getUncompressed().uniqueDstIndices.length;
    }

    public int getUniqueDstIndex(int uniqueTargetDstIndex) {
        return getUncompressed().uniqueDstIndices[uniqueTargetDstIndex];
    }

    public int getUniqueSrcIndex(int uniqueTargetReindexedSrcIndex) {
        return getUncompressed().uniqueSrcIndices[uniqueTargetReindexedSrcIndex];
    }

    public int getSrcIndex(int entryIndex) {
        return getUncompressed().srcIndices[entryIndex];
    }

    /**
     * Masks off the sign bit that marks backup entries, so a backup reports its real dst.
     */
    public int getDstIndex(int entryIndex) {
        return getUncompressed().dstIndicesWithBackupFlag[entryIndex] & 0x7FFFFFFF;
    }

    /**
     * Follows the backup chain from a primary entry and lists the src index of each backup in
     * chain order. It reads this.srcIndices directly, which matches the uncompressed view because
     * toRanges merges no runs in maps with backups.
     */
    public int[] getBackupSrcIndicesForUnitTest(int entryIndex) {
        Arguments.require.not(isBackupEntry(entryIndex));
        final int[] backupEntryIndices = getUncompressed().backupEntryIndices;
        final IntArrayBuilder builder = Clasz.ints.newArrayBuilder();
        int backupEntryIndex = entryIndex;
        while (true) {
            // The walk ends at -1 because validateBackupEntries accepts only forward links within
            // the array.
            backupEntryIndex = backupEntryIndices[backupEntryIndex];
            if (backupEntryIndex == -1)
                return builder.build();
            assert isBackupEntry(backupEntryIndex);
            assert getDstIndex(backupEntryIndex) == getDstIndex(entryIndex);
            builder.add(srcIndices[backupEntryIndex]);
        }
    }

    /**
     * Finds the dst index of a src index by binary search in the compressed arrays, offsetting
     * into a range when the src lies inside one, and returns -1 for a src that is not mapped.
     * Requires the src array to be its own unique set and no backups.
     */
    public int toDstIndex(int srcIndex) {
        assert backupEntryIndices == null;
        assert srcIndices == uniqueSrcIndices;
        return convert(srcIndices, dstIndicesWithBackupFlag, srcIndex, lastBinarySearchResult);
    }

    public int toSrcIndex(int dstIndex) {
        assert backupEntryIndices == null;
        assert dstIndicesWithBackupFlag == uniqueDstIndices;
        return convert(dstIndicesWithBackupFlag, srcIndices, dstIndex, lastBinarySearchResult);
    }

    /**
     * Variant that takes the search hint from the caller, e.g. a result saved from
     * getLastBinarySearchResult, instead of the shared field.
     */
    public int toDstIndex(int srcIndex, int hint) {
        assert backupEntryIndices == null;
        assert srcIndices == uniqueSrcIndices;
        return convert(srcIndices, dstIndicesWithBackupFlag, srcIndex, hint);
    }

    public int toSrcIndex(int dstIndex, int hint) {
        assert backupEntryIndices == null;
        assert dstIndicesWithBackupFlag == uniqueDstIndices;
        return convert(dstIndicesWithBackupFlag, srcIndices, dstIndex, hint);
    }

    public int getLastBinarySearchResult() {
        return lastBinarySearchResult;
    }

    /**
     * The search ignores sign so a negated range end is found by its absolute value. E.g. keys
     * {10,-14} with values {100,-104}: key 14 is found at 1 and gives 104; key 12 is not found,
     * its insertion point 1 holds the range end -14, so the result is 100 + (12 - 10) = 102; key
     * 16 falls past the end and gives -1.
     */
    private int convert(int[] sourceKeys, int[] destinationValues, int sourceIndex, int hint) {
        int sign = lastBinarySearchResult = IntArrayUtils.binarySearchIgnoreSign(sourceKeys, 0, sourceKeys.length, sourceIndex, hint);
        if (sign >= 0)
            return Math.abs(destinationValues[sign]);
        else {
            int iPos = -(sign + 1);
            if (iPos == 0)
                return -1;
            if (iPos >= sourceKeys.length)
                return -1;
            if (-sourceKeys[iPos] <= 0) // the next key does not end a range, so the index is not inside a range
                return -1;

            int prevSourceKeyIndex = sourceKeys[iPos - 1];
            int prevDestinationIndex = destinationValues[iPos - 1];
            assert prevSourceKeyIndex >= 0;
            assert prevDestinationIndex >= 0;

            int delta = sourceIndex - prevSourceKeyIndex;
            assert delta >= 1;
            int destinationIndex = prevDestinationIndex + delta;
            assert destinationIndex < -destinationValues[iPos];
            return destinationIndex;
        }
    }

    /**
     * Tests the sign bit set by switchOnFirstBitForBackupStations.
     */
    public boolean isBackupEntry(int entryIndex) {
        return (getUncompressed().dstIndicesWithBackupFlag[entryIndex] & 0x80000000) != 0;
    }

    /**
     * Total of all weights; without weights every entry counts 1, so the result equals the entry
     * count.
     */
    @Deprecated public double getTotalWeight() {
        if (weights == null)
            return getUncompressed().srcIndices.length;
        else
            return DoubleArrayUtils.sum(weights);
    }

    /**
     * @return the total weight of all entries mapped to the dst index, 1 when there are no total dst weights.
     */
    public double getTotalWeight(int uniqueTargetDstIndex) {
        // totalDstWeights starts at minDstIndex, so the dst index is shifted by it.
        if (totalDstWeights == null)
            return 1;
        else
            return totalDstWeights[uniqueTargetDstIndex - minDstIndex];
    }

    /**
     * @return Actual weights used, 1 when there are no weights.
     */
    public double getWeight(int entryIndex) {
        if (weights == null)
            return 1d;
        else
            return weights[entryIndex];
    }

    public int getUnmappableDstIndex(int index) {
        return unmappableDstIndices[index];
    }

    public boolean containsOnlyUniqueDstIndices() {
        return containsOnlyUniqueDstIndices;
    }

    public boolean isSkipNaN() {
        return skipNaN;
    }

    public boolean isNormalized() {
        return normalized;
    }

    /**
     * Concatenates maps, the entries of each following those of the map before it in uncompressed
     * form. Weights default to 1 and backup links to -1 for maps without them, links are shifted
     * by the entries before their map, and dst totals are summed again. All maps must agree on
     * normalized, skipNaN and copy method.
     */
    public static IndexMap join(final IndexMap[] indexMaps) {
        Arguments.require.notNullAndNotEmpty(indexMaps);

        // The first pass sizes the result arrays and decides whether weights and backup links are
        // needed at all.
        int length = 0;
        int unmappableLength = 0;
        boolean weightedMap = false;
        boolean containsBackupEntryIndices = false;
        for (int i = 0; i < indexMaps.length; i++) {
            IndexMap indexMap = indexMaps[i];
            if (indexMap == null)
                throw new IllegalArgumentException("indexMaps[" + i + "] == null");

            indexMap = indexMap.getUncompressed();
            length += indexMap.srcIndices.length;
            unmappableLength += indexMap.unmappableDstIndices.length;
            if (indexMap.weights != null)
                weightedMap = true;
            if (indexMap.backupEntryIndices != null)
                containsBackupEntryIndices = true;
        }
        final int[] srcIndices = new int[length];
        final int[] dstIndices = new int[length];
        final double[] weights = weightedMap ? new double[length] : null;
        final int[] backupEntryIndices = containsBackupEntryIndices ? new int[length] : null;
        final int[] unmappableDstIndices = new int[unmappableLength];

        int minDstIndex = Integer.MAX_VALUE;
        int maxDstIndex = Integer.MIN_VALUE;

        IndexMap firstIndexMap = indexMaps[0];
        int markerIndex = 0;
        int unmappableIndex = 0;
        // The second pass copies each map's arrays at markerIndex, its offset in the result.
        for (int i = 0; i < indexMaps.length; i++) {
            IndexMap indexMap = indexMaps[i].getUncompressed();
            if (indexMap.maxDstIndex > maxDstIndex)
                maxDstIndex = indexMap.maxDstIndex;
            if (indexMap.minDstIndex < minDstIndex)
                minDstIndex = indexMap.minDstIndex;
            if (indexMap.normalized != firstIndexMap.normalized)
                throw new IllegalArgumentException("indexMap.normalized != first.normalized");
            if (indexMap.skipNaN != firstIndexMap.skipNaN)
                throw new IllegalArgumentException("indexMap.skipNaN != first.skipNaN");
            if (indexMap.copyMethod != firstIndexMap.copyMethod)
                throw new IllegalArgumentException("indexMap.copyMethod != first.copyMethod");

            final int currentLength = indexMap.srcIndices.length;
            IntArrayUtils.arraycopy(indexMap.srcIndices          , 0, srcIndices, markerIndex, currentLength);
            IntArrayUtils.arraycopy(indexMap.dstIndicesWithBackupFlag, 0, dstIndices, markerIndex, currentLength);
            if (weightedMap) {
                if (indexMap.weights == null)
                    Arrays.fill(weights, markerIndex, markerIndex+currentLength, 1.0d);
                else
                    DoubleArrayUtils.arraycopy(indexMap.weights, 0, weights, markerIndex, currentLength);
            }
            if (containsBackupEntryIndices) {
                if (indexMap.backupEntryIndices == null)
                    Arrays.fill(backupEntryIndices, markerIndex, markerIndex+currentLength, -1);
                else {
                    IntArrayUtils.arraycopy(indexMap.backupEntryIndices, 0, backupEntryIndices, markerIndex, currentLength);
                    final int markerEnd = markerIndex + currentLength;
                    // Backup links are positions inside their own map, so adding markerIndex keeps
                    // them on the same entry; e.g. link 2 in a map starting at offset 5 becomes 7.
                    for (int j = markerIndex; j < markerEnd; j++) {
                        final int entryIndex = backupEntryIndices[j];
                        if (entryIndex != -1)
                            backupEntryIndices[j] = markerIndex + entryIndex;
                    }
                }
            }
            IntArrayUtils.arraycopy(indexMap.unmappableDstIndices, 0, unmappableDstIndices, unmappableIndex, indexMap.getUnmappableCount());
            markerIndex += currentLength;
            unmappableIndex += indexMap.getUnmappableCount();
        }

        // Src bounds are recomputed from the joined entries.
        final int minSrcIndex = IntArrayUtils.min(srcIndices);
        final int maxSrcIndex = IntArrayUtils.max(srcIndices);
        final int[] uniqueAscendingSrcIndices = getUniqueAscendingIndices(srcIndices, minSrcIndex, maxSrcIndex, false);
        // Unique dsts are computed over the joined array, masking backup flags when any map had
        // backups.
        final int[] uniqueAscendingDstIndices = getUniqueAscendingIndices(dstIndices, minDstIndex, maxDstIndex, containsBackupEntryIndices);
        final double[] totalDstWeights = getTotalDstWeights(weights, dstIndices, minDstIndex, maxDstIndex, backupEntryIndices != null);
        return new IndexMap(
                srcIndices,
                dstIndices,
                weights,
                backupEntryIndices,
                unmappableDstIndices,
                srcIndices.length,
                minSrcIndex,
                maxSrcIndex,
                minDstIndex,
                maxDstIndex,
                uniqueAscendingSrcIndices,
                uniqueAscendingDstIndices,
                totalDstWeights,
                dstIndices.length == count(uniqueAscendingDstIndices, backupEntryIndices != null),
                firstIndexMap.normalized,
                firstIndexMap.skipNaN,
                firstIndexMap.copyMethod);
    }

    // -----------------------------------------------------------------------
    // Copy methods
    // src values are indexed by src index, dst values by dst index.
    // dst values of unmappable dst indices are set to NaN.
    // -----------------------------------------------------------------------

    private static byte[] getUncompressedTempBytes(int requiredLength) {
        // Per-thread byte scratch that only grows and is handed out with whatever a previous call
        // left in it.
        byte[] bytes = UNCOMPRESSED_TEMP_BYTES_THREAD_LOCAL.get();
        if (bytes == null || bytes.length < requiredLength) {
            bytes = new byte[requiredLength];
            UNCOMPRESSED_TEMP_BYTES_THREAD_LOCAL.set(bytes, MemorySizeUtils.sizeOf(bytes));
        }
        return bytes;
    }

    /**
     * Convenience overloads that decode a compressed byte segment, with or without validation
     * grids.
     */
    public void expand(BytesSegment bytesSegment, float[] values, NumberType type, float fixed_resolution, float fixed_offset, int noData) throws DataFormatException {
        expand(bytesSegment.bytes, bytesSegment.pos, bytesSegment.length, values, type, fixed_resolution, fixed_offset, noData, null, null, null);
    }

    public void expand(byte[] srcData2compress, int byteStart, int byteLength, float[] values, NumberType type, float fixed_resolution, float fixed_offset, int noData) throws DataFormatException {
        expand(srcData2compress, byteStart, byteLength, values, type, fixed_resolution, fixed_offset, noData, null, null, null);
    }

    public void expand(BytesSegment bytesSegment, float[] values, NumberType type, float fixed_resolution, float fixed_offset, int noData, int[] countGrid, double[] nanWeightGrid, double[] totalWeightGrid) throws DataFormatException {
        expand(bytesSegment.bytes, bytesSegment.pos, bytesSegment.length, values, type, fixed_resolution, fixed_offset, noData, countGrid, nanWeightGrid, totalWeightGrid);
    }

    /**
     * The receiving uncompressed array is not cleared, dst values not covered by this map are left untouched.
     */
    public void expand(byte[] srcData2compress, int byteStart, int byteLength, float[] values, NumberType type, float fixed_resolution, float fixed_offset, int noData, int[] countGrid, double[] nanWeightGrid, double[] totalWeightGrid) throws DataFormatException {
        // Decompresses only the values at the unique src indices into a packed per-thread buffer,
        // then copies them through the reindexed map, whose src indices are positions in that
        // packed buffer.
        final int uncompressedSize;
        // Compares maxSrcIndex with the last value index the payload decompresses to, and rejects
        // a values array too short for maxDstIndex when the map has dst indices.
        Arguments.require
                .notNullArrayWithValidPosLength(srcData2compress, byteStart, byteLength)
                .max(CompressUtils.getUncompressedSize(srcData2compress, byteStart, byteLength) / type.getSize() - 1, maxSrcIndex)
                .not(getUniqueDstIndicesCount() > 0 && maxDstIndex >= values.length);

        // With no entries only the unmappable dst indices are set, to NaN.
        if (srcIndices.length == 0) {
            setValues(values, unmappableDstIndices, Float.NaN);
            return;
        }
        // Bytes of the packed used values; e.g. 3 unique src indices of a 2-byte type need 6
        // bytes.
        uncompressedSize = getUniqueSrcIndicesCount() * type.getSize();
        final byte[] uncompressedTmpBytes = getUncompressedTempBytes(uncompressedSize);
        CompressUtils.expand(srcData2compress, byteStart, byteLength, uncompressedTmpBytes, 0, uncompressedSize, getUncompressed().uniqueSrcIndices);
        // The packed data is read big-endian.
        getReIndexed().copy(uncompressedTmpBytes, values, type, ByteOrder.BIG_ENDIAN, fixed_resolution, fixed_offset, noData, countGrid, nanWeightGrid, totalWeightGrid);
    }

    public void copy(final float[] srcValues, final float[] dstValues) {
        copy(srcValues, null, dstValues, null, null, null, null);
    }

    /**
     * Steps run in this order: the dst is prefilled, the STD_DEV mean pass runs, the per-thread
     * buffers are taken, every entry goes through putSrcValue, and postProcess writes sums back
     * and clears the buffers for the next call on this thread.
     */
    public void copy(final float[] srcValues, final boolean[] triggers, final float[] dstValues, double[] nanWeightGrid, int[] countGrid, double[] weightSumGrid, final double[] totalWeightGrid) {
        Arguments.require
                .notNull(srcValues)
                .notNull(dstValues)
                .min(maxSrcIndex + 1, srcValues.length)
                .min(maxDstIndex + 1, dstValues.length);

        // Non-unique dst values start at 0, or at NaN for MIN and MAX so the first comparison in
        // putSrcValue stores the first value; unique dsts are each written by one entry and need
        // no prefill.
        if (!containsOnlyUniqueDstIndices)
            setValues(dstValues, uniqueDstIndices, copyMethod == CopyMethod.MIN || copyMethod == CopyMethod.MAX ? Float.NaN : 0f);
        float[] stdDevMeansBuffer = getStdDevMeansBuffer();
        if (copyMethod == CopyMethod.STD_DEV) {
            assert weights == null;
            // The normalized map's weighted sum gives the mean of each dst, written into the means
            // buffer that the deviation pass subtracts.
            getNormalized().copy(srcValues, triggers, stdDevMeansBuffer, nanWeightGrid, countGrid, weightSumGrid, totalWeightGrid);
        }
        double[] sums = getTotalSumBuffer();
        double[] totalWeightCorrections = getTotalWeightCorrectionsBuffer();
        boolean[] backupEntryTriggered = getBackupEntryTriggeredBuffer();
        copy(srcValues, triggers, dstValues, sums, totalWeightCorrections, backupEntryTriggered, nanWeightGrid, countGrid, weightSumGrid, totalWeightGrid, stdDevMeansBuffer);
        // The means buffer must be zero for the next call, as getStdDevMeansBuffer asserts.
        if (stdDevMeansBuffer != null)
            Arrays.fill(stdDevMeansBuffer, 0, maxDstIndex + 1, 0.0f);
        postProcess(dstValues, sums, totalWeightCorrections);
    }

    private void copy(float[] srcValues, boolean[] triggers, float[] dstValues, double[] sums, double[] totalWeightCorrections, boolean[] backupEntryTriggered, double[] nanWeightGrid, int[] countGrid, double[] weightSumGrid, double[] totalWeightGrid, float[] stdDevMeans) {
        // Lets putSrcValue skip counter updates when no grid was passed.
        final boolean processValidationRules = countGrid != null || nanWeightGrid != null || weightSumGrid != null || totalWeightGrid != null;
        int markerIndex = 0;
        final int[] srcIndices = this.srcIndices;
        final int[] dstIndicesWithBackupFlag = this.dstIndicesWithBackupFlag;
        int srcIndex = -1;
        int dstIndex = -1;
        final double[] weights = this.weights;
        // Walks the compressed entries: a non-negative src starts a run at its dst, a negative one
        // extends the previous run to its absolute value, and the dst simply advances with the
        // src. E.g. src {1,-4} with dst {5,-8} sends src 1 to 4 into dst 5 to 8.
        for (int entryIndex = 0; entryIndex < srcIndices.length; entryIndex++) {
            final double weight = weights == null ? 1d : weights[entryIndex];
            int srcIndexEnd = srcIndices[entryIndex];
            // a negative entry is the end of a range that continues after the previous start
            if (srcIndexEnd >= 0) {
                srcIndex = srcIndexEnd;
                dstIndex = dstIndicesWithBackupFlag[entryIndex];
            } else
                srcIndexEnd = -srcIndexEnd;
            for (; srcIndex <= srcIndexEnd; srcIndex++, dstIndex++) {
                // markerIndex counts uncompressed entries and is the position used for backup
                // trigger flags.
                putSrcValue(markerIndex++,
                        srcValues[srcIndex],
                        weight,
                        triggers,
                        srcIndex,
                        dstValues,
                        dstIndex,
                        sums,
                        totalWeightCorrections,
                        backupEntryTriggered,
                        processValidationRules,
                        countGrid,
                        nanWeightGrid,
                        weightSumGrid,
                        totalWeightGrid,
                        stdDevMeans);
            }
        }
        assert markerIndex == uncompressedEntryCount;
    }

    /**
     * Reads 4-byte floats from bytes at src index times 4 in either byte order, following the same
     * steps as the float-array copy.
     */
    public void copy(final byte[] bytes, final float[] values, final ByteOrder byteOrder, int[] countGrid, double[] nanWeightGrid, double[] totalWeightGrid) {
        Arguments.require
                .notNull(bytes)
                .notNull(values)
                .min((maxSrcIndex + 1) * 4, bytes.length)
                .min(maxDstIndex + 1, values.length);

        if (!containsOnlyUniqueDstIndices) {
            setValues(values, uniqueDstIndices, copyMethod == CopyMethod.MIN || copyMethod == CopyMethod.MAX ? Float.NaN : 0f);
        }
        float[] stdDevMeansBuffer = getStdDevMeansBuffer();
        if (copyMethod == CopyMethod.STD_DEV) {
            assert weights == null;
            getNormalized().copy(bytes, stdDevMeansBuffer, byteOrder, countGrid, nanWeightGrid, totalWeightGrid);
        }
        double[] sums = getTotalSumBuffer();
        double[] totalWeightCorrections = getTotalWeightCorrectionsBuffer();
        boolean[] backupEntryTriggered = getBackupEntryTriggeredBuffer();
        copy(bytes, values, byteOrder, sums, totalWeightCorrections, backupEntryTriggered, countGrid, nanWeightGrid, totalWeightGrid, stdDevMeansBuffer);
        postProcess(values, sums, totalWeightCorrections);
    }

    private void copy(byte[] bytes, float[] values, ByteOrder byteOrder, double[] sums, double[] totalWeightCorrections, boolean[] backupEntryTriggered, int[] countGrid, double[] nanWeightGrid, double[] totalWeightGrid, float[] stdDevMeans) {
        final boolean processValidationRules = countGrid != null || nanWeightGrid != null || totalWeightGrid != null;
        int markerIndex = 0;
        final int[] srcIndices = this.srcIndices;
        final int[] dstIndicesWithBackupFlag = this.dstIndicesWithBackupFlag;
        int srcIndex = -1;
        int dstIndex = -1;
        final double[] weights = this.weights;
        // One loop per byte order; in the big-endian loop the first byte is the highest.
        if (byteOrder == ByteOrder.BIG_ENDIAN) {
            for (int entryIndex = 0; entryIndex < srcIndices.length; entryIndex++) {
                final double weight = weights == null ? 1d : weights[entryIndex];
                int srcIndexEnd = srcIndices[entryIndex];
                if (srcIndexEnd >= 0) {
                    srcIndex = srcIndexEnd;
                    dstIndex = dstIndicesWithBackupFlag[entryIndex];
                } else
                    srcIndexEnd = -srcIndexEnd;
                // byteIndex starts at the run's first src value and moves 4 bytes per value.
                int byteIndex = srcIndex * 4;
                for (; srcIndex <= srcIndexEnd; byteIndex += 4, srcIndex++, dstIndex++) {
                    final float value = Float.intBitsToFloat(
                            ((bytes[byteIndex  ]&0xff) << 24) +
                            ((bytes[byteIndex+1]&0xff) << 16) +
                            ((bytes[byteIndex+2]&0xff) << 8) +
                            (bytes[byteIndex+3]&0xff)
                    );
                    putSrcValue(markerIndex++,
                            value,
                            weight,
                            null,
                            srcIndex,
                            values,
                            dstIndex,
                            sums,
                            totalWeightCorrections,
                            backupEntryTriggered,
                            processValidationRules,
                            countGrid,
                            nanWeightGrid,
                            null,
                            totalWeightGrid,
                            stdDevMeans
                    );
                }
            }
            assert markerIndex == uncompressedEntryCount;
        } else {
            for (int entryIndex = 0; entryIndex < srcIndices.length; entryIndex++) {
                final double weight = weights == null ? 1d : weights[entryIndex];
                int srcIndexEnd = srcIndices[entryIndex];
                if (srcIndexEnd >= 0) {
                    srcIndex = srcIndexEnd;
                    dstIndex = dstIndicesWithBackupFlag[entryIndex];
                } else
                    srcIndexEnd = -srcIndexEnd;
                // In the little-endian loop the first byte read is the lowest, e.g. bytes 00 00 80
                // 3F give the bits of 1.0f.
                int byteIndex = srcIndex * 4;
                for (; srcIndex <= srcIndexEnd; srcIndex++, dstIndex++) {
                    final int b4 = bytes[byteIndex++] & 0x000000FF;
                    final int b3 = bytes[byteIndex++] & 0x000000FF;
                    final int b2 = bytes[byteIndex++] & 0x000000FF;
                    final int b1 = bytes[byteIndex++] & 0x000000FF;
                    final float value = Float.intBitsToFloat((b1 << 24) + (b2 << 16) + (b3 << 8) + (b4));
                    putSrcValue(markerIndex++,
                            value,
                            weight,
                            null,
                            srcIndex,
                            values,
                            dstIndex,
                            sums,
                            totalWeightCorrections,
                            backupEntryTriggered,
                            processValidationRules,
                            countGrid,
                            nanWeightGrid,
                            null,
                            totalWeightGrid,
                            stdDevMeans
                    );
                }
            }
            assert markerIndex == uncompressedEntryCount;
        }
    }

    // works on dstValues directly if all dstIndices are unique
    public void postProcess(float[] values, double[] sums, double[] totalWeightCorrections) {
        setValues(values, unmappableDstIndices, Float.NaN);

        if (sums == null) {
            assert totalWeightCorrections == null;
            assert containsOnlyUniqueDstIndices || copyMethod == CopyMethod.MIN || copyMethod == CopyMethod.MAX;
            return;
        }

        assert totalWeightCorrections != null;

        // The marker slot is 1 if putSrcValue made any correction during this copy.
        boolean containsInvalidSamples = totalWeightCorrections[totalWeightCorrectionMarkerIndex] != 0;
        final int[] dstIndices = this.uniqueDstIndices;
        final int minDstIndex = this.minDstIndex;
        int dstIndex = -1;
        // Without corrections every dst kept its full weight, so the sums are final; STD_DEV takes
        // the other branch for its square root.
        if (!containsInvalidSamples && copyMethod != CopyMethod.STD_DEV) {
            for (int dstIndexEnd : dstIndices) {
                if (dstIndexEnd >= 0)
                    dstIndex = dstIndexEnd;
                else
                    dstIndexEnd = -dstIndexEnd;
                for (; dstIndex <= dstIndexEnd; dstIndex++) {
                    final int relativeDstIndex = dstIndex - minDstIndex;
                    values[dstIndex] = (float) sums[relativeDstIndex];
                    sums[relativeDstIndex] = 0f;
                }
            }
        }
        else {
            totalWeightCorrections[totalWeightCorrectionMarkerIndex] = 0; // reset for next call
            final double[] totalDstWeights = this.totalDstWeights;
            for (int dstIndexEnd : dstIndices) {
                if (dstIndexEnd >= 0)
                    dstIndex = dstIndexEnd;
                else
                    dstIndexEnd = -dstIndexEnd;
                for (; dstIndex <= dstIndexEnd; dstIndex++) {
                    final int relativeDstIndex = dstIndex - minDstIndex;
                    final double correction = totalWeightCorrections[relativeDstIndex];
                    totalWeightCorrections[relativeDstIndex] = 0; // reset for next call
                    final double totalWeight = totalDstWeights[relativeDstIndex];
                    // Share of the dst's weight that reached the sum. E.g. normalized weights 0.25
                    // and 0.75 with the first value NaN under skipNaN: correction -0.25, scale
                    // 0.75, and the sum 0.75 times v divided by 0.75 gives v.
                    final double totalSumScale = (totalWeight + correction) / totalWeight;
                    // A scale near zero means every contributing value was dropped, so no result
                    // exists.
                    if (totalSumScale < 1e-15d)
                        values[dstIndex] = Float.NaN;
                    else {
                        if (copyMethod == CopyMethod.STD_DEV) {
                            // Total plus correction is the number of values kept; a single value
                            // has zero deviation, which also avoids dividing by zero.
                            values[dstIndex] = totalWeight + correction == 1d ? 0f : (float) Math.sqrt(sums[relativeDstIndex] / (totalWeight + correction - 1d));
                        } else {
                            // An unnormalized sum is left as summed, the dropped weights simply
                            // missing from it.
                            if (normalized)
                                values[dstIndex] = (float) (sums[relativeDstIndex] / totalSumScale);
                            else
                                values[dstIndex] = (float) sums[relativeDstIndex];
                        }
                    }
                    sums[relativeDstIndex] = 0f;
                }
            }
        }
    }

    /**
     * Feeds one uncompressed entry's value into its dst; corrDstIndex carries the backup flag in
     * its sign bit. Unique dsts are written straight into dstValues; a backup is used only after a
     * NaN primary triggered it; a NaN with a backup left hands over to that backup; a NaN under
     * skipNaN is left out and its weight subtracted; MIN and MAX compare in place; otherwise the
     * weighted value, or the squared deviation for STD_DEV, is added to sums.
     */
    private void putSrcValue(int markerIndex, float value, double weight, boolean[] triggers, int srcIndex, float[] dstValues, int corrDstIndex, double[] sums, double[] totalWeightCorrections, boolean[] backupEntryTriggered, boolean processValidationRules, int[] countGrid, double[] nanWeightGrid, double[] weightSumGrid, double[] totalWeightGrid, float[] stdDevMeans) {
        final boolean isBackupEntry = (corrDstIndex & 0x80000000) != 0;
        final int dstIndex = corrDstIndex & 0x7FFFFFFF;
        if (containsOnlyUniqueDstIndices && copyMethod != CopyMethod.STD_DEV) {
            assert backupEntryIndices == null;
            assert !isBackupEntry;
            // A NaN source lands in the dst as NaN on this path.
            dstValues[dstIndex] = weight == 1d ? value : (float) (weight * value);
            if (!processValidationRules)
                return;
            incrementValidationRulesCounters(srcIndex, value, weight, triggers, dstIndex, countGrid, nanWeightGrid, weightSumGrid, totalWeightGrid);
            return;
        }
        if (isBackupEntry) {
            assert backupEntryTriggered != null;
            assert uncompressedEntryCount == srcIndices.length;
            // Untriggered backups are passed over; a triggered flag is cleared as it is consumed,
            // and since backups follow their primary the buffer is all false again by the end of
            // the copy.
            if (!backupEntryTriggered[markerIndex])
                return;
            backupEntryTriggered[markerIndex] = false;
        }

        final int relativeDstIndex = dstIndex - minDstIndex;
        final boolean isNan = Float.isNaN(value);
        // A NaN primary switches on its next unused backup and gives up its weight; if the backup
        // delivers a value, its own weight is added back. A NaN backup passes the turn along its
        // chain without touching corrections, since its weight never entered the total. E.g. a NaN
        // primary of weight 2 with a valid backup of weight 2 yields correction -2 then +2,
        // leaving the total unchanged.
        if (isNan && backupEntryTriggered != null && triggerBackupEntry(markerIndex, backupEntryTriggered)) {
            if (isBackupEntry)
                return;

            totalWeightCorrections[relativeDstIndex] -= weight;
            totalWeightCorrections[totalWeightCorrectionMarkerIndex] = 1d; // flag for later phase to ignore containsOnlyUniqueDstIndices
            return;
        }
        // Validation counters see every value that is not handed to a backup, NaN included.
        if (processValidationRules)
            incrementValidationRulesCounters(srcIndex, value, weight, triggers, dstIndex, countGrid, nanWeightGrid, weightSumGrid, totalWeightGrid);
        // A NaN reaches here when the map has no backups or the chain is used up; a NaN backup
        // returns without a correction because its weight never entered the total.
        if (skipNaN && isNan) {
            if (copyMethod == CopyMethod.MIN || copyMethod == CopyMethod.MAX) {
                return;
            }
            if (isBackupEntry)
                return;
            totalWeightCorrections[relativeDstIndex] -= weight; // not added to sum so must be ignored
            totalWeightCorrections[totalWeightCorrectionMarkerIndex] = 1d; // flag for later phase to ignore containsOnlyUniqueDstIndices
            return;
        }

        // The dst starts as NaN and comparisons with NaN are false, so the first value is stored;
        // later values replace it only when larger for MAX, or smaller for MIN below.
        if (copyMethod == CopyMethod.MAX) {
            if (value < dstValues[dstIndex])
                return;
            dstValues[dstIndex] = value;
            return;
        }
        if (copyMethod == CopyMethod.MIN) {
            if (value > dstValues[dstIndex])
                return;
            dstValues[dstIndex] = value;
            return;
        }
        // Weights are 1 here, so each value adds its squared distance from its dst's mean,
        // computed by the normalized pass.
        if (copyMethod == CopyMethod.STD_DEV) {
            assert weight == 1d;
            sums[relativeDstIndex] += MathUtils.sqr(value-stdDevMeans[dstIndex]);
        } else {
            sums[relativeDstIndex] += weight == 1d ? value : weight * value;
        }
        // A backup that delivered a value adds its weight, balancing the weight its primary gave
        // up.
        if (!isBackupEntry)
            return;
        totalWeightCorrections[relativeDstIndex] += weight;
        totalWeightCorrections[totalWeightCorrectionMarkerIndex] = 1d; // flag for later phase to ignore containsOnlyUniqueDstIndices
    }

    /**
     * Per-dst tallies for callers: countGrid counts entries, totalWeightGrid sums weights,
     * nanWeightGrid sums the weights of NaN values, and weightSumGrid sums the weights of NaN
     * values plus those whose src is flagged in triggers. Grids passed as null are left alone.
     */
    private static void incrementValidationRulesCounters(int srcIndex, float value, double weight, boolean[] triggers, int dstIndex, int[] countGrid, double[] nanWeightGrid, double[] weightSumGrid, double[] totalWeightGrid) {
        if (triggers != null && weightSumGrid != null) {
            if (triggers[srcIndex]) {
                weightSumGrid[dstIndex] += weight;
            }
        }
        if (nanWeightGrid != null && Float.isNaN(value)) {
            nanWeightGrid[dstIndex] += weight;
            if (weightSumGrid != null)
                weightSumGrid[dstIndex] += weight;
        }
        if (countGrid != null)
            countGrid[dstIndex]++;
        if (totalWeightGrid != null)
            totalWeightGrid[dstIndex]+= weight;
    }

    /**
     * Checks each backup link: -1 for none, otherwise a later position within the array whose
     * entry has a src and a dst. The second pass checks that each chain keeps the dst of its
     * start. E.g. links {2,-1,-1} pass when entries 0 and 2 share a dst, while {-1,0,-1} fails as
     * a backward link.
     */
    private static void validateBackupEntries(int[] srcIndices, int[] dstIndices, int[] backupEntryIndices) {
        if (backupEntryIndices == null)
            return;
        for (int entryIndex = 0; entryIndex < backupEntryIndices.length; entryIndex++) {
            final int backupEntryIndex = backupEntryIndices[entryIndex];
            if (backupEntryIndex == -1)
                continue;
            if (backupEntryIndex >= backupEntryIndices.length)
                throw new IllegalArgumentException("Backup entry index " + backupEntryIndex + " >= size");
            if (backupEntryIndex <= entryIndex)
                throw new IllegalArgumentException("Only forward references are allowed, backupEntryIndex " + backupEntryIndex + " <= entryIndex " + entryIndex);
            if (srcIndices[backupEntryIndex] == -1)
                throw new IllegalArgumentException("Backup for entry " + entryIndex + " points to src-less entry " + backupEntryIndex);
            if (dstIndices[backupEntryIndex] == -1)
                throw new IllegalArgumentException("Backup for entry " + entryIndex + " points to dst-less entry " + backupEntryIndex);
        }

        for (int entryIndex = 0; entryIndex < backupEntryIndices.length; entryIndex++)
            if (backupEntryIndices[entryIndex] >= 0)
                checkBackupRecursion(dstIndices, backupEntryIndices, entryIndex);
    }

    /**
     * Walks a chain at most as many steps as there are entries; a chain that has not ended by then
     * must revisit an entry and is reported as recursion.
     */
    private static void checkBackupRecursion(int[] dstIndices, int[] backupEntryIndices, int entryIndex) {
        int markerIndex = entryIndex;
        for (int i = 0; i < backupEntryIndices.length; i++) {
            markerIndex = backupEntryIndices[markerIndex];
            if (markerIndex == -1)
                return;
            if (dstIndices[markerIndex] != dstIndices[entryIndex])
                throw new IllegalArgumentException("All backup entries for entry " + entryIndex + " should have the same destination " + dstIndices[entryIndex]);
        }
        throw new IllegalArgumentException("Recursion detected in backup entries for " + entryIndex);
    }

    /**
     * @param markerIndex  entry index whose backup chain is followed
     * @return true if a backup entry was triggered, false when no backup entry is left
     */
    private boolean triggerBackupEntry(int markerIndex, boolean[] backupEntryTriggered) {
        // Walks the chain from markerIndex and switches on the first backup not yet triggered;
        // triggered backups are stepped over, so a NaN backup passes the turn to the next one in
        // line. Returns false when the chain ends.
        assert uncompressedEntryCount == srcIndices.length;
        for (int i = 0; i < backupEntryIndices.length; i++) {
            markerIndex = backupEntryIndices[markerIndex];
            if (markerIndex == -1)
                return false;
            assert markerIndex > i;
            if (!backupEntryTriggered[markerIndex]) {
                backupEntryTriggered[markerIndex] = true;
                return true;
            }
        }
        throw new RuntimeException("Recursion detected");
    }

    /**
     * Decodes fixed-point integers of the given type from big-endian bytes into floats as offset +
     * raw / reciprocal resolution, with raw equal to noData giving NaN; FLOAT data goes to the
     * float byte copy instead. Otherwise it follows the same prefill, mean pass, buffer and
     * postProcess order as the float copies.
     */
    private void copy(final byte[] bytes, final float[] values, NumberType type, ByteOrder byteOrder, float fixed_resolution, float fixed_offset, int noData, int[] countGrid, double[] nanWeightGrid, double[] totalWeightGrid) {
        Arguments.require
                .notNull(bytes)
                .notNull(values)
                .min((maxSrcIndex + 1) * type.getSize(), bytes.length)
                .min(maxDstIndex + 1, values.length);

        // The float decoder handles both byte orders.
        if (type == NumberType.FLOAT) {
            copy(bytes, values, byteOrder, countGrid, nanWeightGrid, totalWeightGrid);
            return;
        }

        // Integer types are decoded big-endian only.
        if (byteOrder != ByteOrder.BIG_ENDIAN)
            throw new IllegalArgumentException("unsupported byte order " + byteOrder);

        if (!containsOnlyUniqueDstIndices)
            setValues(values, uniqueDstIndices, copyMethod == CopyMethod.MIN || copyMethod == CopyMethod.MAX ? Float.NaN : 0f);

        float[] stdDevMeansBuffer = getStdDevMeansBuffer();
        if (copyMethod == CopyMethod.STD_DEV) {
            assert weights == null;
            // The normalized map is WEIGHTED_SUM, so this nested call decodes the same bytes into
            // means before the deviation pass.
            getNormalized().copy(bytes, stdDevMeansBuffer, type, byteOrder, fixed_resolution, fixed_offset, noData, countGrid, nanWeightGrid, totalWeightGrid);
        }
        double[] sums = getTotalSumBuffer();
        double[] totalWeightCorrections = getTotalWeightCorrectionsBuffer();
        boolean[] backupEntryTriggered = getBackupEntryTriggeredBuffer();
        final float reciprocal_resolution = MathUtils.getReciprocalResolution(fixed_resolution);
        // Offset expressed in raw units, e.g. offset 2.5 with reciprocal resolution 10 is 25.
        final float scaledOffset = fixed_offset * reciprocal_resolution;
        // use integer arithmetic when the scaled offset plus any value fits in an int
        if (Integer.MIN_VALUE < scaledOffset - type.getMinAllowedValue() && scaledOffset + type.getMaxAllowedValue() < Integer.MAX_VALUE)
            copy(bytes, values, type, reciprocal_resolution, MathUtils.round(scaledOffset), noData, sums, totalWeightCorrections, backupEntryTriggered, countGrid, nanWeightGrid, totalWeightGrid, stdDevMeansBuffer);
        else
            copy(bytes, values, type, reciprocal_resolution, fixed_offset, noData, sums, totalWeightCorrections, backupEntryTriggered, countGrid, nanWeightGrid, totalWeightGrid, stdDevMeansBuffer);
        postProcess(values, sums, totalWeightCorrections);
    }

    /**
     * Used when the scaled offset plus the type's value range would leave the int range; computes
     * offset + raw / reciprocalResolution in float. The per-type loops differ only in how a raw
     * value is read and compared with noData.
     */
    private void copy(byte[] bytes, float[] values, NumberType type, float reciprocalResolution, float fixed_offset, int noData, double[] sums, double[] totalWeightCorrections, boolean[] backupEntryTriggered, int[] countGrid, double[] nanWeightGrid, double[] totalWeightGrid, float[] stdDevMeans) {
        final boolean processValidationRules = countGrid != null || nanWeightGrid != null || totalWeightGrid != null;
        int markerIndex = 0;
        int srcIndex = -1;
        int dstIndex = -1;
        final int[] srcIndices = this.srcIndices;
        final int[] dstIndicesWithBackupFlag = this.dstIndicesWithBackupFlag;
        final double[] weights = this.weights;
        float value;
        switch (type) {
            case INT8 :
                // Signed types compare against noData cast to their width, so noData -1 matches
                // the byte 0xFF.
                final byte noDataByte = (byte)noData;
                for (int entryIndex = 0; entryIndex < srcIndices.length; entryIndex++) {
                    final double weight = weights == null ? 1d : weights[entryIndex];
                    int srcIndexEnd = srcIndices[entryIndex];
                    if (srcIndexEnd >= 0) {
                        srcIndex = srcIndexEnd;
                        dstIndex = dstIndicesWithBackupFlag[entryIndex];
                    } else
                        srcIndexEnd = -srcIndexEnd;
                    for (byte value1; srcIndex <= srcIndexEnd; srcIndex++, dstIndex++) {
                        value1 = bytes[srcIndex];
                        value = value1 == noDataByte ? Float.NaN : fixed_offset + value1 / reciprocalResolution;
                        putSrcValue(markerIndex++, value, weight, null, srcIndex, values, dstIndex, sums, totalWeightCorrections, backupEntryTriggered, processValidationRules, countGrid, nanWeightGrid, null, totalWeightGrid, stdDevMeans);
                    }
                }
                assert markerIndex == uncompressedEntryCount;
                return;
            case UINT8:
                // Unsigned bytes are widened with 0xFF and compared with noData as an int, so
                // noData can match only from 0 to 255.
                for (int entryIndex = 0; entryIndex < srcIndices.length; entryIndex++) {
                    final double weight = weights == null ? 1d : weights[entryIndex];
                    int srcIndexEnd = srcIndices[entryIndex];
                    if (srcIndexEnd >= 0) {
                        srcIndex = srcIndexEnd;
                        dstIndex = dstIndicesWithBackupFlag[entryIndex];
                    } else
                        srcIndexEnd = -srcIndexEnd;
                    for (int value1; srcIndex <= srcIndexEnd; srcIndex++, dstIndex++) {
                        value1 = bytes[srcIndex] & 0xFF;
                        value = value1 == noData ? Float.NaN : fixed_offset + value1 / reciprocalResolution;
                        putSrcValue(markerIndex++, value, weight, null, srcIndex, values, dstIndex, sums, totalWeightCorrections, backupEntryTriggered, processValidationRules, countGrid, nanWeightGrid, null, totalWeightGrid, stdDevMeans);
                    }
                }
                assert markerIndex == uncompressedEntryCount;
                return;
            case INT16:
                final short noDataShort = (short)noData;
                for (int entryIndex = 0; entryIndex < srcIndices.length; entryIndex++) {
                    final double weight = weights == null ? 1d : weights[entryIndex];
                    int srcIndexEnd = srcIndices[entryIndex];
                    if (srcIndexEnd >= 0) {
                        srcIndex = srcIndexEnd;
                        dstIndex = dstIndicesWithBackupFlag[entryIndex];
                    } else
                        srcIndexEnd = -srcIndexEnd;
                    // Two bytes per value, high byte first.
                    int byteIndex = srcIndex * 2;
                    for (short value1; srcIndex <= srcIndexEnd; byteIndex += 2, srcIndex++, dstIndex++) {
                        value1 = (short)(((bytes[byteIndex]&0xff) << 8) + (bytes[byteIndex + 1]&0xff));
                        value = value1 == noDataShort ? Float.NaN : fixed_offset + value1 / reciprocalResolution;
                        putSrcValue(markerIndex++, value, weight, null, srcIndex, values, dstIndex, sums, totalWeightCorrections, backupEntryTriggered, processValidationRules, countGrid, nanWeightGrid, null, totalWeightGrid, stdDevMeans);
                    }
                }
                assert markerIndex == uncompressedEntryCount;
                return;
            case UINT16:
                for (int entryIndex = 0; entryIndex < srcIndices.length; entryIndex++) {
                    final double weight = weights == null ? 1d : weights[entryIndex];
                    int srcIndexEnd = srcIndices[entryIndex];
                    if (srcIndexEnd >= 0) {
                        srcIndex = srcIndexEnd;
                        dstIndex = dstIndicesWithBackupFlag[entryIndex];
                    } else
                        srcIndexEnd = -srcIndexEnd;
                    int byteIndex = srcIndex * 2;
                    for (int value1; srcIndex <= srcIndexEnd; byteIndex += 2, srcIndex++, dstIndex++) {
                        value1 = ((bytes[byteIndex]&0xff) << 8) + (bytes[byteIndex+1]&0xff);
                        value = value1 == noData ? Float.NaN : fixed_offset + value1 / reciprocalResolution;
                        putSrcValue(markerIndex++, value, weight, null, srcIndex, values, dstIndex, sums, totalWeightCorrections, backupEntryTriggered, processValidationRules, countGrid, nanWeightGrid, null, totalWeightGrid, stdDevMeans);
                    }
                }
                assert markerIndex == uncompressedEntryCount;
                return;
            case UINT24:
                for (int entryIndex = 0; entryIndex < srcIndices.length; entryIndex++) {
                    final double weight = weights == null ? 1d : weights[entryIndex];
                    int srcIndexEnd = srcIndices[entryIndex];
                    if (srcIndexEnd >= 0) {
                        srcIndex = srcIndexEnd;
                        dstIndex = dstIndicesWithBackupFlag[entryIndex];
                    } else
                        srcIndexEnd = -srcIndexEnd;
                    int byteIndex = srcIndex * 3;
                    for (int value1; srcIndex <= srcIndexEnd; byteIndex += 3, srcIndex++, dstIndex++) {
                        // Three bytes per value, high byte first; e.g. 01 02 03 gives 65536 + 512
                        // + 3 = 66051.
                        value1 = (bytes[byteIndex]&0xff) * 65536 + (bytes[byteIndex+1]&0xff) * 256 + (bytes[byteIndex+2]&0xff);
                        value = value1 == noData ? Float.NaN : fixed_offset + value1 / reciprocalResolution;
                        putSrcValue(markerIndex++, value, weight, null, srcIndex, values, dstIndex, sums, totalWeightCorrections, backupEntryTriggered, processValidationRules, countGrid, nanWeightGrid, null, totalWeightGrid, stdDevMeans);
                    }
                }
                assert markerIndex == uncompressedEntryCount;
                return;
            case INT32:
                for (int entryIndex = 0; entryIndex < srcIndices.length; entryIndex++) {
                    final double weight = weights == null ? 1d : weights[entryIndex];
                    int srcIndexEnd = srcIndices[entryIndex];
                    if (srcIndexEnd >= 0) {
                        srcIndex = srcIndexEnd;
                        dstIndex = dstIndicesWithBackupFlag[entryIndex];
                    } else
                        srcIndexEnd = -srcIndexEnd;
                    int byteIndex = srcIndex * 4;
                    for (int value1; srcIndex <= srcIndexEnd; byteIndex += 4, srcIndex++, dstIndex++) {
                        value1 = ((bytes[byteIndex] & 0xFF) << 24) + ((bytes[byteIndex+1] & 0xFF) << 16) + ((bytes[byteIndex+2] & 0xFF) << 8) + (bytes[byteIndex+3] & 0xFF);
                        value = value1 == noData ? Float.NaN : fixed_offset + value1 / reciprocalResolution;
                        putSrcValue(markerIndex++, value, weight, null, srcIndex, values, dstIndex, sums, totalWeightCorrections, backupEntryTriggered, processValidationRules, countGrid, nanWeightGrid, null, totalWeightGrid, stdDevMeans);
                    }
                }
                assert markerIndex == uncompressedEntryCount;
                return;
            case UINT32:
                for (int entryIndex = 0; entryIndex < srcIndices.length; entryIndex++) {
                    final double weight = weights == null ? 1d : weights[entryIndex];
                    int srcIndexEnd = srcIndices[entryIndex];
                    if (srcIndexEnd >= 0) {
                        srcIndex = srcIndexEnd;
                        dstIndex = dstIndicesWithBackupFlag[entryIndex];
                    } else {
                        srcIndexEnd = -srcIndexEnd;
                    }

                    int byteIndex = srcIndex * 4;
                    for (int value1; srcIndex <= srcIndexEnd; byteIndex += 4, srcIndex++, dstIndex++) {
                        value1 = ((bytes[byteIndex] & 0xFF) << 24) + ((bytes[byteIndex+1] & 0xFF) << 16) + ((bytes[byteIndex+2] & 0xFF) << 8) + (bytes[byteIndex+3] & 0xFF);
                        // noData is compared with the raw signed bits, while scaling reads them as
                        // unsigned through the long mask, so bits 0xFFFFFFFF scale as 4294967295.
                        value = value1 == noData ? Float.NaN : fixed_offset + (value1 & 0xFFFFFFFFL) / reciprocalResolution;
                        putSrcValue(markerIndex++, value, weight, null, srcIndex, values, dstIndex, sums, totalWeightCorrections, backupEntryTriggered, processValidationRules, countGrid, nanWeightGrid, null, totalWeightGrid, stdDevMeans);
                    }
                }
                assert markerIndex == uncompressedEntryCount;
                return;
            default:
                throw new IllegalArgumentException("unsupported number type " + type);
        }
    }

    /**
     * Adds the rounded scaled offset to the raw value in integer arithmetic before one division;
     * e.g. scaled offset 25, raw 7 and reciprocal resolution 10 give 3.2, the same as 2.5 + 7 /
     * 10. The caller picks this version only when that sum stays within the int range.
     */
    private void copy(byte[] bytes, float[] values, NumberType type, float reciprocalResolution, int scaledOffset, int noData, double[] sums, double[] totalWeightCorrections, boolean[] backupEntryTriggered, int[] countGrid, double[] nanWeightGrid, double[] totalWeightGrid, float[] stdDevMeans) {
        final boolean processValidationRules = countGrid != null || nanWeightGrid != null || totalWeightGrid != null;
        int markerIndex = 0;
        int srcIndex = -1;
        int dstIndex = -1;
        final int[] srcIndices = this.srcIndices;
        final int[] dstIndicesWithBackupFlag = this.dstIndicesWithBackupFlag;
        final double[] weights = this.weights;
        float value;
        switch (type) {
            case INT8 :
                final byte noDataByte = (byte)noData;
                for (int entryIndex = 0; entryIndex < srcIndices.length; entryIndex++) {
                    final double weight = weights == null ? 1d : weights[entryIndex];
                    int srcIndexEnd = srcIndices[entryIndex];
                    if (srcIndexEnd >= 0) {
                        srcIndex = srcIndexEnd;
                        dstIndex = dstIndicesWithBackupFlag[entryIndex];
                    } else
                        srcIndexEnd = -srcIndexEnd;
                    for (byte value1; srcIndex <= srcIndexEnd; srcIndex++, dstIndex++) {
                        value1 = bytes[srcIndex];
                        value = value1 == noDataByte ? Float.NaN : (scaledOffset + value1) / reciprocalResolution;
                        putSrcValue(markerIndex++, value, weight, null, srcIndex, values, dstIndex, sums, totalWeightCorrections, backupEntryTriggered, processValidationRules, countGrid, nanWeightGrid, null, totalWeightGrid, stdDevMeans);
                    }
                }
                assert markerIndex == uncompressedEntryCount;
                return;
            case UINT8:
                for (int entryIndex = 0; entryIndex < srcIndices.length; entryIndex++) {
                    final double weight = weights == null ? 1d : weights[entryIndex];
                    int srcIndexEnd = srcIndices[entryIndex];
                    if (srcIndexEnd >= 0) {
                        srcIndex = srcIndexEnd;
                        dstIndex = dstIndicesWithBackupFlag[entryIndex];
                    } else
                        srcIndexEnd = -srcIndexEnd;
                    for (int value1; srcIndex <= srcIndexEnd; srcIndex++, dstIndex++) {
                        value1 = bytes[srcIndex] & 0xFF;
                        value = value1 == noData ? Float.NaN : (scaledOffset + value1) / reciprocalResolution;
                        putSrcValue(markerIndex++, value, weight, null, srcIndex, values, dstIndex, sums, totalWeightCorrections, backupEntryTriggered, processValidationRules, countGrid, nanWeightGrid, null, totalWeightGrid, stdDevMeans);
                    }
                }
                assert markerIndex == uncompressedEntryCount;
                return;
            case INT16:
                final short noDataShort = (short)noData;
                for (int entryIndex = 0; entryIndex < srcIndices.length; entryIndex++) {
                    final double weight = weights == null ? 1d : weights[entryIndex];
                    int srcIndexEnd = srcIndices[entryIndex];
                    if (srcIndexEnd >= 0) {
                        srcIndex = srcIndexEnd;
                        dstIndex = dstIndicesWithBackupFlag[entryIndex];
                    } else
                        srcIndexEnd = -srcIndexEnd;
                    int byteIndex = srcIndex * 2;
                    for (short value1; srcIndex <= srcIndexEnd; byteIndex += 2, srcIndex++, dstIndex++) {
                        value1 = (short)(((bytes[byteIndex]&0xff) << 8) + (bytes[byteIndex + 1]&0xff));
                        value = value1 == noDataShort ? Float.NaN : (scaledOffset + value1) / reciprocalResolution;
                        putSrcValue(markerIndex++, value, weight, null, srcIndex, values, dstIndex, sums, totalWeightCorrections, backupEntryTriggered, processValidationRules, countGrid, nanWeightGrid, null, totalWeightGrid, stdDevMeans);
                    }
                }
                assert markerIndex == uncompressedEntryCount;
                return;
            case UINT16:
                for (int entryIndex = 0; entryIndex < srcIndices.length; entryIndex++) {
                    final double weight = weights == null ? 1d : weights[entryIndex];
                    int srcIndexEnd = srcIndices[entryIndex];
                    if (srcIndexEnd >= 0) {
                        srcIndex = srcIndexEnd;
                        dstIndex = dstIndicesWithBackupFlag[entryIndex];
                    } else
                        srcIndexEnd = -srcIndexEnd;
                    int byteIndex = srcIndex * 2;
                    for (int value1; srcIndex <= srcIndexEnd; byteIndex += 2, srcIndex++, dstIndex++) {
                        value1 = ((bytes[byteIndex]&0xff) << 8) + (bytes[byteIndex+1]&0xff);
                        value = value1 == noData ? Float.NaN : (scaledOffset + value1) / reciprocalResolution;
                        putSrcValue(markerIndex++, value, weight, null, srcIndex, values, dstIndex, sums, totalWeightCorrections, backupEntryTriggered, processValidationRules, countGrid, nanWeightGrid, null, totalWeightGrid, stdDevMeans);
                    }
                }
                assert markerIndex == uncompressedEntryCount;
                return;
            case UINT24:
                for (int entryIndex = 0; entryIndex < srcIndices.length; entryIndex++) {
                    final double weight = weights == null ? 1d : weights[entryIndex];
                    int srcIndexEnd = srcIndices[entryIndex];
                    if (srcIndexEnd >= 0) {
                        srcIndex = srcIndexEnd;
                        dstIndex = dstIndicesWithBackupFlag[entryIndex];
                    } else
                        srcIndexEnd = -srcIndexEnd;
                    int byteIndex = srcIndex * 3;
                    for (int value1; srcIndex <= srcIndexEnd; byteIndex += 3, srcIndex++, dstIndex++) {
                        value1 = (bytes[byteIndex]&0xff) * 65536 + (bytes[byteIndex+1]&0xff) * 256 + (bytes[byteIndex+2]&0xff);
                        value = value1 == noData ? Float.NaN : (scaledOffset + value1) / reciprocalResolution;
                        putSrcValue(markerIndex++, value, weight, null, srcIndex, values, dstIndex, sums, totalWeightCorrections, backupEntryTriggered, processValidationRules, countGrid, nanWeightGrid, null, totalWeightGrid, stdDevMeans);
                    }
                }
                assert markerIndex == uncompressedEntryCount;
                return;
            case INT32:
                for (int entryIndex = 0; entryIndex < srcIndices.length; entryIndex++) {
                    final double weight = weights == null ? 1d : weights[entryIndex];
                    int srcIndexEnd = srcIndices[entryIndex];
                    if (srcIndexEnd >= 0) {
                        srcIndex = srcIndexEnd;
                        dstIndex = dstIndicesWithBackupFlag[entryIndex];
                    } else
                        srcIndexEnd = -srcIndexEnd;
                    int byteIndex = srcIndex * 4;
                    for (int value1; srcIndex <= srcIndexEnd; byteIndex += 4, srcIndex++, dstIndex++) {
                        value1 = ((bytes[byteIndex] & 0xFF) << 24) + ((bytes[byteIndex+1] & 0xFF) << 16) + ((bytes[byteIndex+2] & 0xFF) << 8) + (bytes[byteIndex+3] & 0xFF);
                        value = value1 == noData ? Float.NaN : (scaledOffset + value1) / reciprocalResolution;
                        putSrcValue(markerIndex++, value, weight, null, srcIndex, values, dstIndex, sums, totalWeightCorrections, backupEntryTriggered, processValidationRules, countGrid, nanWeightGrid, null, totalWeightGrid, stdDevMeans);
                    }
                }
                assert markerIndex == uncompressedEntryCount;
                return;
            case UINT32:
                for (int entryIndex = 0; entryIndex < srcIndices.length; entryIndex++) {
                    final double weight = weights == null ? 1d : weights[entryIndex];
                    int srcIndexEnd = srcIndices[entryIndex];
                    if (srcIndexEnd >= 0) {
                        srcIndex = srcIndexEnd;
                        dstIndex = dstIndicesWithBackupFlag[entryIndex];
                    } else
                        srcIndexEnd = -srcIndexEnd;
                    int byteIndex = srcIndex * 4;
                    for (int value1; srcIndex <= srcIndexEnd; byteIndex += 4, srcIndex++, dstIndex++) {
                        value1 = ((bytes[byteIndex] & 0xFF) << 24) + ((bytes[byteIndex+1] & 0xFF) << 16) + ((bytes[byteIndex+2] & 0xFF) << 8) + (bytes[byteIndex+3] & 0xFF);
                        value = value1 == noData ? Float.NaN : (scaledOffset + (value1 & 0xFFFFFFFFL)) / reciprocalResolution;
                        putSrcValue(markerIndex++, value, weight, null, srcIndex, values, dstIndex, sums, totalWeightCorrections, backupEntryTriggered, processValidationRules, countGrid, nanWeightGrid, null, totalWeightGrid, stdDevMeans);
                    }
                }
                assert markerIndex == uncompressedEntryCount;
                return;
            default:
                throw new IllegalArgumentException("unsupported number type " + type);
        }
    }

    // -----------------------------------------------------------------------
    // Support methods
    // -----------------------------------------------------------------------

    private static int[] getUniqueAscendingIndices(int[] indices, int minIndex, int maxIndex, boolean containsBackupEntries) {
        // Returns the distinct indices in ascending RLE form. An empty input gives an empty array,
        // a single distinct value gives {minIndex}, and an input already ascending without backups
        // is returned itself, which the constructor and toDstIndex test by identity. Otherwise a
        // flag per index from min to max is set and compressed with toRanges(int, boolean[]).
        if (indices.length == 0)
            return Clasz.ints.emptyArray();

        // take a shortcut when one instance only
        if (minIndex == maxIndex)
            return new int[]{minIndex};

        if (!containsBackupEntries && IntArrayUtils.isAscendingIgnoreSign(indices))
            return indices;

        boolean[] useds = new boolean[maxIndex - minIndex + 1];
        int lastRelativeIndex = -1;
        for (int index : indices) {
            if (containsBackupEntries)
                index &= 0x7FFFFFFF;
            if (index >= 0)
                useds[lastRelativeIndex = index - minIndex] = true;
            else {
                // A negated range end marks every index after the last start up to the end, e.g.
                // {3,-6} marks 3, 4, 5 and 6.
                for (int rangeEnd = -index - minIndex, j = lastRelativeIndex + 1; j <= rangeEnd; j++)
                    useds[j] = true;
            }
        }
        return toRanges(minIndex, useds);
    }

    /**
     * Sums, per dst index relative to minDstIndex, the weights of the entries mapped there;
     * backup-flagged entries add nothing. Without backups a negated end spreads that entry's
     * weight over every dst after the last start; e.g. dst {2,-4} with weight 0.5 and min 2 gives
     * {0.5,0.5,0.5}.
     */
    private static double[] getTotalDstWeights(double[] weights, int[] dstIndices, int minDstIndex, int maxDstIndex, boolean containsBackupEntries) {
        if (dstIndices.length == 0)
            return Clasz.doubles.emptyArray();
        assert minDstIndex != -1;
        assert maxDstIndex != -1;
        final double[] totalWeights = new double[maxDstIndex - minDstIndex + 1];
        int lastTrueDstIndex = -1;
        int dstIndexEnd;
        int dstIndex;
        double weight;
        for (int i = 0; i < dstIndices.length; i++) {
            dstIndex = dstIndices[i];
            weight = weights == null ? 1d : weights[i];
            // With backups the sign bit flags a backup rather than a range end, and such arrays
            // hold no ranges.
            if (dstIndex < 0 && !containsBackupEntries) {
                dstIndexEnd = -dstIndex;
                for (int j = lastTrueDstIndex + 1; j <= dstIndexEnd; j++)
                    totalWeights[j - minDstIndex] += weight;
            } else if ((dstIndex & 0x80000000) == 0) { // ignore backup entries for totalWeights
                totalWeights[dstIndex - minDstIndex] += weight;
                lastTrueDstIndex = dstIndex;
            }
        }
        return totalWeights;
    }

    /**
     * Creates a new array where the srcIndices are replaced by their index in the sorted uniqueAscendingSrcIndices.
     */
    private static int[] reindex(int[] srcIndices, int[] uniqueAscendingSrcIndices) {
        int[] reindexedSrcIndices = new int[srcIndices.length];
        for (int i = 0; i < reindexedSrcIndices.length; i++) {
            int index = Arrays.binarySearch(uniqueAscendingSrcIndices, srcIndices[i]);
            assert index >= 0;
            reindexedSrcIndices[i] = index;
        }
        return reindexedSrcIndices;
    }

    /**
     * Finds dst indices reached only by entries with src -1: it marks the dsts of such entries,
     * then unmarks dsts that also have a real src. E.g. src {-1,4,-1} to dst {7,7,8} leaves just
     * 8. Entries with dst -1 are ignored.
     */
    private static int[] getUnmappableDstIndices(int[] srcIndices, int[] dstIndices, int minDstIndex, int maxDstIndex) {
        if (dstIndices.length == 0)
            return Clasz.ints.emptyArray();

        if (!IntArrayUtils.contains(srcIndices, -1))
            return Clasz.ints.emptyArray();

        final boolean[] areCompletelyUnmappable = new boolean[maxDstIndex - minDstIndex + 1];

        // remember all dst indices with an entry without src
        for (int iDst = 0; iDst < dstIndices.length; iDst++) {
            if (srcIndices[iDst] == -1) {
                final int relDstIndex = dstIndices[iDst];
                if (relDstIndex != -1)
                    areCompletelyUnmappable[relDstIndex - minDstIndex] = true;
            }
        }

        // revert those that also have mappable entries
        for (int iDst = 0; iDst < dstIndices.length; iDst++)
            if (srcIndices[iDst] != -1) {
                int dstIndex = dstIndices[iDst];
                if (dstIndex != -1)
                    areCompletelyUnmappable[dstIndex - minDstIndex] = false;
            }

        return toRanges(minDstIndex, areCompletelyUnmappable);
    }

    /**
     * Writes the positions of true flags as RLE: a lone index as itself, two in a row as both, and
     * longer runs as start and negated end. E.g. flags T,T,T,F,T with min 10 give {10,-12,14}.
     */
    private static int[] toRanges(int minDstIndex, boolean[] areCompletelyUnmappable) {
        final int[] ranges = new int[getCompressedSize(areCompletelyUnmappable)];

        int rangeCount = 0;
        int firstDstIndexInRange = -1;
        int markerIndex = 0;
        for (int i = 0; i < areCompletelyUnmappable.length; i++) {
            if (!areCompletelyUnmappable[i]) {

                // time to close last range?
                if (rangeCount > 2)
                    ranges[markerIndex++] = -(firstDstIndexInRange + rangeCount - 1);
                if (rangeCount == 2)
                    ranges[markerIndex++] = firstDstIndexInRange + 1;
                rangeCount = 0;
                continue;
            }

            if (++rangeCount <= 1) {  // remember the first value of a range
                firstDstIndexInRange = minDstIndex + i;
                ranges[markerIndex++] = firstDstIndexInRange;
            }
        }

        // closing last range
        if (rangeCount > 2)
            ranges[markerIndex++] = -(firstDstIndexInRange + rangeCount - 1);
        if (rangeCount == 2)
            ranges[markerIndex++] = firstDstIndexInRange + 1;

        assert ranges.length == markerIndex;
        return ranges;
    }

    /**
     * Counts the slots toRanges(int, boolean[]) will write, up to two per run of true flags; e.g.
     * T,T,T,F,T needs 3.
     */
    private static int getCompressedSize(boolean[] bools) {
        int markerIndex = 0;
        int rangeCount = 0;
        for (boolean bool : bools) {
            if (!bool)
                rangeCount = 0;
            else {
                if (++rangeCount <= 2)  // a range takes at most two values
                    markerIndex++;
            }
        }
        return markerIndex;
    }

    /**
     * Turns an RLE array into one value per entry, e.g. {1,-4,7} becomes {1,2,3,4,7}. Arrays with
     * backup flags are returned as they are, since a flagged value would read as a range end, and
     * so are arrays without ranges, so the result may be the input array itself.
     */
    private static int[] expand(int[] indices, boolean containsBackupEntries) {
        if (indices.length == 0)
            return Clasz.ints.emptyArray();
        if (containsBackupEntries)
            return indices;

        final int count = count(indices, false);
        if (count == indices.length)
            return indices;
        final int[] result = new int[count];
        int lastNonNegative = indices[0];
        int markerIndex = 0;
        result[markerIndex++] = lastNonNegative;
        for (int i = 1; i < indices.length; i++) {
            int srcIndex = indices[i];
            if (srcIndex >= 0) {
                lastNonNegative = srcIndex;
                result[markerIndex++] = srcIndex;
            } else {
                for (int j = lastNonNegative+1; j <= -srcIndex; j++)
                    result[markerIndex++] = j;
            }
        }
        return result;
    }

    /**
     * Counts entries after expansion without building it: a negated end adds the values between
     * the previous start and the end. E.g. {1,-4,7} counts 1 + 3 + 1 = 5. With backup flags every
     * position is one entry.
     */
    private static int count(int[] indices, boolean containsBackupEntries) {
        if (indices.length == 0)
            return 0;
        if (containsBackupEntries)
            return indices.length;
        int lastNonNegative = indices[0];
        int count = 1;
        for (int i = 1; i < indices.length; i++) {
            int index = indices[i];
            if (index >= 0)
                count++;
            else
                count += -index - lastNonNegative;
            lastNonNegative = index;
        }
        return count;
    }

    /**
     * Compacts the parallel arrays in place: entries with src or dst -1 are removed, and runs
     * where src and dst both rise by one with the same weight collapse to a start and an end, the
     * end negated when the run is longer than two. Runs are not merged when backups exist, so
     * links stay per entry and are renumbered through srcIndexMap to compacted positions. Returns
     * the used length.
     */
    private static int toRanges(int[] srcIndices, int[] dstIndices, double[] weights, int[] backupEntryIndices) {
        assert srcIndices.length == dstIndices.length;
        assert weights == null || weights.length == srcIndices.length;
        assert backupEntryIndices == null || backupEntryIndices.length == srcIndices.length;

        int newPos = 0;
        int[] srcIndexMap = backupEntryIndices == null ? null : new int[backupEntryIndices.length];
        int lastSrcIndex = -1;
        int lastDstIndex = -1;
        double lastWeight = Double.NaN;
        int firstNewPosition = -1;
        for (int pos = 0; pos < srcIndices.length; pos++) {
            final int srcIndex = srcIndices[pos];
            final int dstIndex = dstIndices[pos];
            final double weight = weights == null ? 1.0 : weights[pos];

            if (srcIndex == -1 || dstIndex == -1) {
                if (srcIndexMap != null)
                    srcIndexMap[pos] = -1;
                continue;
            }
            // firstNewPosition holds the src index where the open run began, not an array
            // position; -1 means no run is open.
            if (lastSrcIndex != -1 && srcIndex == lastSrcIndex+1 && dstIndex == lastDstIndex+1 && backupEntryIndices == null && weight == lastWeight) {
                if (firstNewPosition == -1)
                    firstNewPosition = lastSrcIndex;
                lastSrcIndex = srcIndex;
                lastDstIndex = dstIndex;
                continue;
            }
            // An entry that does not continue the run first closes it by writing its end at
            // newPos. E.g. src 1,2,3 then 9: slot 0 keeps 1, slot 1 gets -3 and 9 goes to slot 2;
            // for 1,2 then 9, slot 1 gets a plain 2.
            if (firstNewPosition != -1) {
                if (lastSrcIndex == firstNewPosition + 1) {
                    srcIndices[newPos] = lastSrcIndex;
                    dstIndices[newPos] = lastDstIndex;
                } else {
                    srcIndices[newPos] = -lastSrcIndex;
                    dstIndices[newPos] = -lastDstIndex;
                }
                newPos++;
                firstNewPosition = -1;
            }
            if (pos != newPos) {
                assert newPos < pos;
                srcIndices[newPos] = srcIndex;
                dstIndices[newPos] = dstIndex;
                if (weights != null)
                    weights[newPos] = weights[pos];
                if (backupEntryIndices != null)
                    backupEntryIndices[newPos] = backupEntryIndices[pos];
            }
            // Records where each original position ended up; removed positions map to -1 above.
            if (srcIndexMap != null)
                srcIndexMap[pos] = newPos;
            lastSrcIndex = srcIndex;
            lastDstIndex = dstIndex;
            lastWeight = weight;
            newPos++;
        }

        if (firstNewPosition != -1) {
                if (lastSrcIndex == firstNewPosition + 1) {
                    srcIndices[newPos] = lastSrcIndex;
                    dstIndices[newPos] = lastDstIndex;
                } else {
                    srcIndices[newPos] = -lastSrcIndex;
                    dstIndices[newPos] = -lastDstIndex;
                }
            newPos++;
        }
        if (backupEntryIndices == null)
            return newPos;
        if (newPos == backupEntryIndices.length)
            return newPos; // no compression was applied, so backupEntryIndices can be used as is

        // Links name original positions, so they are looked up in srcIndexMap; e.g. after dropping
        // entry 1 of three, a link to 2 becomes 1.
        for (int pos = 0; pos < newPos; pos++)
            if (backupEntryIndices[pos] != -1)
                backupEntryIndices[pos] = srcIndexMap[backupEntryIndices[pos]];

        assert IntArrayUtils.max(backupEntryIndices, 0, newPos) <= newPos;
        return newPos;
    }

    /**
     * Sets the sign bit on the dst of every entry that another entry names as its backup;
     * getDstIndex and putSrcValue mask it off again.
     */
    private static void switchOnFirstBitForBackupStations(int[] dstIndices, int[] backupEntryIndices) {
        if (backupEntryIndices == null)
            return;
        for (int backupEntryIndex : backupEntryIndices) {
            if (backupEntryIndex != -1) {
                assert dstIndices[backupEntryIndex] != -1;
                dstIndices[backupEntryIndex] |= 0x80000000;   // switch on first bit to flag a backup entry
            }
        }
    }

    @Override
    public long getMemorySize() {
        // Returns 0 when MemorySizeUtils reports this instance as already counted; otherwise the
        // footprint includes the cached derived maps.
        if (MemorySizeUtils.isAlreadyCounted(this))
            return 0;
        return getMemorySize(null);
    }

    /**
     * Returns the size of the memory footprint of this instance, excluding arrays and IndexMaps shared with the parent.
     *
     * @param parent The IndexMap in which {@code this} is embedded.
     * @return Size of the memory footprint.
     */
    private long getMemorySize(IndexMap parent) {
        // Arrays the parent also holds, in the same role or swapped as getInverse produces them,
        // are skipped, and each cached derived map is counted with this as its parent; a cached
        // map identical to one the parent holds is not counted again.
        if (parent == this)
            return 0;

        long size = clasz.getShallowMemorySize();
        if (parent == null || (srcIndices != parent.srcIndices && srcIndices != parent.dstIndicesWithBackupFlag))
            size += MemorySizeUtils.sizeOf(srcIndices);                                 // srcIndices can be memorySharing
        if (parent == null || (dstIndicesWithBackupFlag != parent.dstIndicesWithBackupFlag && dstIndicesWithBackupFlag != parent.srcIndices))
            size += MemorySizeUtils.sizeOf(dstIndicesWithBackupFlag);                             // dstIndices can be memorySharing
        if (parent == null || weights != parent.weights)
            size += MemorySizeUtils.sizeOf(weights);
        if (parent == null || backupEntryIndices != parent.backupEntryIndices)
            size += MemorySizeUtils.sizeOf(backupEntryIndices);
        if (parent == null || unmappableDstIndices != parent.unmappableDstIndices)
            size += MemorySizeUtils.sizeOf(unmappableDstIndices);
        // A unique array that is the index array itself adds nothing.
        if (uniqueSrcIndices != srcIndices && (parent == null || uniqueSrcIndices != parent.uniqueSrcIndices))
            size += MemorySizeUtils.sizeOf(uniqueSrcIndices);                                 // uniqueSrcIndices can be memorySharing
        if (uniqueDstIndices != dstIndicesWithBackupFlag && (parent == null || uniqueDstIndices != parent.uniqueDstIndices))
            size += MemorySizeUtils.sizeOf(uniqueDstIndices);                                      // uniqueDstIndices can be memorySharing
        if (parent == null || totalDstWeights != parent.totalDstWeights)
            size += MemorySizeUtils.sizeOf(totalDstWeights);

        if (cachedNormalizedIndexMap != null && (parent == null || cachedNormalizedIndexMap != parent.cachedNormalizedIndexMap))
            size += cachedNormalizedIndexMap.getMemorySize(this);
        if (cachedSkipNaNIndexMap != null && (parent == null || cachedSkipNaNIndexMap != parent.cachedSkipNaNIndexMap))
            size += cachedSkipNaNIndexMap.getMemorySize(this);
        if (cachedReindexedIndexMap != null && (parent == null || cachedReindexedIndexMap != parent.cachedReindexedIndexMap))
            size += cachedReindexedIndexMap.getMemorySize(this);
        if (cachedInverseIndexMap != null && (parent == null || cachedInverseIndexMap != parent.cachedInverseIndexMap))
            size += cachedInverseIndexMap.getMemorySize(this);
        if (cachedCopyMaxIndexMap != null && (parent == null || cachedCopyMaxIndexMap != parent.cachedCopyMaxIndexMap))
            size += cachedCopyMaxIndexMap.getMemorySize(this);
        if (cachedCopyMinIndexMap != null && (parent == null || cachedCopyMinIndexMap != parent.cachedCopyMinIndexMap))
            size += cachedCopyMinIndexMap.getMemorySize(this);
        if (cachedUncompressedIndexMap != null && (parent == null || cachedUncompressedIndexMap != parent.cachedUncompressedIndexMap))
            size += cachedUncompressedIndexMap.getMemorySize(this);

        return size;
    }

    /**
     * Remaps src indices of {@code this} according to {@code map} such that the resulting index map is compatible with {@code map}.
     *
     * @param map The IndexMap according to which this.srcIndices should be remapped.
     * @return A new remapped IndexMap compatible with {@code map}.
     */
    public IndexMap remapSrcIndices(IndexMap map) {
        // map must send each src to a single dst and list its src ascending, because computeRemap
        // binary-searches them; the result is cached per pair of maps by identity key.
        Arguments.require
                .notNull(map)
                .isTrue(map.containsOnlyUniqueDstIndices)
                .isTrue(IntArrayUtils.isAscendingIgnoreSign(map.srcIndices));
        return REMAP_CACHE.computeIfAbsent(new IdentityCompoundKey(this.identityKey, map.identityKey), map2 -> map2.computeRemap(map), this, MemorySizeUtils::sizeOf, IndexMap::getMemorySize);
    }

    /**
     * Computes the remapping of {@code this} according to {@code map}.
     *
     * @param map IndexMap
     * @return Remapped IndexMap of {@code this}.
     */
    private IndexMap computeRemap(IndexMap map) {
        // Expands both maps, then replaces each entry's src by the dst that map gives that src, or
        // -1 when map has no such src; the public constructor drops those entries, and a dst left
        // with only such entries becomes unmappable. E.g. src {5,6} with map 5 to 0 and 6 to 1
        // gives src {0,1}. Backup flags are stripped here and restored by the constructor from
        // backupEntryIndices.
        final int[] unCompSourSrc = expand(srcIndices, false);
        final int[] unCompSourDst;
        if (backupEntryIndices == null)
            unCompSourDst = expand(dstIndicesWithBackupFlag, false);
        else {
            unCompSourDst = new int[unCompSourSrc.length];
            for (int i = 0; i < unCompSourDst.length; i++)
                unCompSourDst[i] = dstIndicesWithBackupFlag[i] & 0x7FFFFFFF;
        }

        final int[] unCompTargetSrc = expand(map.srcIndices, false);
        assert map.backupEntryIndices == null;
        final int[] unCompTargetDst = expand(map.dstIndicesWithBackupFlag, false);

        final int[] unCompOut = new int[unCompSourSrc.length];
        int lastPos = -1;
        for (int srcIndex = 0; srcIndex < unCompSourSrc.length; srcIndex++) {
            final int targetSrcIndex = unCompSourSrc[srcIndex];
            lastPos = IntArrayUtils.binarySearch(unCompTargetSrc, 0, unCompTargetSrc.length, targetSrcIndex, lastPos);
            unCompOut[srcIndex] = lastPos < 0 ? -1 : unCompTargetDst[lastPos];
        }
        return new IndexMap(unCompOut, unCompSourDst, weights, backupEntryIndices, normalized, skipNaN, copyMethod);
    }

    /**
     * Sorts {@code this} on destination index.
     *
     * @return Sorted IndexMap.
     */
    public IndexMap getSortedByDestination() {
        // Orders entries by dst ascending, then primaries before backups, then heavier weight
        // first, then src and original position, so no ties remain. Backup links are renumbered to
        // the new positions, and the result keeps this map's derived arrays unchanged.
        final int size = size();
        // Sorts boxed entry positions from 0 to size - 1, comparing through the uncompressed
        // accessors.
        Integer[] entryIndices = IntArrayUtils.box(IntArrayUtils.create(0, size - 1));
        Arrays.sort(entryIndices, (o1, o2) -> {
            int entryIndex1 = o1;
            int entryIndex2 = o2;
            int dstIndex1 = getDstIndex(entryIndex1);
            int dstIndex2 = getDstIndex(entryIndex2);
            if (dstIndex1 < dstIndex2)
                return -1;
            if (dstIndex1 > dstIndex2)
                return 1;

            boolean isBackupEntry1 = isBackupEntry(entryIndex1);
            boolean isBackupEntry2 = isBackupEntry(entryIndex2);
            if (isBackupEntry1 && !isBackupEntry2)
                return 1;
            if (isBackupEntry2 && !isBackupEntry1)
                return -1;

            double weight1 = getWeight(entryIndex1);
            double weight2 = getWeight(entryIndex2);
            if (weight1 < weight2)
                return 1;
            if (weight1 > weight2)
                return -1;

            int srcIndex1 = getSrcIndex(entryIndex1);
            int srcIndex2 = getSrcIndex(entryIndex2);
            if (srcIndex1 < srcIndex2)
                return -1;
            if (srcIndex1 > srcIndex2)
                return 1;

            if (entryIndex1 < entryIndex2)
                return -1;
            if (entryIndex1 > entryIndex2)
                return 1;
            return 0;
        });

        final int[] srcIndices = new int[size];
        final int[] dstIndices = new int[size];
        final double[] weights = this.weights == null ? null : new double[size];
        final int[] backupEntryIndices;
        final IntIntMap oldToNewEntryIndex;
        if (this.backupEntryIndices == null) {
            backupEntryIndices = null;
            oldToNewEntryIndex = null;
        } else {
            backupEntryIndices = new int[size];
            // Maps each old position to its new one so backup links follow their entries.
            oldToNewEntryIndex = new IntIntMap(size);
            for (int i = 0; i < entryIndices.length; i++)
                oldToNewEntryIndex.put(entryIndices[i], i, -1);
        }

        for (int i = 0; i < size; i++) {
            final int oldEntryIndex = entryIndices[i];
            srcIndices[i] = getSrcIndex(oldEntryIndex);
            final int dstIndex = getDstIndex(oldEntryIndex);
            // The backup flag is put back on the dst because getDstIndex strips it.
            dstIndices[i] = isBackupEntry(oldEntryIndex) ? dstIndex | 0x80000000 : dstIndex;
            if (weights != null)
                weights[i] = this.weights[oldEntryIndex];
            if (backupEntryIndices != null) {
                final int oldBackupEntryIndex = this.backupEntryIndices[oldEntryIndex];
                backupEntryIndices[i] = oldBackupEntryIndex == -1 ? -1 : oldToNewEntryIndex.get(oldBackupEntryIndex, -1);
            }
        }
        return new IndexMap(srcIndices, dstIndices, weights, backupEntryIndices, unmappableDstIndices, uncompressedEntryCount, minSrcIndex, maxSrcIndex, minDstIndex, maxDstIndex, uniqueSrcIndices, uniqueDstIndices, totalDstWeights, containsOnlyUniqueDstIndices, normalized, skipNaN, copyMethod);
    }

    @Override
    public String toString() {
        // Lists the entry count followed by the names of the flags that apply.
        return StringJoiner.newSkipMissing(" ")
                .add(uncompressedEntryCount)
                .addIf(containsOnlyUniqueDstIndices, "containsOnlyUniqueDstIndices")
                .addIf(weights != null, "containsWeights")
                .addIf(backupEntryIndices != null, "containsBackupEntries")
                .addIf(unmappableDstIndices.length > 0, "containsUnmappables")
                .addIf(normalized, "normalized")
                .addIf(skipNaN, "skipNaN")
                .addIfNotSame(CopyMethod.WEIGHTED_SUM, copyMethod)
                .toString();
    }

    /**
     * Writes value at every index of an RLE array, filling a negated end from the previous index
     * onward; e.g. {2,-5,8} sets 2, 3, 4, 5 and 8.
     */
    private static void setValues(float[] values, int[] indices, float value) {
        int lastDstIndex = -1;
        for (int dstIndex : indices) {
            if (dstIndex >= 0) {
                values[dstIndex] = value;
                lastDstIndex = dstIndex;
                continue;
            }
            for (int dstIndex2 = lastDstIndex + 1, i = -dstIndex; dstIndex2 <= i; dstIndex2++)
                values[dstIndex2] = value;
        }
    }

    @Override
    public long getIdentityKey() {
        return identityKey;
    }
}
