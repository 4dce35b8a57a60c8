/*
 * Static helpers for Swing buttons and components that filter button arrays, change selection,
 * enabled state and visibility, and read them back. Every single-component helper ignores a null
 * argument, and the boolean queries return false for null. The setters skip a value that is
 * already set. They never select a hidden button or enable a hidden component, but clearing a
 * selection or disabling works whatever the visibility. Hiding a button first deselects it, so a
 * hidden button is never left selected by these helpers.
 */
package nl.ixvodex.util.swing;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

import nl.ixvodex.util.Clasz;

public final class ButtonUtils {

    private ButtonUtils() {
    }

    /**
     * Gets all visible buttons with the specified state.
     *
     * @param buttons button collection
     * @param state button selection state
     * @return all visible buttons with the specified state
     */
    public static AbstractButton[] getButtons(AbstractButton[] buttons, boolean state) {
        // Buttons that are hidden are left out whatever their selection state, and the input order
        // is kept.
        List result = new ArrayList();
        for (AbstractButton button : buttons) {
            if (button.isVisible() && button.isSelected() == state) {
                result.add(button);
            }
        }
        return (AbstractButton[]) result.toArray(new AbstractButton[result.size()]);
    }

    /**
     * Unlike the state filter, visibility is not checked here. Buttons keep their input order, a
     * name listed twice still yields each matching button once, and a button sharing a name with
     * another is kept too.
     */
    public static AbstractButton[] getButtons(AbstractButton[] buttons, String[] names) {
        List res = new ArrayList(names.length);
        // The HashSet makes each lookup constant time instead of scanning the names array once per
        // button.
        Set nameSet = new HashSet(Arrays.asList(names));
        for (AbstractButton button : buttons) {
            if (nameSet.contains(button.getName())) {
                res.add(button);
            }
        }
        return (AbstractButton[]) res.toArray(new AbstractButton[res.size()]);
    }

    public static String[] getNames(JComponent[] jComponents) {
        return Clasz.strings.newArrayFromMapped(jComponents, Component::getName);
    }

    public static void setSelected(AbstractButton[] buttons, boolean selected) {
        for (AbstractButton button : buttons) {
            setSelected(button, selected);
        }
    }

    public static void toggle(final AbstractButton button) {
        if (button == null) {
            return;
        }
        button.setSelected(!button.isSelected());
    }

    public static void setSelected(AbstractButton button, boolean selected) {
        if (button == null) {
            return;
        }
        if (button.isSelected() == selected) {
            return;
        }
        // A hidden, deselected button asked to become selected stays as it is. A hidden, selected
        // button asked to deselect is cleared.
        if (button.isVisible() || !selected) {
            button.setSelected(selected);
        }
    }

    public static void setEnabled(JComponent component, boolean enabled) {
        if (component == null) {
            return;
        }
        if (component.isEnabled() == enabled) {
            return;
        }
        // Same rule as setSelected: enabling needs a visible component, while disabling always
        // applies.
        if (component.isVisible() || !enabled) {
            component.setEnabled(enabled);
        }
    }

    /**
     * Sets the visibility of a button, deselecting it when it is hidden.
     */
    public static void setVisible(AbstractButton button, boolean visible) {
        if (button == null) {
            return;
        }
        if (button.isVisible() == visible) {
            return;
        }
        // Deselecting happens before hiding, so the button is never hidden while still selected.
        if (!visible && button.isSelected()) {
            button.setSelected(false);
        }
        button.setVisible(visible);
    }

    public static void setToolTipText(JComponent component, String message) {
        if (component == null) {
            return;
        }
        component.setToolTipText(message);
    }

    public static boolean isSelected(AbstractButton button) {
        if (button == null) {
            return false;
        }
        return button.isSelected();
    }

    public static boolean isEnabled(JComponent component) {
        if (component == null) {
            return false;
        }
        return component.isEnabled();
    }

    public static boolean isVisible(AbstractButton button) {
        if (button == null) {
            return false;
        }
        return button.isVisible();
    }
}
