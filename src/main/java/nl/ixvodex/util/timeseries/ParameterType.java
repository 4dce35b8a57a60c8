/*
 * Lists how a parameter's values relate to time, each with a display name and an integer id.
 * Either key finds its constant through the static lookups, which return null when nothing
 * matches.
 */
package nl.ixvodex.util.timeseries;

import javax.annotation.Nullable;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.CompactIntMap;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.UnmodifiableSet;

public enum ParameterType {
    INSTANTANEOUS("instantaneous", 0),
    ACCUMULATIVE("accumulative", 1),
    MEAN("mean", 2);

    /**
     * Hashes the given display name rather than name(), so get("mean") finds MEAN but the
     * upper-case constant name is matched only if TextUtils.equals treats the two forms as equal.
     */
    private static final UnmodifiableSet<ParameterType> SET = new UnmodifiableSet<>(values(), parameterType -> parameterType.name.hashCode());
    private static final CompactIntMap<ParameterType> INT_MAP = new CompactIntMap<>(values(), ParameterType::getIntId);

    private final String name;
    private final int intId;

    @Nullable
    public static ParameterType get(final String name) {
        Arguments.require.notNull(name);
        return SET.get(name.hashCode(), name, ParameterType::nameEquals);
    }

    private boolean nameEquals(final String name) {
        return TextUtils.equals(this.name, name);
    }

    /**
     * Returns null for any id other than 0, 1 or 2.
     */
    @Nullable
    public static ParameterType getByIntId(final int intId) {
        return INT_MAP.get(intId);
    }

    ParameterType(String name, int intId) {
        this.name = name;
        this.intId = intId;
    }

    @Override
    public String toString() {
        return name;
    }

    public String getName() {
        return name;
    }

    public int getIntId() {
        return intId;
    }
}
