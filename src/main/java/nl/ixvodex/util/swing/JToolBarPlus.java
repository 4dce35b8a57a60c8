/*
 * A horizontal, non-floating toolbar that builds plain, toggle, grouped and drop-down buttons from
 * icon names or text. It sizes each one to a display-scaled square, or widens it to fit its text,
 * and can bind keyboard shortcuts on a separately supplied root component. Most add overloads end
 * in the seven-argument add, which runs initialize and then the overridden add(Component). That
 * add attaches show/hide listeners that rerun the separator pass. Call setIconResource and
 * setRootPane before adding buttons: icons are resolved at add time, and shortcuts are skipped
 * while no root pane is set. Toggle states can be read and restored by button name.
 */
package nl.ixvodex.util.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import nl.ixvodex.util.IconUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.swing.dropdownbutton.DropDownButtonModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings({"deprecation"})
public class JToolBarPlus extends JToolBar {

    private static final Logger log = LogManager.getLogger();

    // Resource class and directory passed to IconUtils.getIcon for every icon lookup; both stay
    // null until setIconResource is called.
    private Class<?> iconResourceClass = null;

    private String iconDir = null;

    // Component whose input and action maps receive the shortcuts; while it is null,
    // registerKeyboardAction does nothing.
    private JComponent rootPane = null;

    // Fully transparent 16-pixel placeholder, used when a button has neither an icon name, text
    // nor a preset icon.
    private final Icon dummyIcon = new BlankIcon(new Color(0, true), 16);

    // Measured once from the font current at construction, so a later font change does not alter
    // computed button widths.
    private final FontMetrics metrics;

    private ComponentListener resizeListener = null;

    // Base square button size scaled by the display percentage with integer division; at 150% this
    // is 25 * 150 / 100 = 37 pixels per side.
    private final Dimension buttonDimension = new Dimension((25 * SwingUtils.getDisplayScalingPercentage()) / 100, (25 * SwingUtils.getDisplayScalingPercentage()) / 100);
    // The arrow part of drop-down buttons is 10 wide and 25 high before the same scaling.
    private final Dimension dropDownArrowDimension = new Dimension((10 * SwingUtils.getDisplayScalingPercentage()) / 100, (25 * SwingUtils.getDisplayScalingPercentage()) / 100);

    // Buttons left out of the saved selection state; matching uses equals through
    // ArrayList.contains.
    private final ArrayList<AbstractButton> excludeFromToggleStateStorageButtons = new ArrayList<>();

    // Group id to group, filled lazily by the private addToGroup on first use of an id.
    private final Map<String, ButtonGroupPlus> buttonGroups = new HashMap<>();

    // Only affects icons resolved afterwards; buttons already added keep their icons.
    public final void setIconResource(Class<?> iconResourceClass, String iconDir) {
        this.iconResourceClass = iconResourceClass;
        this.iconDir = iconDir;
    }

    public JToolBarPlus() {
        super();
        this.setLayout(new WrappingLayout(FlowLayout.LEFT, 1, 1));
        this.setOrientation(SwingConstants.HORIZONTAL);
        this.setFloatable(false);
        this.setBorderPainted(false);
        this.setRollover(true);
        this.metrics = getFontMetrics(getFont());
    }

    @SuppressWarnings("unused")
    public final JButton add(String text, String toolTip, ActionListener actionListener, String name) {
        if (text == null)
            throw new IllegalArgumentException("text == null");
        JButton out = new JButton();
        out.setActionCommand(name);
        add(null, text, toolTip, null, actionListener, null, out);
        return out;
    }

    public final JButton add(String text, ActionListener actionListener, String name) {
        if (text == null)
            throw new IllegalArgumentException("text == null");
        JButton out = new JButton();
        out.setActionCommand(name);
        add(null, text, null, null, actionListener, null, out);
        return out;
    }

