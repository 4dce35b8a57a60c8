package nl.ixvodex.util;

/**
 * A value that can report itself disabled; renderers then draw it greyed out.
 */
public interface Enabled {
    boolean isEnabled();
}
