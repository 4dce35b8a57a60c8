package nl.ixvodex.util.timeseries;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import nl.ixvodex.util.FastGregorianCalendar;

/**
 * One calendar per thread for each time zone, so time steps can use a calendar without
 * allocating one per call and without sharing one between threads. Callers set the calendar's
 * time before they read it.
 */
final class TimeStepCalendarThreadLocalCache {
    private static final ConcurrentHashMap<TimeZone, TimeStepCalendarThreadLocalCache> INSTANCES = new ConcurrentHashMap<>();

    private final ThreadLocal<FastGregorianCalendar> calendars;

    private TimeStepCalendarThreadLocalCache(TimeZone timeZone) {
        calendars = ThreadLocal.withInitial(() -> FastGregorianCalendar.getInstance(timeZone, Locale.US, null));
    }

    static TimeStepCalendarThreadLocalCache getInstance(TimeZone timeZone) {
        return INSTANCES.computeIfAbsent(timeZone, TimeStepCalendarThreadLocalCache::new);
    }

    FastGregorianCalendar get() {
        return calendars.get();
    }
}