    // Four arguments resolve to the icon overload, so the first argument is looked up as an icon
    // name and no shortcut is bound.
    public final JButton add(String text, String toolTip, ActionListener actionListener) {
        return add(text, toolTip, null, actionListener);
    }

    // Six arguments resolve to the icon toggle overload, so the text argument is looked up as an
    // icon name.
    public final JToggleButton add(String text, String toolTip, ActionListener actionListener, boolean selected, String name) {
        return add(text, toolTip, null, actionListener, selected, name);
    }

    public final JButton add(String icon, String toolTip, KeyStrokeProvider keyStrokeProvider, ActionListener actionListener) {

        JButton button = new JButton();

        add(icon, null, toolTip, keyStrokeProvider, actionListener, null, button);

        return button;
    }

    public final JButton add(String icon, String toolTip, KeyStrokeProvider keyStrokeProvider, ActionListener actionListener, String name) {

        JButton button = new JButton();

        add(icon, null, toolTip, keyStrokeProvider, actionListener, name, button);

        return button;
    }

    // The text sets the label and the button width, while the icon only becomes the selected icon
    // shown when the toggle is on.
    public final JToggleButton add(String icon, String text, String toolTip, KeyStrokeProvider keyStrokeProvider,
                                   ActionListener actionListener, boolean selected, String name) {
        JToggleButton button = new JToggleButton();

        button.setSelected(selected);

        add(text, null, toolTip, keyStrokeProvider, actionListener, name, button);
        final ImageIcon selectedIcon = IconUtils.getIcon(iconResourceClass, iconDir, icon);
        button.setSelectedIcon(selectedIcon);

        return button;
    }

    public final JToggleButton add(String icon, String toolTip, KeyStrokeProvider keyStrokeProvider, ActionListener actionListener, boolean selected, String name) {
        JToggleButton button = new JToggleButton();

        button.setSelected(selected);

        add(icon, null, toolTip, keyStrokeProvider, actionListener, name, button);

        return button;
    }

    // The single string is passed as both text and name, so the button shows it as a label, is
    // sized to it and carries it as its name.
    public final JToggleButton add(String icon, String toolTip, KeyStrokeProvider keyStrokeProvider, ActionListener actionListener, boolean selected) {
        JToggleButton button = new JToggleButton();

        button.setSelected(selected);

        add(null, icon, toolTip, keyStrokeProvider, actionListener, icon, button);

        return button;
    }

    // A null or whitespace-only group id is rejected before any button is built; the text also
    // becomes the button name.
    public final JToggleButton addToGroup(String groupId, String text, String toolTip, KeyStrokeProvider keyStrokeProvider, ActionListener actionListener, boolean selected) {
        if (groupId == null)
            throw new IllegalArgumentException("groupId == null");
        if (groupId.trim().isEmpty())
            throw new IllegalArgumentException("groupId is empty string");

        JToggleButton button = new JToggleButton();

        button.setSelected(selected);

        add(null, text, toolTip, keyStrokeProvider, actionListener, text, button);
        addToGroup(groupId, button);

        return button;
    }

    // Here the text is passed in the icon slot, so it is looked up as an icon name rather than
    // shown as a label.
    public final JToggleButton addToGroup(String groupId, String text, String toolTip, KeyStrokeProvider keyStrokeProvider, ActionListener actionListener, boolean selected, String name) {
        if (groupId == null)
            throw new IllegalArgumentException("groupId == null");
        if (groupId.trim().isEmpty())
            throw new IllegalArgumentException("groupId is empty string");

        JToggleButton button = new JToggleButton();

        button.setSelected(selected);

        add(text, null, toolTip, keyStrokeProvider, actionListener, name, button);
        addToGroup(groupId, button);

        return button;
    }

