/*
 * Default for types that are never none: isNone always returns false.
 */
package nl.ixvodex.util;

public interface NotNone extends None {
    @Override
    default boolean isNone() {
        return false;
    }
}
