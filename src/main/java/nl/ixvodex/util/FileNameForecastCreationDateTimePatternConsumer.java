/*
 * Setter-style callback that receives a FastDateFormat instance from its caller.
 */
package nl.ixvodex.util;

public interface FileNameForecastCreationDateTimePatternConsumer {
    void setFileNameForecastCreationDateTimePattern(final FastDateFormat fileNameForecastCreationDateTimePattern);
}
