package nl.ixvodex.util;

/**
 * Implemented by objects (e.g. server parsers) that accept the period to read.
 */
public interface PeriodConsumer {
    void setPeriod(Period period);
}
