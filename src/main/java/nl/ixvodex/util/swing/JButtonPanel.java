/*
 * Builds a row of dialog buttons in an inner panel laid out like option pane buttons, with equal
 * widths and a 6 pixel gap, placed at a BorderLayout position that defaults to EAST. Standard
 * buttons take their labels from UIManager option pane keys or from static, settable texts. Yes,
 * Ok and, on a JRootPane, Close become the root pane's default button, while Escape or F1 are
 * bound on the root component to a button's listener. Listeners are wrapped in
 * ActionListenerDecorator, and setEnabled unwraps them later to find a button or drop-down menu
 * item by its original listener.
 */
package nl.ixvodex.util.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.EventListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicOptionPaneUI;

import nl.ixvodex.util.WindowUtils;

public final class JButtonPanel extends JPanel {
    /**
     * These labels are shared by all panels; a setter affects only buttons created afterwards,
     * because the text is read when the button is made.
     */
    private static String closeText = "&Close";
    private static String helpText = "&Help";
    private static String applyText = "&Apply";
    private static String saveText = "&Save";

    /**
     * Key strokes are bound on this root component, and when it is a JRootPane the default button
     * is set there too; null turns off key stroke binding.
     */
    private final JComponent rootPane;
    private final JPanel panel = new JPanel(new BorderLayout());

    public static String getCloseText() {
        return closeText;
    }

    public static void setCloseText(String closeText) {
        JButtonPanel.closeText = closeText;
    }

    public static String getHelpText() {
        return helpText;
    }

    public static void setHelpText(String helpText) {
        JButtonPanel.helpText = helpText;
    }

    public static String getApplyText() {
        return applyText;
    }

    public static void setApplyText(String applyText) {
        JButtonPanel.applyText = applyText;
    }

    public static String getSaveText() {
        return saveText;
    }

    public static void setSaveText(String saveText) {
        JButtonPanel.saveText = saveText;
    }

    public JButtonPanel(final JComponent rootPane) {
        this(rootPane, BorderLayout.EAST);
    }

    public JButtonPanel(final JComponent rootPane, final String position) {
        super(new BorderLayout());

        // Default layout from Basic Look and Feel component.
        this.panel.setLayout(new BasicOptionPaneUI.ButtonAreaLayout(true, 6));
        this.panel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        add(this.panel, position);
        this.rootPane = rootPane;
    }

    public JButton addYesButton(final ActionListener listener) {
        final JButton aButton = addJdkButton(listener, "OptionPane.yesButton", null);
        // Yes becomes the default, Enter-activated button only when the root is a JRootPane.
        if (this.rootPane instanceof JRootPane) {
            ((JRootPane) this.rootPane).setDefaultButton(aButton);
        }
        return aButton;
    }

    public JButton addNoButton(final ActionListener listener) {
        return addJdkButton(listener, "OptionPane.noButton", () -> KeyStroke.getKeyStroke("ESCAPE"));
    }

    public JButton addOkButton(final ActionListener listener) {
        final JButton aButton = addJdkButton(listener, "OptionPane.okButton", null);
        aButton.setToolTipText("Save changes");
        if (this.rootPane instanceof JRootPane) {
            ((JRootPane) this.rootPane).setDefaultButton(aButton);
        }
        return aButton;
    }

    public JButton addCloseButton(final WindowListener windowListener) {
        // Sends a WINDOW_CLOSING event for the window containing the root, so the same window
        // listener handles closing by button and by the window frame.
        return addCloseButton(e -> {
            // get top window
            final Window rootWindow = WindowUtils.getContainingWindow(this.rootPane);
            windowListener.windowClosing(new WindowEvent(rootWindow, WindowEvent.WINDOW_CLOSING));
        });
    }

    public JButton addCloseButton(final ActionListener listener) {
        // Escape is bound and Close becomes the default button only on a JRootPane; on other roots
        // Close is a plain button with no key stroke.
        if (this.rootPane instanceof JRootPane) {
            final JButton aButton = addButton(listener, closeText, () -> KeyStroke.getKeyStroke("ESCAPE"));
            ((JRootPane) this.rootPane).setDefaultButton(aButton);
            return aButton;
        }

        return addButton(listener, closeText, null);
    }

    public JButton addCancelButton(final WindowListener windowListener) {
        // Unlike addCloseButton, the event source is the root's direct parent cast to Window, so
        // the root must sit directly inside a window.
        return addCancelButton(e -> windowListener.windowClosing(new WindowEvent((Window) this.rootPane.getParent(), WindowEvent.WINDOW_CLOSING)));
    }

    public JButton addCancelButton(final ActionListener listener) {
        return addJdkButton(listener, "OptionPane.cancelButton", () -> KeyStroke.getKeyStroke("ESCAPE"));
    }

    public JButton addCancelButtonWithoutEscKeyStroke(final ActionListener listener) {
        return addJdkButton(listener, "OptionPane.cancelButton", null);
    }

