/*
 * Bundles twenty-one PeriodStatistics values, one per kind of period, into one immutable holder
 * that reports its memory size and can be the shared NONE. createFor is the only public factory:
 * it returns the NONE singleton when every argument reports isNone, and builds a new holder
 * otherwise. The holder stores the given references, exposes each through a getter, and sums their
 * memory sizes with its own shallow size. isNone and toString both test identity with NONE, so an
 * empty bundle is recognised only as that singleton.
 */
package nl.ixvodex.util.timeseries;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.MemorySizeProvider;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.None;
import nl.ixvodex.util.NoneConstructor;
import nl.ixvodex.util.ReferencesOtherNones;

public final class AllPeriodStatistics implements MemorySizeProvider, None {
    /**
     * Type descriptor whose shallow memory size getMemorySize adds once for this object, on top of
     * the sizes of the twenty-one fields.
     */
    public static final Clasz<AllPeriodStatistics> clasz = Clasz.get(AllPeriodStatistics.class);
    /**
     * Shared empty instance; every field holds PeriodStatistics.NONE, and createFor hands it out
     * instead of allocating when all arguments report isNone.
     */
    public static final AllPeriodStatistics NONE = new AllPeriodStatistics();
    /**
     * All twenty-one fields are final and set once in a constructor; each must be non-null,
     * because getMemorySize calls a method on every one of them.
     */
    private final PeriodStatistics missingPeriods;
    private final PeriodStatistics originalReliablePeriods;
    private final PeriodStatistics correctedReliablePeriods;
    private final PeriodStatistics completedReliablePeriods;
    private final PeriodStatistics originalDoubtfulPeriods;
    private final PeriodStatistics correctedDoubtfulPeriods;
    private final PeriodStatistics completedDoubtfulPeriods;
    private final PeriodStatistics originalUnreliableNonMissingPeriods;
    private final PeriodStatistics correctedUnreliableNonMissingPeriods;
    private final PeriodStatistics completedUnreliableNonMissingPeriods;
    private final PeriodStatistics softMinPeriods;
    private final PeriodStatistics softMaxPeriods;
    private final PeriodStatistics hardMinPeriods;
    private final PeriodStatistics hardMaxPeriods;
    private final PeriodStatistics sameReadingPeriods;
    private final PeriodStatistics rateOfChangePeriods;
    private final PeriodStatistics temporaryShiftPeriods;
    private final PeriodStatistics oscillationPeriods;
    private final PeriodStatistics seriesComparisonPeriods;
    private final PeriodStatistics flagComparisonPeriods;
    private final PeriodStatistics spatialHomogeneityPeriods;

    /**
     * Arguments are taken in field declaration order. Example: if all twenty-one report isNone,
     * containsNonNone returns false and the shared NONE is returned with no allocation; if only
     * rateOfChangePeriods is non-None, a new holder is built whose other twenty fields keep the
     * None values passed in.
     */
    public static AllPeriodStatistics createFor(PeriodStatistics missingPeriods, PeriodStatistics originalReliablePeriods, PeriodStatistics correctedReliablePeriods, PeriodStatistics completedReliablePeriods, PeriodStatistics originalDoubtfulPeriods, PeriodStatistics correctedDoubtfulPeriods, PeriodStatistics completedDoubtfulPeriods, PeriodStatistics originalUnreliableNonMissingPeriods, PeriodStatistics correctedUnreliableNonMissingPeriods, PeriodStatistics completedUnreliableNonMissingPeriods, PeriodStatistics softMinPeriods, PeriodStatistics softMaxPeriods, PeriodStatistics hardMinPeriods, PeriodStatistics hardMaxPeriods, PeriodStatistics sameReadingPeriods, PeriodStatistics rateOfChangePeriods, PeriodStatistics temporaryShiftPeriods, PeriodStatistics oscillationPeriods, PeriodStatistics seriesComparisonPeriods, PeriodStatistics flagComparisonPeriods, PeriodStatistics spatialHomogeneityPeriods) {
        // The check covers the same twenty-one values that the constructor call below receives, so
        // NONE is returned exactly when building a holder would store nothing but None values.
        if (!containsNonNone(missingPeriods, originalReliablePeriods, correctedReliablePeriods, completedReliablePeriods, originalDoubtfulPeriods, correctedDoubtfulPeriods, completedDoubtfulPeriods, originalUnreliableNonMissingPeriods, correctedUnreliableNonMissingPeriods, completedUnreliableNonMissingPeriods, softMinPeriods, softMaxPeriods, hardMinPeriods, hardMaxPeriods, sameReadingPeriods, rateOfChangePeriods, temporaryShiftPeriods, oscillationPeriods, seriesComparisonPeriods, flagComparisonPeriods, spatialHomogeneityPeriods))
            return NONE;
        // The private constructor takes the same twenty-one parameters in the same order; since
        // all share one type, swapping two arguments here would still compile but would store
        // statistics under the wrong getter.
        return new AllPeriodStatistics(missingPeriods, originalReliablePeriods, correctedReliablePeriods, completedReliablePeriods, originalDoubtfulPeriods, correctedDoubtfulPeriods, completedDoubtfulPeriods, originalUnreliableNonMissingPeriods, correctedUnreliableNonMissingPeriods, completedUnreliableNonMissingPeriods, softMinPeriods, softMaxPeriods, hardMinPeriods, hardMaxPeriods, sameReadingPeriods, rateOfChangePeriods, temporaryShiftPeriods, oscillationPeriods, seriesComparisonPeriods, flagComparisonPeriods, spatialHomogeneityPeriods);
    }

