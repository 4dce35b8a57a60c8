/*
 * Callback that creates the tooltip component a Swing component shows.
 */
package nl.ixvodex.util.swing;

import javax.swing.JToolTip;

public interface ToolTipProvider
{
   JToolTip createToolTip();
}
