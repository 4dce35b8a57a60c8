/*
 * Collects the unique ids of time series descriptions and their periods for each requested header,
 * then returns them by index. To fill it, select a header by location and parameter (and
 * optionally a qualifier), set the id and period, then call applyCurrentFields, which stores or
 * drops the entry and clears that state. To read it, select a header with
 * setTimeSeriesHeaderIndex, then a description index, then call the getters. Both phases share
 * currentHeaderIndex, so they must not interleave.
 */
package nl.ixvodex.util.aquarius;

import java.util.ArrayList;

import nl.ixvodex.util.Period;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helper class for managing the state of a time series description list response.
 */
public class TimeSeriesDescriptionListContentHandler {
    private static final Logger log = LogManager.getLogger();
    private final Period requestPeriod;
    private final TimeSeriesHeader[] requestHeaders;

    // one element per requestHeader
    private final ArrayList<String>[] uniqueIds;
    /**
     * Runs parallel to uniqueIds: the entry at the same position is that description's period
     * overlap. applyCurrentFields appends to both lists, so they stay the same length.
     */
    private final ArrayList<Period>[] dataPeriods;

    // current state
    private int currentHeaderIndex = -1;
    /**
     * Stays -1 until setTimeSeriesDescriptionsIndex is called. The getters reject -1, but no other
     * value is range checked.
     */
    private int currentDescriptionIndex = -1;
    private String currentDataSetId = null;
    private Period currentPeriod = null;

    public TimeSeriesDescriptionListContentHandler(final Period requestPeriod, final TimeSeriesHeader[] requestHeaders) {
        if (requestHeaders == null) throw new IllegalArgumentException("RequestHeaders == null");
        if (requestPeriod == null) throw new IllegalArgumentException("RequestPeriod == null");
        this.requestPeriod = requestPeriod;
        this.requestHeaders = requestHeaders;
        // Slots stay null until setTimeSeriesHeaderIndex selects that header, so a header that is
        // never matched has no lists.
        dataPeriods = (ArrayList<Period>[]) new ArrayList[requestHeaders.length];
        uniqueIds = (ArrayList<String>[]) new ArrayList[requestHeaders.length];
    }

    public int getTimeSeriesHeaderCount() {
        return requestHeaders.length;
    }

    public void setTimeSeriesHeaderIndex(final int headerIndex) {
        if (headerIndex < 0) throw new IllegalArgumentException("headerIndex < 0");
        if (headerIndex >= uniqueIds.length) throw new IllegalArgumentException("headerIndex >= requestHeaders.length");

        currentHeaderIndex = headerIndex;
        // Lists are created lazily and kept when the header is selected again, so entries added
        // earlier for this header survive.
        if (uniqueIds[currentHeaderIndex] == null) {
            uniqueIds[currentHeaderIndex] = new ArrayList<>();
        }
        if (dataPeriods[currentHeaderIndex] == null) {
            dataPeriods[currentHeaderIndex] = new ArrayList<>();
        }
    }

    public int getTimeSeriesDescriptionsCount() {
        if (currentHeaderIndex < 0 || uniqueIds[currentHeaderIndex] == null) return 0;
        return uniqueIds[currentHeaderIndex].size();
    }

    public void setTimeSeriesDescriptionsIndex(final int descriptionIndex) {
        currentDescriptionIndex = descriptionIndex;
    }

    public boolean isTimeSeriesDescriptionAvailable() {
        // Only setTimeSeriesHeaderIndex sets a non-negative index, and it always creates the
        // lists, so this is false only when no header is selected.
        return !(currentHeaderIndex == -1 || uniqueIds[currentHeaderIndex] == null);
    }

    public String getTimeSeriesUniqueId() throws IllegalStateException {
        if (currentHeaderIndex == -1) throw new IllegalStateException("currentHeaderIndex not set!");
        if (currentDescriptionIndex == -1) throw new IllegalStateException("currentDescriptionIndex not set!");
        // An index at or beyond the list size makes ArrayList.get throw IndexOutOfBoundsException.
        return uniqueIds[currentHeaderIndex].get(currentDescriptionIndex);
    }

