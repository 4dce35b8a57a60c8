package nl.ixvodex.fews.pi.modifiers;

import nl.ixvodex.util.Period;

public class PiModifier {

    private String name;
    private String description;
    private String modType;
    private String userId;
    private long creationTime;
    private Period period;

    private PiLocationAttributeModifier[] piLocationAttributeModifiers;
    private PiTableRatingCurveModifier piTableRatingCurveModifier;
    private PiTimeValueTimeSeriesModifier[] piTimeValueTimeSeriesModifiers;
    private PiConstantValueTimeSeriesModifier[] piConstantValueTimeSeriesModifiers;

    /**
     * Name, description, type, user and creation time are fixed when the builder is made; the
     * other parts are optional, may be set in any order, and a later call replaces an earlier one.
     */
    public static class Builder {

        private final String name;
        private final String description;
        private final String modType;
        private final String userId;
        private final long creationTime;

        /**
         * Parts that are never set stay null in the built modifier; the count getters report a
         * null array as 0.
         */
        private PiTableRatingCurveModifier tableRatingCurveModifier = null;
        private PiLocationAttributeModifier[] piLocationAttributeModifiers = null;
        private PiTimeValueTimeSeriesModifier[] piTimeValueTimeSeriesModifiers = null;
        private PiConstantValueTimeSeriesModifier[] piConstantValueTimeSeriesModifiers = null;
        /**
         * Unless period() is called, the modifier covers ANY_TIME rather than holding a null
         * period.
         */
        private Period period = Period.ANY_TIME;

        public Builder(String name, String description, String modType, String userId, long creationTime) {
            this.name = name;
            this.description = description;
            this.modType = modType;
            this.userId = userId;
            this.creationTime = creationTime;
        }

        public Builder period(Period period) {
            this.period = period;
            return this;
        }

        public Builder piTableRatingCurveModifier(PiTableRatingCurveModifier piTableRatingCurveModifier) {
            this.tableRatingCurveModifier = piTableRatingCurveModifier;
            return this;
        }

        public Builder timeValueTimeSeriesModifier(PiTimeValueTimeSeriesModifier[] piTimeValueTimeSeriesModifiers) {
            this.piTimeValueTimeSeriesModifiers = piTimeValueTimeSeriesModifiers;
            return this;
        }

        public Builder constantValueTimeSeriesModifier(PiConstantValueTimeSeriesModifier[] piConstantValueTimeSeriesModifiers){
            this.piConstantValueTimeSeriesModifiers = piConstantValueTimeSeriesModifiers;
            return this;
        }

        public Builder locationAttributeModifiers(PiLocationAttributeModifier[] piLocationAttributeModifiers) {
            this.piLocationAttributeModifiers = piLocationAttributeModifiers;
            return this;
        }

        public PiModifier build() {
            return new PiModifier(this);
        }
    }

    /**
     * The arrays are kept by reference, not copied, so later changes to the caller's arrays show
     * through this modifier.
     */
    private PiModifier(Builder builder){
        this.name = builder.name;
        this.period = builder.period;
        this.description = builder.description;
        this.modType = builder.modType;
        this.userId = builder.userId;
        this.creationTime = builder.creationTime;
        this.piTableRatingCurveModifier = builder.tableRatingCurveModifier;
        this.piLocationAttributeModifiers = builder.piLocationAttributeModifiers;
        this.piTimeValueTimeSeriesModifiers = builder.piTimeValueTimeSeriesModifiers;
        this.piConstantValueTimeSeriesModifiers = builder.piConstantValueTimeSeriesModifiers;
    }

    public int getLocationAttributeModifiersCount() {
        if (piLocationAttributeModifiers == null) return 0;
        return piLocationAttributeModifiers.length;
    }

    /**
     * The index must be from 0 to getLocationAttributeModifiersCount() minus 1; when the count is
     * 0, every call throws.
     */
    public PiLocationAttributeModifier getPiLocationAttributeModifier(int i) {
        return piLocationAttributeModifiers[i];
    }

    /**
     * Null when the builder was given no rating curve modifier.
     */
    public PiTableRatingCurveModifier getPiTableRatingCurveModifier() {
        return piTableRatingCurveModifier;
    }

    public int getPiTimeValueModifiersCount() {
        if (piTimeValueTimeSeriesModifiers == null) return 0;
        return piTimeValueTimeSeriesModifiers.length;
    }

    public PiTimeValueTimeSeriesModifier getPiTimeValueTimeSeriesModifier(int i) {
        return piTimeValueTimeSeriesModifiers[i];
    }

    public int getPiConstantValueModifiersCount() {
        if (piConstantValueTimeSeriesModifiers == null) return 0;
        return piConstantValueTimeSeriesModifiers.length;
    }

    public PiConstantValueTimeSeriesModifier getPiConstantValueTimeSeriesModifier(int i) {
        return piConstantValueTimeSeriesModifiers[i];
    }

    public Period getPeriod() {
        return period;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getModType() {
        return modType;
    }

    public String getUserId() {
        return userId;
    }

    public long getCreationTime() {
        return creationTime;
    }
}
