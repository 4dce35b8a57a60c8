/*
 * Represents a time condition that is either an absolute Period, possibly open at one end, or a
 * yearly Season, paired with a time zone. createFromCastor picks one of four Castor choices and
 * turns validAfter and validBefore into periods whose open end is Long.MAX_VALUE or
 * Long.MIN_VALUE. getCastorObject reverses that by testing for those values. The season
 * constructor sets only season and the period constructors set only period, and the accessors and
 * checks branch on which one is present.
 */
package nl.ixvodex.fews.pi;

import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

import nl.ixvodex.fews.castor.pi.DateTimeComplexType;
import nl.ixvodex.fews.castor.pi.PeriodConditionComplexType;
import nl.ixvodex.fews.castor.pi.PeriodConditionComplexTypeChoice;
import nl.ixvodex.fews.castor.pi.PeriodConditionComplexTypeChoiceSequence2;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Season;
import nl.ixvodex.util.TimeZoneUtils;

public class PiPeriodCondition {

    /**
     * MONTH_DAY, MONTH and DAY are never assigned by the constructors here; isOverlap returns
     * false for them and getCastorObject rejects them.
     */
    public static enum Type {PERIOD, SEASON, MONTH_DAY, MONTH, DAY}

    /**
     * Shared condition covering Period.ANY_TIME in GMT.
     */
    public static final PiPeriodCondition ANY_PERIOD = new PiPeriodCondition();
    private final TimeZone timeZone;
    private final Type type;
    private final Period period;
    private final Season season;

    public static PiPeriodCondition createFromCastor(PeriodConditionComplexType castor) throws IOException {
        if (castor == null)
            throw new IllegalArgumentException("castor == null");

        TimeZone timeZone;
        // The Castor time zone is a numeric offset; without it the dates are read as GMT.
        if (castor.hasTimeZone())
            timeZone = TimeZoneUtils.createTimeZoneFromDouble(castor.getTimeZone());
        else
            timeZone = TimeZoneUtils.GMT;

        PeriodConditionComplexTypeChoice periodConditionComplexTypeChoice = castor.getPeriodConditionComplexTypeChoice();

        // The choices are tested in this order, and the first one present decides the type.
        if (periodConditionComplexTypeChoice.getPeriodConditionComplexTypeChoiceSequence() != null) {
            DateTimeComplexType startDate = periodConditionComplexTypeChoice.getPeriodConditionComplexTypeChoiceSequence().getStartDate();
            DateTimeComplexType endDate = periodConditionComplexTypeChoice.getPeriodConditionComplexTypeChoiceSequence().getEndDate();

            long startTime = PiCastorUtils.getDateTime(startDate, timeZone);
            long endTime = PiCastorUtils.getDateTime(endDate, timeZone);
            return new PiPeriodCondition(new Period(startTime, endTime), timeZone);
        }
        else if (periodConditionComplexTypeChoice.getValidAfterDate() != null) {
            long validAfterDate = PiCastorUtils.getDateTime(periodConditionComplexTypeChoice.getValidAfterDate(), timeZone);
            // Long.MAX_VALUE marks the open end, which getCastorObject recognizes in order to
            // write a validAfterDate back.
            return new PiPeriodCondition(new Period(validAfterDate, Long.MAX_VALUE), timeZone);
        }
        else if (periodConditionComplexTypeChoice.getValidBeforeDate() != null) {
            long validBeforeDate = PiCastorUtils.getDateTime(periodConditionComplexTypeChoice.getValidBeforeDate(), timeZone);
            // Long.MIN_VALUE marks the open start, which getCastorObject maps back to a
            // validBeforeDate.
            return new PiPeriodCondition(new Period(Long.MIN_VALUE, validBeforeDate), timeZone);
        }

        else if (periodConditionComplexTypeChoice.getPeriodConditionComplexTypeChoiceSequence2() != null) {

            PeriodConditionComplexTypeChoiceSequence2 periodConditionComplexTypeChoiceSequence2 = periodConditionComplexTypeChoice.getPeriodConditionComplexTypeChoiceSequence2();
            short startDayOfMonth = periodConditionComplexTypeChoiceSequence2.getStartMonthDay().getDay();
            short startMonth = periodConditionComplexTypeChoiceSequence2.getStartMonthDay().getMonth();
            short endDayOfMonth = periodConditionComplexTypeChoiceSequence2.getEndMonthDay().getDay();
            short endMonth = periodConditionComplexTypeChoiceSequence2.getEndMonthDay().getMonth();
            // Month and day of both ends form a yearly Season in the condition's zone, with the
            // fixed id "id".
            return new PiPeriodCondition( new Season("id", timeZone,startMonth, startDayOfMonth, endMonth, endDayOfMonth), timeZone);
        }
        else {
            // None of the four choices was present.
            throw new IOException("Cannot create PiPeriodCondition from  PeriodConditionComplexType, period type is unknown !  The supported types are:  startDate-endDate, validBeforeDate, validAfterDate, startMonthDay-endMonthDay");
        }
    }

    public PiPeriodCondition() {
        this.period = Period.ANY_TIME;
        this.season = null;
        this.type = Type.PERIOD;
        this.timeZone = TimeZoneUtils.GMT;
    }

