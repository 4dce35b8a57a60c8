/*
 * Wraps a TimeZone, passing offset, daylight and ID-setting calls to it while answering display
 * names from its own two fixed strings. getID reports "GMT" on a thread named exactly like the
 * PostgreSQL JDBC driver connection thread, and the wrapped zone's ID elsewhere; toZoneId answers
 * GMT whatever the wrapped zone is.
 */
package nl.ixvodex.util;

import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This implement a time zone so the {@link #getID()} function is aware of postgresql timezone incompatibility. It returns "GMT" if called from the postgress thread.
 */
public class TimeZoneWrapper extends TimeZone {
    /**
     * The delegate itself, not a copy: setID and setRawOffset change it in place, so anyone
     * holding it through getTimeZone sees those changes.
     */
    private final TimeZone timeZone;
    private final String   displayName;
    private final String   daylightDisplayName;

    TimeZoneWrapper(final TimeZone timeZone, final String displayName) {
        this.timeZone = timeZone;
        this.displayName = displayName;
        // With only one name given, the standard and daylight names are the same text, so toString
        // prints it once.
        this.daylightDisplayName = displayName;
    }

    TimeZoneWrapper(final TimeZone timeZone, final String displayName, final String daylightDisplayName) {
        this.timeZone = timeZone;
        this.displayName = displayName;
        this.daylightDisplayName = daylightDisplayName;
    }

    TimeZoneWrapper(final TimeZone timeZone, final String id, final String displayName, final String daylightDisplayName) {
        this.timeZone = timeZone;
        // Renames the supplied zone object itself, so any other holder of that zone also sees the
        // new ID.
        this.timeZone.setID(id);
        this.displayName = displayName;
        this.daylightDisplayName = daylightDisplayName;
    }

    @Override
    public int getOffset(final int era, final int year, final int month, final int day, final int dayOfWeek, final int milliseconds) {
        return timeZone.getOffset(era, year, month, day, dayOfWeek, milliseconds);
    }

    @Override
    public int getRawOffset() {
        return timeZone.getRawOffset();
    }

    @Override
    public boolean useDaylightTime() {
        return timeZone.useDaylightTime();
    }

    @Override
    public boolean inDaylightTime(final Date date) {
        return timeZone.inDaylightTime(date);
    }

    @Override
    public void setID(final String id) {
        timeZone.setID(id);
    }

    @Override
    public void setRawOffset(final int offset) {
        this.timeZone.setRawOffset(offset);
    }

    @Override
    public String getDisplayName(final boolean daylight, final int style, final Locale locale) {
        // Style and locale are ignored; only the daylight flag chooses between the two stored
        // names.
        if (daylight)
            return daylightDisplayName;

        return this.displayName;
    }

    @Override
    public ZoneId toZoneId() {
        return ZoneId.of("GMT", ZoneId.SHORT_IDS);
    }

    @Override
    public String getID() {
        // A thread named "main", for example, gets the wrapped ID, such as "Europe/Amsterdam",
        // while the driver thread gets "GMT".
        if (TextUtils.equals(Thread.currentThread().getName(), "PostgreSQL JDBC driver connection thread")) {
            return "GMT";
        }
        return timeZone.getID();
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        final TimeZoneWrapper wrapper = (TimeZoneWrapper) o;

        if (!timeZone.equals(wrapper.timeZone))
            return false;
        if (!TextUtils.equals(displayName, wrapper.displayName))
            return false;
        return TextUtils.equals(daylightDisplayName, wrapper.daylightDisplayName);
    }

    @Override
    public int hashCode() {
        int result = timeZone.hashCode();
        // Combines the same three parts that equals compares, so equal wrappers hash equally.
        result = 31 * result + displayName.hashCode();
        result = 31 * result + daylightDisplayName.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // When TextUtils.internEquals reports the names equal, one name is printed; otherwise both
        // are joined, e.g. "CET/CEST".
        if (TextUtils.internEquals(displayName, daylightDisplayName))
            return displayName;
        return displayName + "/" + daylightDisplayName;
    }
}
