/*
 * Lets an object report whether it stands for no value.
 */
package nl.ixvodex.util;

public interface None {
    boolean isNone();
}