    /**
     * Returns true as soon as one argument is non-None and false only when all twenty-one report
     * isNone. Because of the early returns, arguments after the first non-None one are never
     * dereferenced; a null argument reached by the checks throws NullPointerException.
     */
    private static boolean containsNonNone(PeriodStatistics missingPeriods, PeriodStatistics originalReliablePeriods, PeriodStatistics correctedReliablePeriods, PeriodStatistics completedReliablePeriods, PeriodStatistics originalDoubtfulPeriods, PeriodStatistics correctedDoubtfulPeriods, PeriodStatistics completedDoubtfulPeriods, PeriodStatistics originalUnreliableNonMissingPeriods, PeriodStatistics correctedUnreliableNonMissingPeriods, PeriodStatistics completedUnreliableNonMissingPeriods, PeriodStatistics softMinPeriods, PeriodStatistics softMaxPeriods, PeriodStatistics hardMinPeriods, PeriodStatistics hardMaxPeriods, PeriodStatistics sameReadingPeriods, PeriodStatistics rateOfChangePeriods, PeriodStatistics temporaryShiftPeriods, PeriodStatistics oscillationPeriods, PeriodStatistics seriesComparisonPeriods, PeriodStatistics flagComparisonPeriods, PeriodStatistics spatialHomogeneityPeriods) {
        if (!missingPeriods.isNone()) return true;
        if (!originalReliablePeriods.isNone()) return true;
        if (!correctedReliablePeriods.isNone()) return true;
        if (!completedReliablePeriods.isNone()) return true;
        if (!originalDoubtfulPeriods.isNone()) return true;
        if (!correctedDoubtfulPeriods.isNone()) return true;
        if (!completedDoubtfulPeriods.isNone()) return true;
        if (!originalUnreliableNonMissingPeriods.isNone()) return true;
        if (!correctedUnreliableNonMissingPeriods.isNone()) return true;
        if (!completedUnreliableNonMissingPeriods.isNone()) return true;
        if (!softMinPeriods.isNone()) return true;
        if (!softMaxPeriods.isNone()) return true;
        if (!hardMinPeriods.isNone()) return true;
        if (!hardMaxPeriods.isNone()) return true;
        if (!sameReadingPeriods.isNone()) return true;
        if (!rateOfChangePeriods.isNone()) return true;
        if (!temporaryShiftPeriods.isNone()) return true;
        if (!oscillationPeriods.isNone()) return true;
        if (!seriesComparisonPeriods.isNone()) return true;
        if (!flagComparisonPeriods.isNone()) return true;
        // The last argument decides the result directly: reaching this line means the previous
        // twenty were all None.
        return !spatialHomogeneityPeriods.isNone();
    }

