/*
 * Four vertical placement options: top, bottom, center or none.
 */
package nl.ixvodex.util.swing;

public enum VerticalAlignment
{
   TOP, BOTTOM, CENTER, NONE;
}
