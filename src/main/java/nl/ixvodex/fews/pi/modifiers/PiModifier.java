/*
 * Holds one modifier: its fixed identity fields, an optional valid time, primary keys and period,
 * and any mix of the part modifiers. The constructor is private, so instances come only from the
 * nested Builder. Its build() copies every builder field into a new modifier, which has no
 * setters, so the fields do not change after construction. Array parts are read through a count
 * getter plus an indexed getter, and single parts through a plain getter that can return null.
 */
package nl.ixvodex.fews.pi.modifiers;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;

public class PiModifier {
    public static final Clasz<PiModifier> clasz = Clasz.get(PiModifier.class);

    private String name;
    private Properties descriptions;
    private String modType;
    private String userId;
    private long creationTime;
    private boolean enabled;
    private long validTime;
    private int modifierId;
    private String systemActivityDescriptorId;
    private Period period;

    /**
     * Array parts may be null: the count getters turn that into 0, while the indexed getters then
     * throw NullPointerException.
     */
    private PiLocationAttributeModifier[] piLocationAttributeModifiers;
    private PiTableRatingCurveModifier piTableRatingCurveModifier;
    private PiTimeValueTimeSeriesModifier[] piTimeValueTimeSeriesModifiers;
    private PiConstantValueTimeSeriesModifier[] piConstantValueTimeSeriesModifiers;
    private PiTransformationRatingCurveModifier piTransformationRatingCurveModifier;
    private PiMultipleModelParameterModifier piMultipleModelParameterModifier;
    private PiModuleParameterModifiers piModuleParameterModifiers;
    private PiTransformationTimeSeriesModifier[] piTransformationTimeSeriesModifiers;
    private PiTypicalProfileTimeSeriesModifier[] piTypicalProfileTimeSeriesModifiers;
    private PiQualityTimeSeriesModifier piQualityTimeSeriesModifier;

    /**
     * Name, descriptions, type, user, creation time and enabled are fixed when the builder is made; the
     * other parts are optional, may be set in any order, and a later call replaces an earlier one.
     */
    public static class Builder {

        /**
         * Set once in the Builder constructor and copied unchanged by build().
         */
        private final String name;
        private final Properties descriptions;
        private final String modType;
        private final String userId;
        private final long creationTime;
        private final boolean enabled;
        /**
         * Long.MIN_VALUE while validTime() is not called.
         */
        private long validTime = Long.MIN_VALUE;
        /**
         * -1 and null while primaryKeys() is not called.
         */
        private int modifierId = -1;
        private String systemActivityDescriptorId = null;

        /**
         * Parts that are never set stay null in the built modifier; the count getters report a
         * null array as 0.
         */
        private PiTableRatingCurveModifier tableRatingCurveModifier = null;
        private PiLocationAttributeModifier[] piLocationAttributeModifiers = null;
        private PiTimeValueTimeSeriesModifier[] piTimeValueTimeSeriesModifiers = null;
        private PiConstantValueTimeSeriesModifier[] piConstantValueTimeSeriesModifiers = null;
        private PiTransformationRatingCurveModifier piTransformationRatingCurveModifier = null;
        private PiMultipleModelParameterModifier piMultipleModelParameterModifier = null;
        private PiModuleParameterModifiers piModuleParameterModifiers = null;
        private PiTransformationTimeSeriesModifier[] piTransformationTimeSeriesModifiers = null;
        private PiTypicalProfileTimeSeriesModifier[] piTypicalProfileTimeSeriesModifiers = null;
        private PiQualityTimeSeriesModifier piQualityTimeSeriesModifier = null;
        /**
         * Unless period() is called, the modifier covers ANY_TIME rather than holding a null
         * period.
         */
        private Period period = Period.ANY_TIME;

