/*
 * Formats a time as its offset from a reference time t0: "T0", "T0 - span" or "T0 + span", with
 * the span from TimeSpan.formatTimeSpan. t0 starts at zero unless given, setT0 changes it, and
 * duplicate copies t0, time zone and locale.
 */
package nl.ixvodex.util;

import java.util.Locale;
import java.util.TimeZone;

public final class RelativeT0DateFormat extends FastDateFormat {

    private long t0 = 0;

    public RelativeT0DateFormat() {
        super("D", TimeZoneUtils.GMT, Locale.US);
    }

    public RelativeT0DateFormat(long t0, TimeZone timeZone, Locale locale) {
        super("D", timeZone, locale);
        this.t0 = t0;
    }

    @Override
    public String format(long t) {
        return t == t0 ? "T0" : (t - t0 < 0 ? "T0 - " + TimeSpan.formatTimeSpan(Math.abs(t - t0)) : "T0 + " + TimeSpan.formatTimeSpan(t - t0));
    }

    @Override
    public RelativeT0DateFormat duplicate() {
        return new RelativeT0DateFormat(t0, getTimeZone(), getLocale());
    }

    public void setT0(long t0) {
        this.t0 = t0;
    }
}
