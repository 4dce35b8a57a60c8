/*
 * Lists the possible directions of a z axis, each with a lowercase id taken from its constant name
 * and a description, and looks them up by that id. NONE has an empty description and marks the
 * absence of a direction.
 */
package nl.ixvodex.util.timeseries;

import javax.annotation.Nullable;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.None;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.UnmodifiableSet;

/**
 * Vertical positive direction of a z axis.
 */
public enum VerticalPositiveDirection implements None {
    NONE(""),
    UP("z increases upward, like units of height"),
    DOWN("z increases downward, like units of pressure or depth"),
    ;

    public static final Clasz<VerticalPositiveDirection> clasz = Clasz.get(VerticalPositiveDirection.class);

    /**
     * Groups the constants by the hash of their id. Instance fields are set when each constant is
     * constructed, before this static field, so every id is already set.
     */
    private static final UnmodifiableSet<VerticalPositiveDirection> SET = new UnmodifiableSet<>(
            values(), it -> it.id.hashCode()
    );

    public static @Nullable VerticalPositiveDirection get(String id) {
        Arguments.require.notNull(id);
        // The hash narrows the candidates and idEquals confirms the match, so get("down") yields
        // DOWN.
        return SET.get(id.hashCode(), id, VerticalPositiveDirection::idEquals);
    }

    private boolean idEquals(String id1) {
        return TextUtils.equals(this.id, id1);
    }

    private final String id=name().toLowerCase();

    public String getId() {
        // NONE reports a null id here, while get("none") and toString still use its stored id
        // "none".
        return this == NONE ? null : id;
    }

    private final String description;

    public String getDescription() {
        return description;
    }

    VerticalPositiveDirection(String description) { this.description = description; }

    @Override
    public String toString() { return id; }

    public static VerticalPositiveDirection[] copyOf(VerticalPositiveDirection[] direction) {
        return clasz.copyOfArray(direction);
    }

    @Override
    public boolean isNone() { return this == NONE; }

}
