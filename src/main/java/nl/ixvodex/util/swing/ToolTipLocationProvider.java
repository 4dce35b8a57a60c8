/*
 * Callback that supplies a tooltip position for a given mouse event.
 */
package nl.ixvodex.util.swing;

import java.awt.Point;
import java.awt.event.MouseEvent;

public interface ToolTipLocationProvider
{
   Point getToolTipLocation(MouseEvent event);
}
