/*
 * Callback interface through which a caller hands over an external forecast time as a long.
 */
package nl.ixvodex.util;

public interface ExternalForecastTimeConsumer {
    void setExternalForecastTime(long externalForecastTime);
}
