/*
 * Renders table header cells as buttons that show a sort direction for each column.
 * setSelectedColumn cycles the clicked column between down and up and forgets every other column.
 * setPressedColumn marks one column to be drawn pressed. getTableCellRendererComponent picks one
 * of three shared buttons: this one with a blank icon, or the down or up button with arrow icons.
 * The same button objects serve every cell, so each call resets their text and pressed state.
 */
package nl.ixvodex.util.swing;

import java.awt.Component;
import java.awt.Insets;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

import nl.ixvodex.util.IconUtils;

@Deprecated
public class DeprecatedSortButtonRenderer extends JButton implements TableCellRenderer {
	public static final int NONE = 0;
	public static final int DOWN = 1;
	public static final int UP = 2;

	private final Icon arrowUpIcon = IconUtils.getIcon(DeprecatedSortButtonRenderer.class, "icons", "arrowup.svg");
	private final Icon arrowUpPressedIcon = IconUtils.getIcon(DeprecatedSortButtonRenderer.class, "icons", "arrowup_pressed.svg");
	private final Icon arrowDownIcon = IconUtils.getIcon(DeprecatedSortButtonRenderer.class, "icons", "arrowdown.svg");
	private final Icon arrowDownPressedIcon = IconUtils.getIcon(DeprecatedSortButtonRenderer.class, "icons", "arrowdown_pressed.svg");

	/**
	 * -1 means no column is pressed; clearStates sets it back to -1.
	 */
	int pushedColumn = -1;
	/**
	 * Maps a column index to NONE, DOWN or UP; after setSelectedColumn it holds exactly one entry.
	 */
	Hashtable<Integer, Integer> state = new Hashtable<>();
	JButton downButton, upButton;

	public DeprecatedSortButtonRenderer() {
		setMargin(new Insets(0, 0, 0, 0));
		setHorizontalTextPosition(SwingConstants.LEFT);
		setIcon(new BlankIcon());
		downButton = new JButton();
		downButton.setMargin(new Insets(0, 0, 0, 0));
		downButton.setHorizontalTextPosition(SwingConstants.LEFT);
		downButton.setIcon(arrowDownIcon);
		downButton.setPressedIcon(arrowDownPressedIcon);

		upButton = new JButton();
		upButton.setMargin(new Insets(0, 0, 0, 0));
		upButton.setHorizontalTextPosition(SwingConstants.LEFT);
		upButton.setIcon(arrowUpIcon);
		upButton.setPressedIcon(arrowUpPressedIcon);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		JButton button = this;
		Object o = state.get(column);
		// A missing entry and NONE both fall back to this renderer with its blank icon.
		if (o != null && (Integer)o != NONE) {
			if ((Integer)o == DOWN) {
				button = downButton;
			} else {
				button = upButton;
			}
		}
		button.setText((value == null) ? "" : value.toString());
		boolean isPressed = (column == pushedColumn);
		// Pressed and armed are set together so the button paints as held down. Both are reset to
		// false for every other column, because the button objects are shared between cells.
		button.getModel().setPressed(isPressed);
		button.getModel().setArmed(isPressed);
		return button;
	}

	public void setPressedColumn(int col) {
		pushedColumn = col;
	}

	/**
	 * Cycle: absent or NONE becomes DOWN, DOWN becomes UP, and UP becomes DOWN, so three clicks on
	 * column 2 give DOWN, UP, DOWN. Negative indexes are ignored.
	 */
	public void setSelectedColumn(int col) {
		if (col < 0) return;
		Object o = null;
		Integer value;
		if ((o = state.get(col)) != null) {
			if ((Integer)o == NONE) {
				value = DOWN;
			} else {
				if ((Integer)o == DOWN) {
					value = UP;
				} else {
					value = DOWN;
				}
			}
		} else {
			value = DOWN;
		}
		// Clearing first drops the direction of any column sorted earlier.
		state.clear();
		state.put(col, value);
	}

	public int getState(int col) {
		int retValue;

            Object o = state.get(col);
            if (o == null || (Integer)o == NONE) {
                retValue = NONE;
            } else {
                if ((Integer)o == DOWN) {
                    retValue = DOWN;
                } else {
                    retValue = UP;
                }
            }
		return retValue;
	}

	public void clearStates() {
		pushedColumn = -1;
		// Keeps the column keys but sets each to NONE, so the next setSelectedColumn on that
		// column starts again at DOWN.
		state.replaceAll((column, value) -> NONE);
	}
}
