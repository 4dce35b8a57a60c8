/*
 * Wraps rating curve equations in a read-only list and rejects null arrays and null elements at
 * construction. contains() compares directly when there is one element; otherwise it builds a
 * HashSet on first use and keeps it. NONE is a shared empty instance recognised by identity.
 */
package nl.ixvodex.util.ratingcurve;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.None;
import nl.ixvodex.util.NoneConstructor;
import nl.ixvodex.util.ReferencesOtherNones;
import nl.ixvodex.util.UnmodifiableList;

public final class RatingCurveEquations implements UnmodifiableList<RatingCurveEquation>, None {
    public static final Clasz<RatingCurveEquations> clasz = Clasz.get(RatingCurveEquations.class);

    @SuppressWarnings("ConstantConditions")
    public static final RatingCurveEquations NONE = new RatingCurveEquations();

    private final RatingCurveEquation[] array;
    /**
     * Built lazily by contains for two or more elements and never reset, so it reflects the array
     * as it stood at the first lookup.
     */
    private Set<RatingCurveEquation> cachedSet = null;

    @NoneConstructor(ReferencesOtherNones.NO)
    private RatingCurveEquations() {
        this.array = Clasz.get(RatingCurveEquation.class).emptyArray();
    }

    RatingCurveEquations(final RatingCurveEquation[] array) {
        Arguments.require.notNull(array).notContainsNull(array);
        this.array = RatingCurveEquation.clasz.copyOfArray(array);
    }

    @Override
    public RatingCurveEquation get(int index) {
        return array[index];
    }

    @Override
    public int size() {
        return array.length;
    }

    @Override
    public boolean contains(final RatingCurveEquation item) {
        // An empty list never matches, and a single element skips the set and relies on that
        // element's equals.
        if (isEmpty()) return false;
        if (array.length == 1) return array[0].equals(item);
        if (cachedSet == null) {
            final Set<RatingCurveEquation> set = new HashSet<>(size());
            Collections.addAll(set, array);
            cachedSet = set;
        }
        return cachedSet.contains(item);
    }

    @Override
    public boolean isNone() {
        // This is an identity check, so only the shared NONE counts and other empty instances do
        // not.
        return this == NONE;
    }
}
