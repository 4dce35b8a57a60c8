/*
 * Holds a time length as a multiplier and divider of a TimeUnit, with the length in milliseconds
 * worked out once at construction. Both constructors fill all four final fields. Equality and
 * hashing compare unit, multiplier, divider and millis together, and getId gives a short text form
 * that is built on first use and then cached.
 */
package nl.ixvodex.util;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

@Immutable
public final class RelativeTime implements FastEquals<RelativeTime> {

    public static final Clasz<RelativeTime> clasz = Clasz.get(RelativeTime.class);

    private final TimeUnit timeUnit;
    private final int multiplier;
    private final int divider;
    private final long millis;

    private String cachedId = null;

    public RelativeTime(TimeUnit timeUnit, int multiplier, int divider) {
        if (timeUnit == null) {
            throw new IllegalArgumentException("TimeUnit cannot be null.");
        }
        this.timeUnit = timeUnit;
        this.multiplier = multiplier;
        this.divider = divider;
        if (this.timeUnit.getMillis() == Long.MIN_VALUE) {
            this.millis = Long.MIN_VALUE;
        } else {
            // multiplier * getMillis() is a long product taken before dividing, so fractions of a
            // unit survive: multiplier 3, divider 2 and a unit of m millis give 3m/2. The division
            // truncates, and divider 0 throws ArithmeticException.
            this.millis = multiplier * (this.timeUnit.getMillis()) / divider;
        }
    }

    public RelativeTime(long millis) {
        this.millis = millis;
        if (millis == 0) {
            this.timeUnit = TimeUnit.SECOND;
            this.multiplier = 0;
            this.divider = 1;
        } else {
            this.timeUnit = TimeUnit.getLargestUnit(millis, TimeUnit.HOUR);
            // multiplier is millis divided by the chosen unit's millis, truncated and cast to int.
            // Any remainder is dropped from the unit form, while millis keeps the exact value.
            this.multiplier = (int) (millis / timeUnit.getMillis());
            this.divider = 1;
        }
    }

    public long getMillis() {
        return millis;
    }

    @Override
    public String toString() {
        return timeUnit + "\n" + multiplier + "\n" + divider;
    }

    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

    public int getMultiplier() {
        return multiplier;
    }

    public int getDivider() {
        return divider;
    }

    /**
     * Not synchronized, so concurrent first calls may each run generateId. They get equal strings,
     * since it reads only final fields.
     */
    public String getId() {
        if (cachedId == null) {
            cachedId = generateId();
        }
        return cachedId;
    }

    /**
     * Multiplier 0 gives "0", 1 over 1 gives the unit's char id alone, 5 over 1 gives "5" plus the
     * char id, and 3 over 2 gives "3/2" plus the char id.
     */
    public String generateId() {
        if (multiplier == 0) {
            return "0";
        } else if (multiplier == 1 && divider == 1) {
            return Character.toString(timeUnit.getCharId());
        } else if (divider == 1) {
            return Integer.toString(multiplier) + Character.toString(timeUnit.getCharId());
        } else {
            return Integer.toString(multiplier) + '/' + Integer.toString(divider) + timeUnit.getCharId();
        }
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        return obj instanceof RelativeTime && fastEquals((RelativeTime) obj);
    }

    @Override
    public boolean fastEquals(@Nullable RelativeTime rv) {
        if (this == rv) {
            return true;
        }
        if (rv == null) {
            return false;
        }
        if (multiplier != rv.multiplier) {
            return false;
        }
        if (divider != rv.divider) {
            return false;
        }
        if (millis != rv.millis) {
            return false;
        }
        return timeUnit == rv.timeUnit;
    }

    @Override
    public int hashCode() {
        int result = timeUnit.hashCode();
        result = 31 * result + multiplier;
        result = 31 * result + divider;
        result = 31 * result + (int) (millis ^ (millis >>> 32));
        return result;
    }
}