    /**
     * Unlike the two-argument constructors, this one does not reject null and always uses GMT.
     */
    public PiPeriodCondition(Period period) {
        this.period = period;
        this.season = null;
        this.type = Type.PERIOD;
        this.timeZone = TimeZoneUtils.GMT;
    }

    public PiPeriodCondition(Period period, TimeZone timeZone) {
        if (period == null)
            throw new IllegalArgumentException("period == null");
        if (timeZone == null)
            throw new IllegalArgumentException("timeZone == null");

        this.period = period;
        this.season = null;
        this.type = Type.PERIOD;
        this.timeZone = timeZone;
    }

    public PiPeriodCondition(Season season, TimeZone timeZone) {
        if (season == null)
            throw new IllegalArgumentException("season == null");
        if (timeZone == null)
            throw new IllegalArgumentException("timeZone == null");

        this.period = null;
        this.season = season;
        this.type = Type.SEASON;
        this.timeZone = timeZone;
    }

    public Type getType() {
        return this.type;
    }

    /**
     * Throws for a season condition instead of returning null.
     */
    public Period getPeriod() {
        if (this.period == null)
            throw new IllegalStateException("This PiPeriodCondition is not of Type.PERIOD !");
        else
            return this.period;
    }

    public Season getSeason() {
        if (this.season == null)
            throw new IllegalStateException("This PiPeriodCondition is not of Type.SEASON !");
        else
            return this.season;
    }

    /**
     * For a period the argument is ignored; for a season, the year that Season.getYear derives
     * from unixtime selects which yearly end time is returned.
     */
    public long getEndTimePeriod(long unixtime) {
        if (this.period != null) {
            return this.period.getEndTime();
        }
        else {
            int year = this.season.getYear(unixtime);
            return this.season.getEndTime(year);
        }
    }

    public boolean isPeriod() {
        return this.type == Type.PERIOD;
    }

    public boolean isSeason() {
        return this.type == Type.SEASON;
    }

    /**
     * Period conditions test the absolute interval and season conditions the yearly window.
     */
    public boolean contains(long unixTime) {
        if (this.period != null) {
            return this.period.contains(unixTime);
        }
        else {
            return this.season.contains(unixTime);
        }
    }

    public final boolean isOverlap(PiPeriodCondition periodCondition) {
        if (periodCondition == null)
            throw new IllegalArgumentException("periodCondition == null");

        if (this.type == Type.PERIOD && periodCondition.type == Type.PERIOD) {
            return this.getPeriod().isOverlap(periodCondition.getPeriod());
        }

        else if (this.type == Type.SEASON && periodCondition.type == Type.SEASON) {
            // Both seasons are laid out in the single year 2007 and compared as plain periods.
            Date startDate = this.season.getStartDate(2007);
            Date endDate = this.season.getEndDate(2007);
            Date startDate2 = periodCondition.getSeason().getStartDate(2007);
            Date endDate2 = periodCondition.getSeason().getEndDate(2007);
            Period period1 = new Period(startDate, endDate);
            Period period2 = new Period(startDate2, endDate2);
            return period1.isOverlap(period2);

        }
        else if (this.type == Type.SEASON && periodCondition.type == Type.PERIOD) {
            // Mixed cases ask the season for the periods that cross the absolute period.
            return hasOverlap(this.season, periodCondition.getPeriod());
        }
        else if (this.type == Type.PERIOD && periodCondition.type == Type.SEASON) {
            return hasOverlap(periodCondition.getSeason(), this.period);
        }
        else {
            // Type.MONTH_DAY || Type.MONTH || Type.DAY
            return false;
        }
    }

    public PeriodConditionComplexType getCastorObject() {
        PeriodConditionComplexType periodCondition;

        if (this.type == PiPeriodCondition.Type.PERIOD) {
            // The start is tested first, so a period open at both ends is written as valid-before
            // with end Long.MAX_VALUE.
            if (this.period.getStartTime() == Long.MIN_VALUE) { // VALID BEFORE
                periodCondition = PiCastorUtils.createValidBeforePeriodConditionComplexType(this.period.getEndTime(), this.timeZone);
            }
            else if (this.period.getEndTime() == Long.MAX_VALUE) { // VALID AFTER
                periodCondition = PiCastorUtils.createValidAfterPeriodConditionComplexType(this.period.getStartTime(), this.timeZone);
            }
            else { // START DATE - END DATE
                periodCondition = PiCastorUtils.createPeriodConditionComplexType(this.period.getStartTime(), this.period.getEndTime(), this.timeZone);
            }
        }
        else if (this.type == PiPeriodCondition.Type.SEASON) { // SEASONAL
            periodCondition = PiCastorUtils.createSeasonalPeriodConditionComplexType(
                    this.timeZone,
                    this.season.getStartMonth(),
                    this.season.getStartDayOfMonth(),
                    this.season.getEndMonth(),
                    this.season.getEndDayOfMonth());
        }
        else {
            // Reached only for the types that no constructor assigns.
            throw new UnsupportedOperationException("Period type " + this.type + " not supported yet !");
        }
        return periodCondition;
    }

    // STATIC HELPER METHODS
    private static boolean hasOverlap(Season season, Period period) {
        // Overlap means at least one crossing period, and a null result counts as none.
        return season.getCrossingPeriods(period) != null && season.getCrossingPeriods(period).length > 0;
    }

}