    // The icon is set before initialize, so initialize finds a preset icon, skips the placeholder
    // branch and keeps the base square size.
    public final JToggleButton addToGroup(String groupId, Icon icon, String toolTip, KeyStrokeProvider keyStrokeProvider, ActionListener actionListener, boolean selected, String name) {
        if (groupId == null)
            throw new IllegalArgumentException("groupId == null");
        if (groupId.trim().isEmpty())
            throw new IllegalArgumentException("groupId is empty string");

        JToggleButton button = new JToggleButton();

        button.setSelected(selected);
        button.setIcon(icon);

        add(null, null, toolTip, keyStrokeProvider, actionListener, name, button);
        addToGroup(groupId, button);

        return button;
    }

    // Reuses the group already stored for the id, otherwise creates one and stores it.
    private void addToGroup(String groupId, AbstractButton button) {
        if (buttonGroups.containsKey(groupId))
            buttonGroups.get(groupId).add(button);
        else {
            ButtonGroupPlus buttonGroup = new ButtonGroupPlus();
            buttonGroup.add(button);
            buttonGroups.put(groupId, buttonGroup);
        }
    }

    // Sets up the button before adding it, so the add(Component) override attaches the separator
    // listeners to the finished button.
    public final void add(String icon, String text, String toolTip, KeyStrokeProvider keyStrokeProvider, ActionListener actionListener, String name, AbstractButton button) {
        initialize(icon, text, toolTip, keyStrokeProvider, actionListener, name, button);

        add(button);
    }

    // Icon name wins over text; with neither and no preset icon, the placeholder icon is shown
    // with the tooltip as label. For example, text 40 pixels wide with insets of 5 on each side
    // gives 50 by 25 at 100% scaling.
    private void initialize(String icon, String text, String toolTip, KeyStrokeProvider keyStrokeProvider, ActionListener actionListener, String name, AbstractButton button) {

        String toolTipAll = toolTip;
        if (keyStrokeProvider != null) {
            // The shortcut is bound to the raw listener, so a key press runs through the root
            // pane's action rather than through a button click.
            registerKeyboardAction(keyStrokeProvider, JComponent.WHEN_IN_FOCUSED_WINDOW, actionListener);
            // A null toolTip still gets the key text appended, because string concatenation turns
            // the null into the text "null".
            toolTipAll += " (" + SwingUtils.getKeyStrokeText(keyStrokeProvider) + ")";
        }

        button.setToolTipText(toolTipAll);

        Dimension dim = buttonDimension;
        if (icon != null)
            button.setIcon(IconUtils.getIcon(iconResourceClass, iconDir, icon));
        else if (text != null) {
            button.setText(text);
            dim = getButtonDimension(text, button.getInsets());
        } else if (button.getIcon() == null) {
            button.setIcon(dummyIcon);
            button.setDisabledIcon(dummyIcon);
            button.setText(toolTip);
            dim = getButtonDimension(toolTip, button.getInsets());
        }

        // Wrapped so that get can still match this button by the listener the caller passed in.
        if (actionListener != null)
            button.addActionListener(new ActionListenerDecorator(actionListener));

        if (name != null) {
            button.setName(name);
        }

        // Setting preferred, minimum and maximum to the same size fixes the button size regardless
        // of the layout.
        button.setPreferredSize(dim);
        button.setMinimumSize(dim);
        button.setMaximumSize(dim);
    }

    // Width is the larger of the base width and the text width plus left and right insets; height
    // always stays the base height.
    private Dimension getButtonDimension(String text, Insets insets) {
        int width = this.buttonDimension.width;
        if (text != null) {
            int textWidth = metrics.stringWidth(text) + insets.left + insets.right;
            if (textWidth > width)
                width = textWidth;
        }
        return new Dimension(width, buttonDimension.height);
    }

    // The current icon must be null or an ImageIcon, or the cast throws. The reload is skipped
    // when that icon's description matches the requested name according to ObjectUtils.same.
    @SuppressWarnings("unused")
    public final void setIcon(AbstractButton button, String icon) {
        if (button == null)
            return;
        ImageIcon oldIcon = (ImageIcon) button.getIcon();
        if (oldIcon != null && ObjectUtils.same(oldIcon.getDescription(), icon))
            return;
        button.setIcon(IconUtils.getIcon(iconResourceClass, iconDir, icon));
    }

