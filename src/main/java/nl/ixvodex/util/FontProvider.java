/*
 * Supplies a java.awt.Font on request for whatever needs one.
 */
package nl.ixvodex.util;

import java.awt.Font;

public interface FontProvider {
    Font getFont();
}