    public JButton addApplyButton(final ActionListener listener) {
        return addButton(listener, applyText);
    }

    public JButton addSaveButton(final ActionListener listener) {
        return addButton(listener, saveText);
    }

    public JButton addHelpButton(final ActionListener listener) {
        return addButton(listener, helpText, () -> KeyStroke.getKeyStroke("F1"));
    }

    private JButton addJdkButton(final ActionListener listener, final String aKey, KeyStrokeProvider keyStrokeProvider) {
        // The label comes from the UIManager key plus "Text", for example
        // OptionPane.cancelButtonText.
        final String aText = UIManager.getString((aKey + "Text"));
        //noinspection UnusedDeclaration
        final char mnemonic = getMnemonic(aKey + "Mnemonic");
        return addButton(listener, aText, keyStrokeProvider);
    }

    public JButton addButton(final ActionListener listener, final String text, KeyStrokeProvider keyStrokeProvider) {
        final JButton button = MnemonicUtils.createButton(text);
        // Wrapping the listener lets get(listener) match this button later by the caller's
        // original listener.
        if (listener != null) button.addActionListener(new ActionListenerDecorator(listener));
        this.panel.add(button);
        // The key stroke is bound after the listener is added, because addKeyStroke reads it back
        // from the button.
        addKeyStroke(button, keyStrokeProvider);
        return button;
    }

    private void addKeyStroke(final AbstractButton button, KeyStrokeProvider keyStrokeProvider) {
        if (keyStrokeProvider == null) return;
        if (this.rootPane == null) return;
        final ActionListener[] actionListeners = button.getActionListeners();
        // Binding happens only when the button has exactly one listener, normally the decorator
        // from addButton; a null listener leaves none, so no key stroke is bound.
        if (actionListeners == null || actionListeners.length != 1) return;
        final ActionListener actionListener = actionListeners[0];
        // The listener object itself serves as the action-map key linking the input-map entry to
        // an ActionAdapter; binding the same key stroke again on this root replaces the earlier
        // entry.
        this.rootPane.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(keyStrokeProvider.getKeyStroke(), actionListener);
        this.rootPane.getActionMap().put(actionListener, new ActionAdapter(actionListener));
    }

    public JCheckBox addCheckBox(final ActionListener listener, final String text, final char mnemonic, final boolean selected) {
        final JCheckBox checkBox = new JCheckBox(text);
        // A zero mnemonic means none is set. The listener is added unwrapped, which get() still
        // matches directly.
        if (mnemonic != 0) checkBox.setMnemonic(mnemonic);
        checkBox.setSelected(selected);
        checkBox.addActionListener(listener);
        this.panel.add(checkBox);
        return checkBox;
    }

    public JButton addButton(final ActionListener listener, final String text) {
        return addButton(listener, text, null);
    }

    public void setEnabled(final ActionListener listener, final boolean enabled) {
        // Does nothing when no button or menu item in this panel carries the listener.
        final AbstractButton button = get(listener);
        if (button == null) return;
        button.setEnabled(enabled);
    }

    /**
     * Parses the UIManager value as an integer and returns 0 when the key is absent or its value
     * is not a number.
     */
    private static char getMnemonic(final String aKey) {
        final String s = (String) UIManager.get(aKey);
        if (s == null) return 0;
        try {
            return (char) Integer.parseInt(s);
        } catch (final NumberFormatException nfe) {
        }
        return 0;
    }

    /**
     * Searches the inner panel in the order items were added, and the first match wins. Drop-down
     * buttons are asked for a menu item carrying the listener before the plain-button check. For
     * plain buttons only the first registered action listener is compared by identity, either
     * directly or unwrapped from ActionListenerDecorator.
     */
    private AbstractButton get(final ActionListener listener) {
        final int componentCount = this.panel.getComponentCount();
        for (int i = 0; i < componentCount; i++) {
            final Component component = this.panel.getComponent(i);
            if (component instanceof JDropDownButton) {
                JDropDownButton dropDownButton = (JDropDownButton) component;
                final AbstractButton menuItem = dropDownButton.getDropDownButtonModel().getMenuItem(listener);
                if (menuItem != null) return menuItem;
            }
            if (component instanceof JDropDownToggleButton) {
                JDropDownToggleButton dropDownButton = (JDropDownToggleButton) component;
                final AbstractButton menuItem = dropDownButton.getDropDownButtonModel().getMenuItem(listener);
                if (menuItem != null) return menuItem;
            }
            if (component instanceof AbstractButton) {
                final AbstractButton b = (AbstractButton) component;
                final EventListener[] listeners = b.getListeners(ActionListener.class);
                if (listeners.length == 0) continue;
                final EventListener el = listeners[0];
                if (el instanceof ActionListenerDecorator) {
                    final ActionListenerDecorator ald = (ActionListenerDecorator) el;
                    if (ald.getActionListener() == listener) return b;
                }
                if (el == listener) return b;
            }
        }

        return null;
    }
}
