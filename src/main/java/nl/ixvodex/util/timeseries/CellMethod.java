/*
 * Lists cell methods, each with a lower-case id derived from its name, a units string and a
 * description, and finds a constant by id through a set keyed on the id's hash.
 */
package nl.ixvodex.util.timeseries;

import java.util.Locale;

import javax.annotation.Nullable;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.UnmodifiableSet;

public enum CellMethod {

    NONE("", "none"),

    POINT("u", "The data values are representative of points in space or time (instantaneous). This is the default method for a quantity that is intensive with respect to the specified dimension."),

    SUM("u", "The data values are representative of a sum or accumulation over the cell. This is the default method for a quantity that is extensive with respect to the specified dimension."),

    MAXIMUM("u", "Maximum"),

    MEDIAN("u", "Median"),

    MID_RANGE("u", "Average of maximum and minimum"),

    MINIMUM("u", "Minimum"),

    MEAN("u", "Mean (average value)"),

    MODE("u", "Mode (most common value)"),

    STANDARD_DEVIATION("u", "Standard deviation"),

    VARIANCE("u2", "Variance");

    /**
     * Indexed by id.hashCode(); get must hash the same way, so changing the key function here
     * requires changing get too.
     */
    private static final UnmodifiableSet<CellMethod> SET = new UnmodifiableSet<>(values(), method -> method.id.hashCode());

    /**
     * Derived from the constant name, e.g. MID_RANGE gives mid_range; Locale.ROOT keeps the
     * lower-casing independent of the default locale.
     */
    private final String id = name().toLowerCase(Locale.ROOT);
    private final String units;
    private final String description;

    @Nullable
    public static CellMethod get(String id) {
        Arguments.require.notNull(id);
        return SET.get(id.hashCode(), id, CellMethod::idEquals);
    }

    private boolean idEquals(@Nullable String id) {
        return TextUtils.equals(this.id, id);
    }

    CellMethod(String units, String description) {
        this.units = units;
        this.description = description;
    }

    /**
     * NONE answers null here, though its id and toString are none.
     */
    public String getId() {
        return this == NONE ? null : id;
    }

    public String getUnits() {
        return units;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return id;
    }

}