        /**
         * No argument is checked, so a null name, descriptions, type or user reaches the built
         * modifier as it is.
         */
        public Builder(String name, Properties descriptions, String modType, String userId, long creationTime, boolean enabled) {
            this.name = name;
            this.descriptions = descriptions;
            this.modType = modType;
            this.userId = userId;
            this.creationTime = creationTime;
            this.enabled = enabled;
        }

        /**
         * Passing Long.MIN_VALUE cannot be told apart from never calling this, because that value
         * is the no-valid-time mark that getValidTime() reports.
         */
        public Builder validTime(long validTime) {
            this.validTime = validTime;
            return this;
        }

        /**
         * Sets both keys together; passing -1 as the id leaves the modifier looking as if it had
         * no primary keys.
         */
        public Builder primaryKeys(int modifierId, String systemActivityDescriptorId) {
            this.modifierId = modifierId;
            this.systemActivityDescriptorId = systemActivityDescriptorId;
            return this;
        }

        /**
         * Passing null replaces the ANY_TIME default, so getPeriod() returns null only after an
         * explicit period(null).
         */
        public Builder period(Period period) {
            this.period = period;
            return this;
        }

        /**
         * The builder field lacks the pi prefix; the constructor copies it into
         * piTableRatingCurveModifier.
         */
        public Builder piTableRatingCurveModifier(PiTableRatingCurveModifier piTableRatingCurveModifier) {
            this.tableRatingCurveModifier = piTableRatingCurveModifier;
            return this;
        }

        /**
         * The array is kept as given, so one of 3 elements gives a count of 3 and valid indices 0
         * to 2.
         */
        public Builder timeValueTimeSeriesModifier(PiTimeValueTimeSeriesModifier[] piTimeValueTimeSeriesModifiers) {
            this.piTimeValueTimeSeriesModifiers = piTimeValueTimeSeriesModifiers;
            return this;
        }

        public Builder constantValueTimeSeriesModifier(PiConstantValueTimeSeriesModifier[] piConstantValueTimeSeriesModifiers){
            this.piConstantValueTimeSeriesModifiers = piConstantValueTimeSeriesModifiers;
            return this;
        }

        /**
         * Null and an empty array both give a count of 0, but an indexed call on an empty array
         * throws ArrayIndexOutOfBoundsException rather than NullPointerException.
         */
        public Builder locationAttributeModifiers(PiLocationAttributeModifier[] piLocationAttributeModifiers) {
            this.piLocationAttributeModifiers = piLocationAttributeModifiers;
            return this;
        }

        public Builder piTransformationRatingCurveModifier(PiTransformationRatingCurveModifier piTransformationRatingCurveModifier) {
            this.piTransformationRatingCurveModifier = piTransformationRatingCurveModifier;
            return this;
        }

        public Builder piMultipleModelParametersModifier(PiMultipleModelParameterModifier piMultipleModelParameterModifier) {
            this.piMultipleModelParameterModifier = piMultipleModelParameterModifier;
            return this;
        }

        /**
         * Takes a single object rather than an array, so this part has no count getter.
         */
        public Builder piModuleParameterModifier(PiModuleParameterModifiers piModuleParameterModifiers) {
            this.piModuleParameterModifiers = piModuleParameterModifiers;
            return this;
        }

        public Builder piTransformationTimeSeriesModifier(PiTransformationTimeSeriesModifier[] piTransformationTimeSeriesModifiers) {
            this.piTransformationTimeSeriesModifiers = piTransformationTimeSeriesModifiers;
            return this;
        }

        public Builder typicalProfileTimeSeriesModifier(PiTypicalProfileTimeSeriesModifier[] piTypicalProfileTimeSeriesModifiers) {
            this.piTypicalProfileTimeSeriesModifiers = piTypicalProfileTimeSeriesModifiers;
            return this;
        }

        public Builder piQualityTimeSeriesModifier(PiQualityTimeSeriesModifier piQualityTimeSeriesModifier) {
            this.piQualityTimeSeriesModifier = piQualityTimeSeriesModifier;
            return this;
        }