    @Deprecated
    public final boolean isSelected(ActionListener actionListener) {
        // Uses get's first-listener matching; when no button matches, this reports false.
        AbstractButton button = get(actionListener);
        if (button == null)
            return false;

        return button.isSelected();
    }

    @Deprecated
    public final void setSelected(ActionListener actionListener, boolean selected) {
        AbstractButton button = get(actionListener);
        if (button == null)
            return;

        // Silently does nothing when no button is registered with that listener.
        ButtonUtils.setSelected(button, selected);
    }

    @Deprecated
    @SuppressWarnings("unused")
    public final boolean isEnabled(ActionListener actionListener) {
        AbstractButton button = get(actionListener);
        if (button == null)
            return false;

        return button.isEnabled();
    }

    @Deprecated
    public final void setEnabled(ActionListener actionListener, boolean enabled) {
        AbstractButton button = get(actionListener);
        if (button == null)
            return;

        button.setEnabled(enabled);
    }

    @Deprecated
    @SuppressWarnings("unused")
    public final boolean isVisible(ActionListener actionListener) {
        AbstractButton button = get(actionListener);
        if (button == null)
            return false;

        return button.isVisible();
    }

    @Deprecated
    @SuppressWarnings("unused")
    public final void setToolTipText(ActionListener actionListener, String toolTip) {
        AbstractButton button = get(actionListener);
        if (button == null)
            return;
        button.setToolTipText(toolTip);
    }

    @Deprecated
    public final void setVisible(ActionListener actionListener, boolean visible) {
        AbstractButton button = get(actionListener);
        if (button == null)
            return;

        ButtonUtils.setVisible(button, visible);
    }

    // A null id throws, but an unknown id is ignored.
    public final void setVisible(String buttonGroupId, boolean visible) {
        if (buttonGroupId == null)
            throw new IllegalArgumentException("buttonGroupId == null");
        if (!buttonGroups.containsKey(buttonGroupId))
            return;
        buttonGroups.get(buttonGroupId).setVisible(visible);
    }

    // Only direct AbstractButton children are hidden; their hidden events then let the separator
    // pass hide leftover separators.
    public final void hideAll() {
        int n = getComponentCount();
        Component comp;
        for (int i = 0; i < n; i++) {
            comp = getComponent(i);
            if (comp instanceof AbstractButton) {
                ButtonUtils.setVisible((AbstractButton) comp, false);
            }
        }

    }

    @SuppressWarnings("ClassEscapesDefinedScope")
    @Override
    public final Component add(Component component) {
        component.addComponentListener(new ComponentShownAdapter(e -> updateVisibilitySeparators()));
        component.addComponentListener(new ComponentHiddenAdapter(e -> updateVisibilitySeparators()));
        return super.add(component);
    }

    @Override
    public final void doLayout() {
        // Separators are corrected before every layout, so they are right even without show or
        // hide events.
        updateVisibilitySeparators();
        super.doLayout();
    }

    // Skips hidden components and shows a separator only if a visible non-separator precedes it,
    // then hides a trailing one. Example: Sep, A, Sep, Sep, B, Sep leaves A, Sep, B, because a
    // separator just hidden still counts as the previous component.
    private void updateVisibilitySeparators() {
        Component above = null;
        int n = getComponentCount();
        for (int i = 0; i < n; i++) {
            Component comp = getComponent(i);
            if (!comp.isVisible())
                continue;
            if (comp instanceof Separator) {
                comp.setVisible(above != null && !(above instanceof Separator));
            }
            above = comp;
        }

        Component lastComponent = above;
        if (lastComponent instanceof Separator)
            lastComponent.setVisible(false);
    }


