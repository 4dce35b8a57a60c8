/*
 * Converts ensemble member ids in header arrays to integer member indexes.
 * ensureIntegerEnsembleMemberIds scans the range [off, off+len) twice: first to find the highest
 * index already used in each ensemble, then to give each header that has a member id but index -1
 * the next free index of its ensemble. getEnsembleMemberIntId reads a member id as a non-negative
 * decimal int.
 */
package nl.ixvodex.util.timeseries;

import java.util.HashMap;

import nl.ixvodex.util.IntValueMap;
import nl.ixvodex.util.TextUtils;

public final class TimeSeriesHeaderUtils {

    private TimeSeriesHeaderUtils() {
    }

    /**
     * Stops at the first header in the range with a member id but index -1, so a range with
     * nothing to convert costs one scan; a null element throws before that point is reached.
     */
    private static boolean containsNonIntegerEnsembleMemberId(final TimeSeriesHeader[] headers, final int off, final int len) {
        for (int i = off, m = off + len; i < m; i++) {
            final TimeSeriesHeader header = headers[i];
            if (header == null) {
                throw new IllegalArgumentException("header[" + i + "] == null");
            }
            if (header.getEnsembleMemberId() != null && header.getEnsembleMemberIndex() == -1) {
                return true;
            }
        }
        return false;
    }


    /**
     * Replaces non-integer ensemble member ids by integer ensemble member indexes.
     *
     * @param headers headers
     * @param off     offset
     * @param len     length
     */

    public static void ensureIntegerEnsembleMemberIds(final TimeSeriesHeader[] headers, final int off, final int len) {
        // Any non-integer ensemble member id?
        if (!containsNonIntegerEnsembleMemberId(headers, off, len)) {
            return;
        }

        // Maximum member indexes per ensemble
        final IntValueMap<String> maxIndexPerEnsemble = new IntValueMap<>();
        // New indexes must not collide with existing ones, so the highest index already used per
        // ensemble id is recorded first.
        for (int i = off, m = off + len; i < m; i++) {
            final TimeSeriesHeader header = headers[i];
            if (header == null) {
                throw new IllegalArgumentException("header[" + i + "] == null");
            }
            final int index = header.getEnsembleMemberIndex();
            if (index != -1) {
                final String ensembleId = header.getEnsembleId();
                final int maxIndex = maxIndexPerEnsemble.get(ensembleId, -1);
                if (index > maxIndex) {
                    maxIndexPerEnsemble.put(ensembleId, index, -1);
                }
            }
        }

        // Set missing ensemble member indexes, grouped per ensemble
        final HashMap<String, IntValueMap<String>> memberNames = new HashMap<>();
        // One member id in one ensemble always maps to one index. Example: ensemble "e" already
        // has index 2, and headers with ids "a", "b", "a" and no index receive 3, 4 and 3.
        for (int i = off, m = off + len; i < m; i++) {
            final TimeSeriesHeader header = headers[i];
            final String memberId = header.getEnsembleMemberId();
            if (memberId == null) {
                continue;
            }
            final int memberIndex = header.getEnsembleMemberIndex();
            if (memberIndex != -1) {
                continue;
            }
            final String ensembleId = header.getEnsembleId();

            IntValueMap<String> intValueMap = memberNames.computeIfAbsent(ensembleId, k -> new IntValueMap<>());
            int index = intValueMap.get(memberId, -1);
            if (index == -1) {
                // The -1 default makes an ensemble with no existing indexes start numbering at 0.
                index = maxIndexPerEnsemble.get(ensembleId, -1) + 1;
                maxIndexPerEnsemble.put(ensembleId, index, -1);
                intValueMap.put(memberId, index, -1);
            }

            final DefaultTimeSeriesHeader dh;
            if (header instanceof DefaultTimeSeriesHeader) {
                dh = (DefaultTimeSeriesHeader) header;
            } else {
                // A header of another type is replaced in the caller's array by a copy, because
                // only DefaultTimeSeriesHeader offers setEnsembleMemberIndex.
                dh = new DefaultTimeSeriesHeader(header);
                headers[i] = dh;
            }
            dh.setEnsembleMemberIndex(index);
        }
    }

    /**
     * Returns the integer for an ensemble member id or -1 if no such integer exists.
     * Values: "0" .. "2147483647".
     *
     * @param id the ensemble member id
     * @return the integer for an ensemble member id or -1 if no such integer exists.
     */

    public static int getEnsembleMemberIntId(final String id) {
        if (id == null) {
            return -1;
        }
        if (id.isEmpty()) {
            throw new IllegalArgumentException("id.isEmpty()");
        }
        final char first = id.charAt(0);
        // A leading zero is accepted only for "0" itself, so "07" yields -1 and each integer has a
        // single id spelling.
        if (first == '0') {
            return (id.length() == 1 ? 0 : -1);
        }
        if (first == '-') {
            return -1;
        }
        // The last argument, -1, is the fallback value passed to TextUtils.tryParseInt.
        return TextUtils.tryParseInt(id, 0, id.length(), -1);
    }
}
