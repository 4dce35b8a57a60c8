/*
 * Represents a line style as a sequence of dash and dot codes and expands it into the float dash
 * array used for stroked drawing. The constants are registered by name when the class initializes,
 * and get looks them up in that map. Equality first compares the hash cached at construction, then
 * the name, then the code sequence.
 */
package nl.ixvodex.util.swing;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import nl.ixvodex.util.ClassUtils;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.CollectionUtils;
import nl.ixvodex.util.FastEquals;
import nl.ixvodex.util.None;
import nl.ixvodex.util.TextUtils;

public final class LinePattern implements None, FastEquals<LinePattern> {
    /**
     * Only DASH and DOT are used as codes; getDashPattern treats every code other than DASH as a
     * dot.
     */
    private static final int DASH = 0;
    private static final int DOT = 1;

    public static final LinePattern NONE = new LinePattern("none", Clasz.ints.emptyArray());
    public static final LinePattern DASHED = new LinePattern("dashed", new int[]{DASH});
    public static final LinePattern DOTTED = new LinePattern("dotted", new int[]{DOT});
    public static final LinePattern DOT_DASHED = new LinePattern("dot dashed", new int[]{DASH, DOT});
    public static final LinePattern DASH_DOT_DOT = new LinePattern("dash dot dot", new int[]{DASH, DOT, DOT});

    private static final Map<String, LinePattern> MAP;

    static {
        // This block follows the constant declarations, and static initializers run in textual
        // order, so the constants are already built when they are collected here.
        LinePattern[] predefinedInstances = ClassUtils.getPredefinedInstances(LinePattern.class);
        MAP = new HashMap<String, LinePattern>(predefinedInstances.length);
        for (LinePattern pattern : predefinedInstances) {
            CollectionUtils.extend(MAP, pattern.name, pattern);
        }
    }

    private final String name;
    private final int[] pattern;
    private final int hashCode;

    public static LinePattern get(String name) {
        if (name == null) throw new NullPointerException("argument name'");
        // Returns null for a name that is not registered.
        return MAP.get(name);
    }

    public LinePattern(String name, int[] pattern) {
        this.name = name;
        this.pattern = Clasz.ints.copyOfArray(pattern);
        // Derived from both the name and the codes, so equal patterns always share it; name must
        // not be null here.
        this.hashCode = 31 * name.hashCode() + Arrays.hashCode(pattern);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        return o instanceof LinePattern && fastEquals((LinePattern) o);
    }

    @Override
    public boolean fastEquals(@Nullable LinePattern pattern) {
        if (this == pattern) return true;
        if (pattern == null) return false;
        if (hashCode != pattern.hashCode) return false;
        if (!TextUtils.equals(name, pattern.name)) return false;
        return Arrays.equals(this.pattern, pattern.pattern);
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    public float[] getDashPattern(float dashLength, float dotLength, float gapLength) {
        // Two entries per code, a mark then a gap: for DOT_DASHED with dash 6, dot 2 and gap 3
        // this yields [6, 3, 2, 3], and NONE yields an empty array.
        float[] dashPattern = new float[pattern.length * 2];
        int index = 0;
        for (int i = 0; i < pattern.length; i++) {
            dashPattern[index++] = pattern[i] == DASH ? dashLength : dotLength; // dash or dot
            dashPattern[index++] = gapLength; // gap
        }
        return dashPattern;
    }

    @Override
    public boolean isNone() {
        // Identity test, so a separately built pattern with no codes is not none.
        return this == NONE;
    }
}