    /**
     * Used only to build NONE; it points every field at PeriodStatistics.NONE rather than leaving
     * it null, so getters and getMemorySize on NONE can call methods on every field.
     */
    @NoneConstructor(ReferencesOtherNones.YES)
    private AllPeriodStatistics() {
        missingPeriods = PeriodStatistics.NONE;
        originalReliablePeriods = PeriodStatistics.NONE;
        correctedReliablePeriods = PeriodStatistics.NONE;
        completedReliablePeriods = PeriodStatistics.NONE;
        originalDoubtfulPeriods = PeriodStatistics.NONE;
        correctedDoubtfulPeriods = PeriodStatistics.NONE;
        completedDoubtfulPeriods = PeriodStatistics.NONE;
        originalUnreliableNonMissingPeriods = PeriodStatistics.NONE;
        correctedUnreliableNonMissingPeriods = PeriodStatistics.NONE;
        completedUnreliableNonMissingPeriods = PeriodStatistics.NONE;
        softMinPeriods = PeriodStatistics.NONE;
        softMaxPeriods = PeriodStatistics.NONE;
        hardMinPeriods = PeriodStatistics.NONE;
        hardMaxPeriods = PeriodStatistics.NONE;
        sameReadingPeriods = PeriodStatistics.NONE;
        rateOfChangePeriods = PeriodStatistics.NONE;
        temporaryShiftPeriods = PeriodStatistics.NONE;
        oscillationPeriods = PeriodStatistics.NONE;
        seriesComparisonPeriods = PeriodStatistics.NONE;
        flagComparisonPeriods = PeriodStatistics.NONE;
        spatialHomogeneityPeriods = PeriodStatistics.NONE;
    }

    /**
     * Stores the given references as they are, with no null check and no copying; createFor
     * reaches it only after containsNonNone found at least one non-None argument.
     */
    private AllPeriodStatistics(PeriodStatistics missingPeriods, PeriodStatistics originalReliablePeriods, PeriodStatistics correctedReliablePeriods, PeriodStatistics completedReliablePeriods, PeriodStatistics originalDoubtfulPeriods, PeriodStatistics correctedDoubtfulPeriods, PeriodStatistics completedDoubtfulPeriods, PeriodStatistics originalUnreliableNonMissingPeriods, PeriodStatistics correctedUnreliableNonMissingPeriods, PeriodStatistics completedUnreliableNonMissingPeriods, PeriodStatistics softMinPeriods, PeriodStatistics softMaxPeriods, PeriodStatistics hardMinPeriods, PeriodStatistics hardMaxPeriods, PeriodStatistics sameReadingPeriods, PeriodStatistics rateOfChangePeriods, PeriodStatistics temporaryShiftPeriods, PeriodStatistics oscillationPeriods, PeriodStatistics seriesComparisonPeriods, PeriodStatistics flagComparisonPeriods, PeriodStatistics spatialHomogeneityPeriods) {
        this.missingPeriods = missingPeriods;
        this.originalReliablePeriods = originalReliablePeriods;
        this.correctedReliablePeriods = correctedReliablePeriods;
        this.completedReliablePeriods = completedReliablePeriods;
        this.originalDoubtfulPeriods = originalDoubtfulPeriods;
        this.correctedDoubtfulPeriods = correctedDoubtfulPeriods;
        this.completedDoubtfulPeriods = completedDoubtfulPeriods;
        this.originalUnreliableNonMissingPeriods = originalUnreliableNonMissingPeriods;
        this.correctedUnreliableNonMissingPeriods = correctedUnreliableNonMissingPeriods;
        this.completedUnreliableNonMissingPeriods = completedUnreliableNonMissingPeriods;
        this.softMinPeriods = softMinPeriods;
        this.softMaxPeriods = softMaxPeriods;
        this.hardMinPeriods = hardMinPeriods;
        this.hardMaxPeriods = hardMaxPeriods;
        this.sameReadingPeriods = sameReadingPeriods;
        this.rateOfChangePeriods = rateOfChangePeriods;
        this.temporaryShiftPeriods = temporaryShiftPeriods;
        this.oscillationPeriods = oscillationPeriods;
        this.seriesComparisonPeriods = seriesComparisonPeriods;
        this.flagComparisonPeriods = flagComparisonPeriods;
        this.spatialHomogeneityPeriods = spatialHomogeneityPeriods;
    }

    /**
     * On NONE this and every other getter return PeriodStatistics.NONE, never null, so callers can
     * test the result with isNone instead of a null check.
     */
    public PeriodStatistics getMissingPeriods() {
        return missingPeriods;
    }

    public PeriodStatistics getOriginalReliablePeriods() {
        return originalReliablePeriods;
    }

    public PeriodStatistics getCorrectedReliablePeriods() {
        return correctedReliablePeriods;
    }

