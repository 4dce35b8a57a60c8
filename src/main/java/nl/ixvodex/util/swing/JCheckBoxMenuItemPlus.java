/*
 * Checkbox menu item that, when its icon is a BlankIcon, swaps in a new one on each selection
 * change, coloured when selected and transparent otherwise.
 */
package nl.ixvodex.util.swing;

import java.awt.Color;

import javax.swing.JCheckBoxMenuItem;

public class JCheckBoxMenuItemPlus extends JCheckBoxMenuItem
{
	private static Color menuItemSelectionColor = new Color(0xffd800);

	public JCheckBoxMenuItemPlus(String label, boolean checked)
	{
		super(label, checked);
	}

	public void setSelected(boolean selected)
	{
		// Any other icon, or none, is left untouched.
		if (getIcon() instanceof BlankIcon)
		{
			// Color(0, true) has alpha zero, so it is fully transparent.
			setIcon(selected ? new BlankIcon(menuItemSelectionColor, 16) : new BlankIcon(new Color(0, true), 16));
		}
		super.setSelected(selected);
	}
}
