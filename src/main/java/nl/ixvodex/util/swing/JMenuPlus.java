/*
 * Extends JMenu so that its drop-down is a JPopupMenuPlus: createWinListener builds that popup,
 * copies the icon settings and keyboard flag onto it, turns its number prefixes off, and writes it
 * into JMenu's own popupMenu field through a stored field offset. The add overloads and
 * addSeparator then forward to that popup, so items get the popup's icon lookup, listener wrapping
 * and keyboard registration. The component passed to the constructor is kept apart from the
 * popup's invoker, which is this menu.
 */
package nl.ixvodex.util.swing;

import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.ReflectionUtils;

public final class JMenuPlus extends JMenu {

    /**
     * Component the whole menu tree belongs to; JPopupMenuPlus reads it through getInvoker to bind
     * item accelerators there instead of on this menu.
     */
    private final Component invoker;
    private final Class<?> iconResourceClass;
    private final String iconDir;
    private boolean globalKeyboardAccelerators = false;
    /**
     * Offset of JMenu's private popupMenu field, resolved once when the class loads;
     * createWinListener writes the replacement popup at this offset.
     */
    private static final long POPUP_MENU_FIELD_OFF_SET = ExceptionUtils.uncheck(() -> ReflectionUtils.getFieldOffset(JMenu.class.getDeclaredField("popupMenu")));

    public JMenuPlus(String text, Component invoker, Class<?> iconResourceClass, String iconDir) {
        MnemonicUtils.setTextAndMnemonic(this, text);
        this.invoker = invoker;
        this.iconResourceClass = iconResourceClass;
        this.iconDir = iconDir;
    }

    public JMenuItem add(String text, ActionListener actionListener) {
        return add(text, null, null, actionListener);
    }

    public JMenuItem add(String text, boolean selected, ActionListener actionListener) {
        JMenuItem item = MnemonicUtils.createCheckBoxMenuItem(text, selected);
        if (actionListener != null) item.addActionListener(new ActionListenerDecorator(actionListener));
        return add(item);
    }

    public boolean isGlobalKeyboardAccelerators() {
        return globalKeyboardAccelerators;
    }

    public void setGlobalKeyboardAccelerators(boolean globalKeyboardAccelerators) {
        this.globalKeyboardAccelerators = globalKeyboardAccelerators;
        // getPopupMenu builds the popup if it does not exist yet, so the flag reaches the popup
        // now, and the field keeps it for createWinListener to read.
        getPopupMenu().setGlobalKeyboardAccelerators(globalKeyboardAccelerators);
    }

    @Override
    public JPopupMenuPlus getPopupMenu() {
        // The cast holds only because createWinListener has put a JPopupMenuPlus in place of the
        // plain popup before it is returned.
        return (JPopupMenuPlus) super.getPopupMenu();
    }

    public JMenuItem add(String text, KeyStrokeProvider keyStrokeProvider, ActionListener actionListener) {
        return getPopupMenu().add(text, keyStrokeProvider, actionListener);
    }

    public JMenuItem add(String text, KeyStrokeProvider keyStrokeProvider, boolean selected, ActionListener actionListener) {
        return getPopupMenu().add(text, keyStrokeProvider, selected, actionListener);
    }

    public JMenuItem add(String text, ActionListener actionListener, String toolTipText) {
        return getPopupMenu().add(text, actionListener, toolTipText);
    }

    public JMenuItem add(String text, KeyStrokeProvider keyStrokeProvider, String iconName, ActionListener actionListener) {
        return getPopupMenu().add(text, keyStrokeProvider, iconName, actionListener);
    }

    public JMenuItem add(JMenuItem item, KeyStrokeProvider keyStrokeProvider, String iconName, ActionListener actionListener) {
        return getPopupMenu().add(item, keyStrokeProvider, iconName, actionListener);
    }

    @Override
    public JMenuItem add(JMenuItem item) {
        return getPopupMenu().add(item);
    }

    @Override
    public void addSeparator() {
        getPopupMenu().addSeparator();
    }

    public JMenu addMenu(String text) {
        return getPopupMenu().addMenu(text);
    }

    @Override
    public Component add(Component component) {
        return getPopupMenu().add(component);
    }

    @Override
    protected WinListener createWinListener(JPopupMenu p) {
        JPopupMenuPlus plus = new JPopupMenuPlus();
        plus.setGlobalKeyboardAccelerators(globalKeyboardAccelerators);
        plus.setIconResource(iconResourceClass, iconDir);
        plus.setInvoker(this);
        // Items of a submenu get no leading number and no number mnemonic.
        plus.setTextPrefixedWithNumber(false);
        // Replaces the plain popup that JMenu has just created, so later getPopupMenu calls return
        // this one.
        ReflectionUtils.put(this, POPUP_MENU_FIELD_OFF_SET, plus);
        return super.createWinListener(plus);
    }

    public Component getInvoker() {
        return invoker;
    }
}
