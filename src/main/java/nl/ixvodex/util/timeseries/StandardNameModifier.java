/*
 * Defines the standard-name modifiers a variable can carry, each with an id, units and a
 * description text, and looks them up by id. NONE has a null id and prints as "none". Lookup
 * hashes the id and then compares ids with TextUtils.equals.
 */
package nl.ixvodex.util.timeseries;

import javax.annotation.Nullable;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.NullForNone;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.UnmodifiableSet;

/**
 * Standard name modifiers that can be associated with a variable.
 */
public enum StandardNameModifier {
    NONE(null, "", "none"),

    DETECTION_MINIMUM("detection_minimum",
        "u",
        "The smallest data value which is regarded as a detectable signal"),

    NUMBER_OF_OBSERVATIONS("number_of_observations",
        "1",
        "The number of discrete observations or measurements from which a data value has been derived"),

    STANDARD_ERROR ("standard_error",
        "u",
        "The uncertainty of " +
            "the data value. The standard error includes both systematic and statistical " +
            "uncertainty. By default it is assumed that the values supplied are for one " +
            "standard error. If the values supplied are for some multiple of the standard " +
            "error, the standard_error ancillary variable" + " should have an " +
            "attribute standard_error_multiplier stating the multiplication factor"),

    STATUS_FLAG ("status_flag",
        "",
        "Flag values indicating the quality or other " +
            "status of the data values. The variable should have flag_values or flag_masks " +
            "(or both) and flag_meanings attributes to show how it should be interpreted");

    public static final Clasz<StandardNameModifier> clasz = Clasz.get(StandardNameModifier.class);
    private static final UnmodifiableSet<StandardNameModifier> SET = new UnmodifiableSet<>(
        values(), typeModifier -> typeModifier.id == null ? 0 : typeModifier.id.hashCode());
    /**
     * The identifier of the modifier, otherwise null for {@link #NONE}.
     */
    @NullForNone
    private final String id;
    /**
     * The units of the modifier.
     */
    private final String units;
    /**
     * Human-readable explanation of the modifier, returned unchanged by getDescription.
     */
    private final String description;

    /**
     * Gets the type modifier instance with the specified identifier;
     * or null if no type modifier with the specified identifier exists.
     */
    @Nullable
    public static StandardNameModifier get(String id) {
        // A null id is rejected here rather than failing in hashCode below.
        Arguments.require.notNull(id);
        // Narrows by the id's hash, then confirms each candidate with idEquals, so a hash
        // collision alone never yields a match.
        return SET.get(id.hashCode(), id, StandardNameModifier::idEquals);
    }

    private boolean idEquals(String id) {
        return TextUtils.equals(this.id, id);
    }

    StandardNameModifier(@Nullable String id, String units, String description) {
        this.id = id;
        this.units = units;
        this.description = description;
    }

    @NullForNone
    public String getId() {
        return id;
    }

    public String getUnits() {
        return units;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // NONE prints "none" because its id is null; every other constant prints its id.
        return this == NONE ? "none" : id;
    }
}
