/*
 * Decorates a shared DefaultTreeCellRenderer: on each call it lets that renderer build the label,
 * then greys the label out for disabled nodes and takes the font and icon from the node's user
 * object when it provides them. The first tree rendered is remembered and its font becomes the
 * fallback font. A focus listener repaints that tree whenever it gains or loses focus.
 */
package nl.ixvodex.util;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

import nl.ixvodex.util.swing.BlankIcon;

public class IconTreeCellRenderer implements TreeCellRenderer {

	private final DefaultTreeCellRenderer defaultRenderer;
	private final Icon defaultLeafIcon;
	private JTree tree = null;
	private Font defaultFont = null;

	private final FocusListener focusListener = new FocusListener() {
		@Override
		public void focusGained(final FocusEvent e) {
			tree.repaint();
		}

		@Override
		public void focusLost(final FocusEvent e) {
			tree.repaint();
		}
	};

	public IconTreeCellRenderer(final DefaultTreeCellRenderer renderer) {
		this.defaultRenderer = renderer;
		this.defaultLeafIcon = renderer.getDefaultLeafIcon();
	}

	@Override
	public Component getTreeCellRendererComponent(
			final JTree tree, Object value, final boolean selected, final boolean expanded, final boolean leaf, final int row,
			final boolean hasFocus) {
		final JLabel label = (JLabel) defaultRenderer.getTreeCellRendererComponent(
				tree, value, selected, expanded, leaf, row, hasFocus);

		// Initialize tree/default font field
		if (this.tree == null) {
			this.tree = tree;
			this.defaultFont = this.tree.getFont();
			// Only the first call registers the listener, so a renderer reused across trees
			// listens to and repaints only the first one.
			tree.addFocusListener(focusListener);
		}

		// Gray-out disabled nodes
		if (value instanceof DefaultMutableTreeNode) {
			final DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			value = node.getUserObject();
		}
		// A value counts as enabled unless it implements Enabled and reports false; a disabled
		// tree disables every row.
		final boolean enabled = (!(value instanceof Enabled) || ((Enabled) value).isEnabled()) && tree.isEnabled();
		if (enabled != label.isEnabled()) {
			label.setEnabled(enabled);
		}

		// Set font
		final Font font = getFont(value);
		if (font != null) {
			label.setFont(font);
		} else {
			// DefaultTreeCellRenderer hands back the same label for every row, so the fallback
			// font must be set explicitly or the previous row's font would remain.
			label.setFont(defaultFont);
		}

		// Set icon
		final Icon icon = getIcon(value, defaultLeafIcon, leaf);
		if (icon == null) {
			if (tree.isEnabled()) {
				// With no provider icon, the label keeps the icon the default renderer chose;
				// clearing the disabled icon lets Swing derive a grey version from it.
				label.setDisabledIcon(null);
			}
			return label;
		}

		label.setIcon(icon);
		label.setDisabledIcon(icon);
		return label;
	}

	private static Icon getIcon(final Object n, final Icon leafIcon, boolean isLeaf) {
		if (!(n instanceof IconProvider)) {
			return null;
		}
		final Icon providerIcon = ((IconProvider) n).getIcon();
		if (isLeaf && providerIcon instanceof LeftAndRightIcons) {
			final LeftAndRightIcons leftAndRightIcons = (LeftAndRightIcons) providerIcon;
			// On a leaf, a blank right icon is replaced by the renderer's default leaf icon, and
			// the left icon is kept.
			if (leftAndRightIcons.getRightIcon() instanceof BlankIcon) {
				return new LeftAndRightIcons(leftAndRightIcons.getLeftIcon(), leafIcon);
			}
			return leftAndRightIcons;
		}
		return providerIcon;
	}

	private static Font getFont(final Object n) {
		if (!(n instanceof FontProvider)) {
			return null;
		}
		return ((FontProvider) n).getFont();
	}
}
