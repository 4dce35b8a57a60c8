/*
 * Lets a caller pass an implementer a date-time pattern string through one setter.
 */
package nl.ixvodex.util;

public interface DateTimePatternConsumer {

    void setDateTimePattern(String datetimePattern);
}