        /**
         * Each call makes a new modifier from the builder's current state, so one builder can
         * build several modifiers, and these share the same array and part references.
         */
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
        this.descriptions = builder.descriptions;
        this.modType = builder.modType;
        this.userId = builder.userId;
        this.creationTime = builder.creationTime;
        this.enabled = builder.enabled;
        this.validTime = builder.validTime;
        this.modifierId = builder.modifierId;
        this.systemActivityDescriptorId = builder.systemActivityDescriptorId;
        this.piTransformationRatingCurveModifier = builder.piTransformationRatingCurveModifier;
        this.piMultipleModelParameterModifier = builder.piMultipleModelParameterModifier;
        this.piModuleParameterModifiers = builder.piModuleParameterModifiers;
        this.piTransformationTimeSeriesModifiers = builder.piTransformationTimeSeriesModifiers;
        this.piTypicalProfileTimeSeriesModifiers = builder.piTypicalProfileTimeSeriesModifiers;
        this.piQualityTimeSeriesModifier = builder.piQualityTimeSeriesModifier;
        this.piTableRatingCurveModifier = builder.tableRatingCurveModifier;
        this.piLocationAttributeModifiers = builder.piLocationAttributeModifiers;
        this.piTimeValueTimeSeriesModifiers = builder.piTimeValueTimeSeriesModifiers;
        this.piConstantValueTimeSeriesModifiers = builder.piConstantValueTimeSeriesModifiers;
    }

    /**
     * Gives the upper bound for the indexed getter: with a 2-element array it returns 2, so
     * indices 0 and 1 are valid.
     */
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

    /**
     * Valid indices run from 0 to getPiTimeValueModifiersCount() minus 1; when no array was set,
     * any index throws NullPointerException.
     */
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

    /**
     * Null when the builder was given none.
     */
    public PiTransformationRatingCurveModifier getPiTransformationRatingCurveModifier() {
        return piTransformationRatingCurveModifier;
    }

    /**
     * Like the other single parts, null when the builder was not given one.
     */
    public PiMultipleModelParameterModifier getPiMultipleModelParameterModifier() {
        return piMultipleModelParameterModifier;
    }

    public PiModuleParameterModifiers getPiModuleParameterModifiers() {
        return piModuleParameterModifiers;
    }

    public PiQualityTimeSeriesModifier getPiQualityTimeSeriesModifier() {
        return piQualityTimeSeriesModifier;
    }

    public int getPiTransformationTimeSeriesModifiersCount() {
        if (piTransformationTimeSeriesModifiers == null) return 0;
        return piTransformationTimeSeriesModifiers.length;
    }

    public PiTransformationTimeSeriesModifier getPiTransformationTimeSeriesModifier(int i) {
        return piTransformationTimeSeriesModifiers[i];
    }

    public int getPiTypicalProfileTimeSeriesModifiersCount() {
        if (piTypicalProfileTimeSeriesModifiers == null) return 0;
        return piTypicalProfileTimeSeriesModifiers.length;
    }

    public PiTypicalProfileTimeSeriesModifier getPiTypicalProfileTimeSeriesModifier(int i) {
        return piTypicalProfileTimeSeriesModifiers[i];
    }

    /**
     * ANY_TIME unless period() was called, and null only if it was given null.
     */
    public Period getPeriod() {
        return period;
    }

    public String getName() {
        return name;
    }

    public Properties getDescriptions() {
        return descriptions;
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

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Long.MIN_VALUE when the modifier has no valid time.
     */
    public long getValidTime() {
        return validTime;
    }

    /**
     * -1 when the modifier has no primary keys.
     */
    public int getModifierId() {
        return modifierId;
    }

    /**
     * Null when primaryKeys() was never called, or when it was called with a null descriptor id.
     */
    public String getSystemActivityDescriptorId() {
        return systemActivityDescriptorId;
    }
}
