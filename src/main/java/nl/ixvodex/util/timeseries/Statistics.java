/*
 * Exposes optional summary figures for a time series: first and last value times, extremes, value
 * count and top warning level name, each paired with a presence check.
 */
package nl.ixvodex.util.timeseries;

/**
 * Defines the interface for statistics.
 */
public interface Statistics {

    boolean hasFirstValueTime();

    long getFirstValueTime();

    boolean hasLastValueTime();

    long getLastValueTime();

    boolean hasMaxValue();

    float getMaxValue();

    boolean hasMinValue();

    float getMinValue();

    String getMaxValue(char decimalSeparator);

    String getMinValue(char decimalSeparator);

    boolean hasValueCount();

    long getValueCount();

    boolean hasMaxWarningLevelName();

    String getMaxWarningLevelName();
}
