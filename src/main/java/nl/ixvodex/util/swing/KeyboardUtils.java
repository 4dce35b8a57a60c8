/*
 * Static helpers that bind a provider's key stroke to an action on a component and compare a
 * provider's stroke with a key event. Binding first removes the stroke from the component and all
 * its descendants. It then binds the stroke in the ancestor and focused input maps, and optionally
 * the focused-window map, keyed by the listener.
 */
package nl.ixvodex.util.swing;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

@SuppressWarnings({"deprecation", "unused"})
public final class KeyboardUtils {


    private KeyboardUtils() {
    }

    public static void registerKeyboardAction(JComponent jc, KeyStrokeProvider keyStrokeProvider, ActionListener actionListener) {
        registerKeyboardAction(jc, keyStrokeProvider, actionListener, null, false);
    }

    // A null stroke or a different key code never matches. Shift and Ctrl must agree, and Alt and
    // AltGr count as one key, so a stroke for Alt+F matches an AltGr+F event. Meta is not
    // compared.
    public static boolean equals(KeyStrokeProvider keyStrokeProvider, KeyEvent e) {
        KeyStroke keyStroke = keyStrokeProvider.getKeyStroke();
        if (keyStroke == null || keyStroke.getKeyCode() != e.getKeyCode())
            return false;

        int mod = keyStroke.getModifiers();
        if ((mod & InputEvent.SHIFT_DOWN_MASK) != 0 != e.isShiftDown())
            return false;

        if ((mod & InputEvent.CTRL_DOWN_MASK) != 0 != e.isControlDown())
            return false;

        if ((mod & (InputEvent.ALT_DOWN_MASK | InputEvent.ALT_GRAPH_DOWN_MASK)) != 0 != (e.isAltDown() || e.isAltGraphDown()))
            return false;

        return true;
    }

    // With a button, a hidden or disabled button swallows the key; otherwise the press goes
    // through doClick, so toggles update and the button's own listeners run. Without a button, the
    // listener is called directly.
    public static void registerKeyboardAction(JComponent jc, KeyStrokeProvider keyStrokeProvider, ActionListener actionListener, final AbstractButton button, boolean whenInFocusedWindow) {

        unregisterKeyStrokeIncludingChildren(jc, keyStrokeProvider);


        ActionAdapter actionAdapter = new ActionAdapter(event -> {
            if (button != null && !button.isVisible())
                return;

            if (button != null && !button.isEnabled())
                return;

            if (button != null) {
                button.doClick();
            } else
                actionListener.actionPerformed(event);
        });

        registerKeyboardAction(keyStrokeProvider, actionListener, jc, actionAdapter, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        registerKeyboardAction(keyStrokeProvider, actionListener, jc, actionAdapter, JComponent.WHEN_FOCUSED);

        if (whenInFocusedWindow)
            registerKeyboardAction(keyStrokeProvider, actionListener, jc, actionAdapter, JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    // The listener is both the input map value and the action map key; reusing one listener for
    // another stroke replaces its action map entry.
    private static void registerKeyboardAction(KeyStrokeProvider keyStrokeProvider, ActionListener actionListener, JComponent component, Action actionAdapter, int focusCondition) {
        component.getInputMap(focusCondition).put(keyStrokeProvider.getKeyStroke(), actionListener);
        component.getActionMap().put(actionListener, actionAdapter);
    }

    // JComponent.unregisterKeyboardAction clears the stroke from that component's input maps, and
    // the loop repeats this for every JComponent descendant.
    public static void unregisterKeyStrokeIncludingChildren(JComponent jc, KeyStrokeProvider keyStrokeProvider) {
        jc.unregisterKeyboardAction(keyStrokeProvider.getKeyStroke());

        int componentCount = jc.getComponentCount();

        Component component;
        for (int i = 0; i < componentCount; i++) {
            component = jc.getComponent(i);
            if (component instanceof JComponent)
                unregisterKeyStrokeIncludingChildren((JComponent) component, keyStrokeProvider);
        }
    }


}