    public PeriodStatistics getCompletedReliablePeriods() {
        return completedReliablePeriods;
    }

    public PeriodStatistics getOriginalDoubtfulPeriods() {
        return originalDoubtfulPeriods;
    }

    public PeriodStatistics getCorrectedDoubtfulPeriods() {
        return correctedDoubtfulPeriods;
    }

    public PeriodStatistics getCompletedDoubtfulPeriods() {
        return completedDoubtfulPeriods;
    }

    public PeriodStatistics getOriginalUnreliableNonMissingPeriods() {
        return originalUnreliableNonMissingPeriods;
    }

    public PeriodStatistics getCorrectedUnreliableNonMissingPeriods() {
        return correctedUnreliableNonMissingPeriods;
    }

    public PeriodStatistics getCompletedUnreliableNonMissingPeriods() {
        return completedUnreliableNonMissingPeriods;
    }

    public PeriodStatistics getSoftMinPeriods() {
        return softMinPeriods;
    }

    public PeriodStatistics getSoftMaxPeriods() {
        return softMaxPeriods;
    }

    public PeriodStatistics getHardMinPeriods() {
        return hardMinPeriods;
    }

    public PeriodStatistics getHardMaxPeriods() {
        return hardMaxPeriods;
    }

    public PeriodStatistics getSameReadingPeriods() {
        return sameReadingPeriods;
    }

    public PeriodStatistics getRateOfChangePeriods() {
        return rateOfChangePeriods;
    }

    public PeriodStatistics getTemporaryShiftPeriods() {
        return temporaryShiftPeriods;
    }

    public PeriodStatistics getOscillationPeriods() {
        return oscillationPeriods;
    }

    public PeriodStatistics getSeriesComparisonPeriods() {
        return seriesComparisonPeriods;
    }

    public PeriodStatistics getFlagComparisonPeriods() {
        return flagComparisonPeriods;
    }

    /**
     * Last of the twenty-one plain getters; each returns the stored reference itself, so callers
     * share the PeriodStatistics object held here.
     */
    public PeriodStatistics getSpatialHomogeneityPeriods() {
        return spatialHomogeneityPeriods;
    }

    /**
     * Sums this object's shallow size with the sizes reported by all twenty-one fields, in the
     * order they are declared.
     */
    @Override
    public long getMemorySize() {
        // Returns 0 without visiting any field when MemorySizeUtils.isAlreadyCounted reports this
        // instance, so none of the fields' sizes are requested either.
        if (MemorySizeUtils.isAlreadyCounted(this)) return 0;
        // Otherwise each field's getMemorySize is called, so the fields' own rules decide what
        // they add; with NONE every term after the shallow size comes from PeriodStatistics.NONE.
        return clasz.getShallowMemorySize()
                + missingPeriods.getMemorySize()
                + originalReliablePeriods.getMemorySize()
                + correctedReliablePeriods.getMemorySize()
                + completedReliablePeriods.getMemorySize()
                + originalDoubtfulPeriods.getMemorySize()
                + correctedDoubtfulPeriods.getMemorySize()
                + completedDoubtfulPeriods.getMemorySize()
                + originalUnreliableNonMissingPeriods.getMemorySize()
                + correctedUnreliableNonMissingPeriods.getMemorySize()
                + completedUnreliableNonMissingPeriods.getMemorySize()
                + softMinPeriods.getMemorySize()
                + softMaxPeriods.getMemorySize()
                + hardMinPeriods.getMemorySize()
                + hardMaxPeriods.getMemorySize()
                + sameReadingPeriods.getMemorySize()
                + rateOfChangePeriods.getMemorySize()
                + temporaryShiftPeriods.getMemorySize()
                + oscillationPeriods.getMemorySize()
                + seriesComparisonPeriods.getMemorySize()
                + flagComparisonPeriods.getMemorySize()
                + spatialHomogeneityPeriods.getMemorySize();
    }

    /**
     * Prints NONE for the shared empty instance; any other holder falls back to Object's
     * class-name-and-hash form, since this class extends nothing else and does not list its
     * fields.
     */
    @Override
    public String toString() {
        if (this == NONE) return "NONE";
        return super.toString();
    }

    /**
     * Identity test against NONE. Since createFor returns NONE whenever all arguments are None, a
     * holder it builds had at least one non-None argument and answers false.
     */
    @Override
    public boolean isNone() {
        return this == NONE;
    }
}
