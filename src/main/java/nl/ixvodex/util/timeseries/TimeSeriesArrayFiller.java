package nl.ixvodex.util.timeseries;

/**
 * Fills a range of a time series array.
 */
public interface TimeSeriesArrayFiller {

    /**
     * Implementations fill elements offset to offset + length - 1 of the array.
     */
    public boolean fill(TimeSeriesArray<?> array, int offset, int length);
}
