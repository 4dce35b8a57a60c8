package nl.ixvodex.util.timeseries;

/**
 * Implemented by server parsers that request only the series of the given headers.
 */
public interface TimeSeriesHeadersConsumer {
    void setTimeSeriesHeaders(TimeSeriesHeader[] timeSeriesHeaders);
}