    @Deprecated
    public final AbstractButton get(ActionListener actionListener) {
        int n = getComponentCount();
        for (int i = 0; i < n; i++) {
            Component comp = getComponent(i);
            if (comp instanceof JDropDownButton) {
                JDropDownButton dropDownButton = (JDropDownButton) comp;
                AbstractButton button = dropDownButton.getDropDownButtonModel().getMenuItem(actionListener);
                if (button != null)
                    return button;
            }

            if (comp instanceof JDropDownToggleButton) {
                JDropDownToggleButton dropDownToggleButton = (JDropDownToggleButton) comp;
                AbstractButton button = dropDownToggleButton.getDropDownButtonModel().getMenuItem(actionListener);
                if (button != null)
                    return button;
            }

            if (comp instanceof AbstractButton) {
                AbstractButton button = (AbstractButton) comp;
                EventListener[] actionListeners = button.getListeners(ActionListener.class);
                if (actionListeners.length == 0)
                    continue;
                EventListener al = actionListeners[0];
                if (al instanceof ActionListenerDecorator && ((ActionListenerDecorator) al).getActionListener() == actionListener)
                    return button;
                if (al == actionListener)
                    return button;
            }
        }
        return null;
    }

    // Without a root pane nothing is bound. Otherwise the stroke is first removed from every input
    // map of the root pane and its descendants, so this binding is the only one left.
    public final void registerKeyboardAction(KeyStrokeProvider keyStrokeProvider, int condition, ActionListener actionListener) {
        if (rootPane == null)
            return;

        KeyStroke keyStroke = keyStrokeProvider.getKeyStroke();
        removeKeyStroke(rootPane, keyStroke);

        // The listener object serves as the action key, which ties this input map entry to the
        // action map entry made below.
        rootPane.getInputMap(condition).put(keyStroke, actionListener);

        int modifiers = keyStroke.getModifiers();
        // also bind the AltGr variant of an Alt key stroke
        if ((modifiers & InputEvent.ALT_DOWN_MASK) != 0) {
            // For example, Alt+S is also bound as AltGr+S with the same other modifiers, both
            // leading to the same action.
            keyStroke = KeyStroke.getKeyStroke(keyStroke.getKeyCode(), (modifiers & ~InputEvent.ALT_DOWN_MASK) | InputEvent.ALT_GRAPH_DOWN_MASK);
            removeKeyStroke(rootPane, keyStroke);
            rootPane.getInputMap(condition).put(keyStroke, actionListener);
        }
        // The button is looked up on each key press, so a button added after registration is still
        // found; when none matches, the listener always runs.
        ActionAdapter actionAdapter = new ActionAdapter(event -> {
            AbstractButton button = get(actionListener);
            // A key press does not go through the button, so a matching enabled and visible toggle
            // button's selection is flipped here.
            if (button instanceof JToggleButton && button.isEnabled() && button.isVisible()) {
                button.setSelected(!button.isSelected());
            }
            if (button != null && !button.isEnabled())
                return;

            if (button != null && !button.isVisible())
                return;

            actionListener.actionPerformed(event);
        });

        rootPane.getActionMap().put(actionListener, actionAdapter);
    }


    @SuppressWarnings("deprecation")
    private static void removeKeyStroke(JComponent comp, KeyStroke keyStroke) {
        Object actionName = null;
        if (keyStroke != null) {
            actionName = comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(keyStroke);
        }
        comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(keyStroke);
        if (actionName == null && keyStroke != null) {
            actionName = comp.getInputMap(JComponent.WHEN_FOCUSED).get(keyStroke);
        }
        comp.getInputMap(JComponent.WHEN_FOCUSED).remove(keyStroke);
        if (actionName == null && keyStroke != null) {
            actionName = comp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(keyStroke);
        }
        comp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).remove(keyStroke);
        if (actionName != null) {
            log.debug("duplicate key binding found in {} for: {}", comp, keyStroke);
        }

