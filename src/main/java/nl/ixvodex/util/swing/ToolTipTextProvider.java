/*
 * Callback returning a tooltip string for a given mouse event.
 */
package nl.ixvodex.util.swing;

import java.awt.event.MouseEvent;

public interface ToolTipTextProvider
{
   String getToolTipLocation(MouseEvent event);
}
