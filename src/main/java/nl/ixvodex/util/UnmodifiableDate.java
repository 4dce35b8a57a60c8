/*
 * Fixes a Date at the millisecond value given to its constructor. Each inherited way of changing
 * the value, whether by epoch millis or by a single calendar field, is overridden to throw, so any
 * code holding the object sees the same instant.
 */
package nl.ixvodex.util;

import java.util.Date;

/**
 * Date that can not be changed after construction; every setter throws
 * UnsupportedOperationException.
 */
public final class UnmodifiableDate extends Date {
    /**
     * A fixed version id keeps serialized instances readable by this class.
     */
    private static final long serialVersionUID = 1L;

    public UnmodifiableDate(long time) {
        super(time);
    }

    @Override
    public void setTime(long time) {
        throw new UnsupportedOperationException("UnmodifiableDate");
    }

    /**
     * The deprecated field setters are overridden as well, since each of them would otherwise
     * change the inherited value.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setYear(int year) {
        throw new UnsupportedOperationException("UnmodifiableDate");
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setMonth(int month) {
        throw new UnsupportedOperationException("UnmodifiableDate");
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setDate(int date) {
        throw new UnsupportedOperationException("UnmodifiableDate");
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setHours(int hours) {
        throw new UnsupportedOperationException("UnmodifiableDate");
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setMinutes(int minutes) {
        throw new UnsupportedOperationException("UnmodifiableDate");
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setSeconds(int seconds) {
        throw new UnsupportedOperationException("UnmodifiableDate");
    }
}