        int n = comp.getComponentCount();
        for (int i = 0; i < n; i++) {
            Component kid = comp.getComponent(i);
            if (kid instanceof JComponent) {
                JComponent kidComp = (JComponent) kid;
                removeKeyStroke(kidComp, keyStroke);
            }
        }
    }

    // Moves the single reusable resize listener from the old root pane to the new one; passing
    // null detaches it and disables later shortcut registration.
    public final void setRootPane(JComponent rootPane) {
        if (this.rootPane != null)
            this.rootPane.removeComponentListener(resizeListener);

        this.rootPane = rootPane;
        if (this.rootPane != null) {
            if (resizeListener == null)
                resizeListener = getComponentListener();
            this.rootPane.addComponentListener(resizeListener);
        }
    }

    // On a resize of the root pane while the toolbar is visible, the root pane's layout manager
    // lays out the root pane's parent; the other events are ignored.
    private ComponentListener getComponentListener() {
        return new ComponentListener() {
            @Override
            public void componentResized(ComponentEvent e) {
                if (isVisible() && getSize() != getPreferredSize())
                    rootPane.getLayout().layoutContainer(rootPane.getParent());
            }

            @Override
            public void componentMoved(ComponentEvent e) {
            }

            @Override
            public void componentShown(ComponentEvent e) {
            }

            @Override
            public void componentHidden(ComponentEvent e) {
            }
        };
    }


    // Same as the full variant with the border shown.
    public final JDropDownToggleButton addToggleDropDownToggleButton(String icon, String toolTip, KeyStrokeProvider keyStrokeProvider, ActionListener actionListener, boolean selected, String name) {
        return addToggleDropDownToggleButton(icon, toolTip, keyStrokeProvider, actionListener, selected, name, true);
    }


    // The tooltip carries the shortcut text, and the drop-down model takes its icons from the
    // fixed directory "icons" rather than iconDir.
    public final JDropDownToggleButton addToggleDropDownToggleButton(String icon, String toolTip, KeyStrokeProvider keyStrokeProvider, ActionListener actionListener, boolean selected, String name, boolean showBorder) {
        String toolTipAll = toolTip;
        if (keyStrokeProvider != null) {
            toolTipAll += " (" + SwingUtils.getKeyStrokeText(keyStrokeProvider) + ")";
        }

        JDropDownToggleButton toggleDropDownToggleButton = new JDropDownToggleButton(IconUtils.getIcon(iconResourceClass, iconDir, icon), dropDownArrowDimension, buttonDimension, actionListener, toolTipAll, this, selected);

        toggleDropDownToggleButton.setName(name);
        if (!showBorder)
            toggleDropDownToggleButton.setBorder(null);

        final DropDownButtonModel ddbm = toggleDropDownToggleButton.getDropDownButtonModel();
        ddbm.setIconResource(iconResourceClass, "icons");

        add(toggleDropDownToggleButton);

        // The shortcut flips the toggle and then fires through the model, so the key behaves like
        // a click on the toggle part.
        ActionListener argActionListener = e -> {
            toggleDropDownToggleButton.setSelected(!toggleDropDownToggleButton.isSelected());
            ddbm.fireActionEvent(e, actionListener);
        };

        if (keyStrokeProvider != null)
            registerKeyboardAction(keyStrokeProvider, JComponent.WHEN_IN_FOCUSED_WINDOW, argActionListener);
        return (toggleDropDownToggleButton);
    }


    // The shortcut only appears in the tooltip; no key binding is registered for this variant.
    public final JDropDownButton addRadioButtonDropDownButton(String icon, String toolTip, KeyStrokeProvider keyStrokeProvider, ActionListener actionListener) {
        String toolTipAll = toolTip;
        if (keyStrokeProvider != null) {
            toolTipAll += " (" + SwingUtils.getKeyStrokeText(keyStrokeProvider) + ")";
        }

        JDropDownButton dropDownButton = new JDropDownButton(IconUtils.getIcon(iconResourceClass, iconDir, icon), dropDownArrowDimension, buttonDimension, actionListener, toolTipAll, this, true);

        final DropDownButtonModel ddbm = dropDownButton.getDropDownButtonModel();
        ddbm.setIconResource(iconResourceClass, "icons");

        add(dropDownButton);

        return (dropDownButton);
    }

    public final JDropDownButton addDropDownButton(String icon, String toolTip, KeyStrokeProvider keyStrokeProvider, ActionListener actionListener) {
        String toolTipAll = toolTip;
        if (keyStrokeProvider != null) {
            toolTipAll += " (" + SwingUtils.getKeyStrokeText(keyStrokeProvider) + ")";
        }

        JDropDownButton dropDownButton = new JDropDownButton(IconUtils.getIcon(iconResourceClass, iconDir, icon), dropDownArrowDimension, buttonDimension, actionListener, toolTipAll, this, false);

        final DropDownButtonModel ddbm = dropDownButton.getDropDownButtonModel();
        ddbm.setIconResource(iconResourceClass, "icons");

        add(dropDownButton);

        // The shortcut fires through the drop-down model instead of calling the listener directly.
        ActionListener argActionListener = e -> ddbm.fireActionEvent(e, actionListener);

        if (keyStrokeProvider != null)
            registerKeyboardAction(keyStrokeProvider, JComponent.WHEN_IN_FOCUSED_WINDOW, argActionListener);
        return (dropDownButton);
    }

    // Gathers direct toggle-button children, followed by the check-box menu items of each
    // drop-down toggle model, in toolbar order, skipping excluded buttons.
    private AbstractButton[] getSelectionStorableButtons() {
        List<AbstractButton> selectionStorableButtons = new ArrayList<>();
        
        int componentCount = getComponentCount();
        for (int i = 0; i < componentCount; i++) {
            Component component = getComponent(i);
            
            if (component instanceof JToggleButton && !excludeFromToggleStateStorageButtons.contains(component))
                selectionStorableButtons.add((AbstractButton) component);
            
            if (component instanceof JDropDownToggleButton) {
                DropDownButtonModel dropDownToggleButtonModel = ((JDropDownToggleButton) component).getDropDownButtonModel();
                int componentCount1 = dropDownToggleButtonModel.getComponentCount();
                for (int j = 0; j < componentCount1; j++) {
                    Component component1 = dropDownToggleButtonModel.getComponent(j);
                    
                    if (component1 instanceof JCheckBoxMenuItem && !excludeFromToggleStateStorageButtons.contains(component1))
                        selectionStorableButtons.add((AbstractButton) component1);
                }
            }
        }
        
        return selectionStorableButtons.toArray(new AbstractButton[selectionStorableButtons.size()]);
    }
    
    // Keeps the storable buttons whose selection is true according to ButtonUtils and returns
    // their names, for saving and later restoring with selectButtons.
    public final String[] getSelectedButtonNames() {
        return ButtonUtils.getNames(ButtonUtils.getButtons(getSelectionStorableButtons(), true));
    }
    
    public final String[] getDeselectedButtonNames() {
        return ButtonUtils.getNames(ButtonUtils.getButtons(getSelectionStorableButtons(), false));
    }
    
    // Names with no matching storable button have no effect here.
    public final void selectButtons(String[] names) {
        ButtonUtils.setSelected(ButtonUtils.getButtons(getSelectionStorableButtons(), names), true);
    }
    
    public final void deselectButtons(String[] names) {
        ButtonUtils.setSelected(ButtonUtils.getButtons(getSelectionStorableButtons(), names), false);
    }
    
    // A null button is ignored; exclusion only affects name lists built after this call.
    public final void excludeFromToggleStatusStorage(AbstractButton button) {
        if (button != null)
            excludeFromToggleStateStorageButtons.add(button);
    }
}