    public TimeSeriesHeader getTimeSeriesHeader() {
        if (currentHeaderIndex == -1) throw new IllegalStateException("currentHeaderIndex not set!");
        return requestHeaders[currentHeaderIndex];
    }

    public Period getTimeSeriesDescriptionPeriod() throws IllegalStateException {
        if (currentHeaderIndex == -1) throw new IllegalStateException("currentHeaderIndex not set!");
        if (currentDescriptionIndex == -1) throw new IllegalStateException("currentDescriptionIndex not set!");
        return dataPeriods[currentHeaderIndex].get(currentDescriptionIndex);
    }

    public void setLocationAndParameter(final String locationId, final String parameterId) {
        // The index is cleared first so that, when nothing matches, the pair reads as rejected.
        // The first header matching both ids is selected.
        currentHeaderIndex = -1;
        for (int i = 0, requestHeadersLength = requestHeaders.length; i < requestHeadersLength; i++) {
            final TimeSeriesHeader requestHeader = requestHeaders[i];
            if (requestHeader.getLocationId().equals(locationId) && requestHeader.getParameterId().equals(parameterId)) {
                setTimeSeriesHeaderIndex(i);
                break;
            }
        }
    }

    public void setLocationParameterAndQualifier(final String locationId, final String parameterId, final String qualifierId) {
        // A header is selected only if its location and parameter match and one of its qualifiers
        // equals qualifierId. A header that matches the pair but lacks the qualifier is logged,
        // and the search goes on to later headers.
        currentHeaderIndex = -1;
        for (int i = 0, requestHeadersLength = requestHeaders.length; i < requestHeadersLength; i++) {
            final TimeSeriesHeader requestHeader = requestHeaders[i];
            if (requestHeader.getLocationId().equals(locationId) && requestHeader.getParameterId().equals(parameterId)) {
                final int qualifierCount = requestHeader.getQualifierCount();
                for (int j = 0; j < qualifierCount; j++) {
                    if (requestHeader.getQualifierId(j).equals(qualifierId)) {
                        setTimeSeriesHeaderIndex(i);
                        return;
                    }
                }
                log.debug("No match for qualifier: " + qualifierId +
                        " found while match for location: " + locationId + " and parameter: " + parameterId + " is found");
            }
        }
    }

    public boolean isCurrentParameterLocationRejected() {
        return currentHeaderIndex == -1;
    }

    public void setTimeSeriesUniqueId(final String currentDataSetId) {
        this.currentDataSetId = currentDataSetId;
    }

    public void setTimeSeriesPeriod(final Period currentPeriod) {
        this.currentPeriod = currentPeriod;
    }

    public void applyCurrentFields() throws IllegalStateException {
        if (currentHeaderIndex == -1)
            throw new IllegalStateException("First call setLocationAndParameter(...)");
        if (currentDataSetId == null)
            throw new IllegalStateException("First call setDataSetId(...)");
        if (currentPeriod == null)
            throw new IllegalStateException("First call setDataSetPeriod(...");

        // The stored period is the overlap with the request period, not the description's own
        // period. Period.NEVER, compared by identity, means there is no overlap, so the
        // description is dropped.
        final Period common = requestPeriod.getCommon(currentPeriod);
        if (common == Period.NEVER) {
            currentHeaderIndex = -1;
            currentPeriod = null;
            currentDataSetId = null;
            return;
        }

        // ignore duplicate time series unique id
        if (uniqueIds[currentHeaderIndex].contains(currentDataSetId)) {
            currentHeaderIndex = -1;
            currentPeriod = null;
            currentDataSetId = null;
            return;
        }

        // The period is added before the id at the same position, which keeps both lists aligned
        // for getTimeSeriesDescriptionPeriod.
        dataPeriods[currentHeaderIndex].add(common);
        uniqueIds[currentHeaderIndex].add(currentDataSetId);
        // Every outcome, kept or dropped, clears all three fields, so each description needs a
        // fresh header selection, id and period before the next apply.
        currentHeaderIndex = -1;
        currentPeriod = null;
        currentDataSetId = null;
    }
}
