/*
 * Turns label strings with an ampersand marker into Swing text plus a keyboard mnemonic, and
 * builds buttons, menu items, labels and tabs from such strings. Every method looks only at the
 * first '&': the character after it becomes the mnemonic, and the '&' itself is dropped from the
 * shown text. A string with no '&', or with '&' only as its last character, is shown unchanged and
 * gets no mnemonic. The create methods construct an empty component and route the text through the
 * matching setTextAndMnemonic overload.
 */
package nl.ixvodex.util.swing;

import java.awt.Component;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;

public final class MnemonicUtils {
    private MnemonicUtils() { }

    /**
     * Null text clears both the text and the mnemonic. For "Save &As" the button shows "Save As"
     * and gets mnemonic 'A'. For "Total&" the text stays "Total&" and the mnemonic is cleared with
     * 0. Only the first '&' is consumed, so "A&&B" shows "A&B" with '&' as the mnemonic character.
     */
    public static void setTextAndMnemonic(AbstractButton button, String text) {
        if (text == null) {
            button.setText(null);
            button.setMnemonic(0);
            return;
        }

        int mnemonicPos = text.indexOf('&');
        if (mnemonicPos == -1 || mnemonicPos == text.length() - 1) {
            button.setText(text);
            button.setMnemonic(0);
            return;
        }

        button.setText(text.substring(0, mnemonicPos) + text.substring(mnemonicPos + 1));
        button.setMnemonic(text.charAt(mnemonicPos + 1));
    }

    /**
     * Label counterpart of the button overload that sets the displayed mnemonic. Unlike that
     * overload it has no null check, so text must not be null.
     */
    public static void setTextAndMnemonic(JLabel label, String text) {
        int mnemonicPos = text.indexOf('&');
        if (mnemonicPos == -1 || mnemonicPos == text.length() - 1) {
            label.setText(text);
            label.setDisplayedMnemonic(0);
            return;
        }

        label.setText(text.substring(0, mnemonicPos) + text.substring(mnemonicPos + 1));
        label.setDisplayedMnemonic(text.charAt(mnemonicPos + 1));
    }

    public static JButton createButton(String text) {
        JButton button = new JButton();
        setTextAndMnemonic(button, text);
        return button;
    }

    public static JToggleButton createToggleButton(String text) {
        JToggleButton button = new JToggleButton();
        setTextAndMnemonic(button, text);
        return button;
    }

    public static JRadioButton createRadioButton(String text) {
        JRadioButton rb = new JRadioButton();
        setTextAndMnemonic(rb, text);
        return rb;
    }

    public static JRadioButton createRadioButton(String text, boolean selected) {
        JRadioButton rb = createRadioButton(text);
        rb.setSelected(selected);
        return rb;
    }

    public static JCheckBox createCheckBox(String text) {
        JCheckBox cb = new JCheckBox();
        setTextAndMnemonic(cb, text);
        return cb;
    }

    public static JMenuItem createMenuItem(String text) {
        JMenuItem mi = new JMenuItem();
        setTextAndMnemonic(mi, text);
        return mi;
    }

    /**
     * Declared as JMenuItem, but the instance is a JCheckBoxMenuItem whose selection is set after
     * its text.
     */
    public static JMenuItem createCheckBoxMenuItem(String text, boolean selected) {
        JCheckBoxMenuItem mi = new JCheckBoxMenuItem();
        setTextAndMnemonic(mi, text);
        mi.setSelected(selected);
        return mi;
    }

    public static JMenu createMenu(String text) {
        JMenu m = new JMenu();
        setTextAndMnemonic(m, text);
        return m;
    }


    public static JButton createButton(String text, Icon icon) {
        JButton button = createButton(text);
        button.setIcon(icon);
        return button;
    }

    public static JCheckBox createCheckBox(String text, boolean selected) {
        JCheckBox cb = createCheckBox(text);
        cb.setSelected(selected);
        return cb;
    }

    public static JLabel createLabel(String text) {
        JLabel label = new JLabel();
        setTextAndMnemonic(label, text);
        return label;
    }

    public static JLabel createLabel(String text, int horizontalAlignment) {
        JLabel label = createLabel(text);
        label.setHorizontalAlignment(horizontalAlignment);
        return label;
    }

    /**
     * Gives the text that setTextAndMnemonic would display, so "&File" becomes "File".
     */
    public static String removeMnemonic(String text) {
        int mnemonicPos = text.indexOf('&');
        return mnemonicPos != -1 && mnemonicPos != text.length() - 1
                ? text.substring(0, mnemonicPos) + text.substring(mnemonicPos + 1)
                : text;
    }

    /**
     * Returns the mnemonic character, or the char value 0 when there is none; "&File" gives 'F'.
     */
    public static char getMnemonic(String text) {
        int mnemonicPos = text.indexOf('&');
        return mnemonicPos != -1 && mnemonicPos != text.length() - 1
                ? text.charAt(mnemonicPos + 1)
                : 0;
    }

    /**
     * Same as the other addTab, with the component and title arguments swapped.
     */
    public static void addTab(JTabbedPane tabbedPane, Component component, String title) {
        addTab(tabbedPane, title, component);
    }

    public static void addTab(JTabbedPane tabbedPane, String title, Component component) {
        int mnemonicPos = title.indexOf('&');
        if (mnemonicPos == -1 || mnemonicPos == title.length() - 1) {
            tabbedPane.add(title, component);
            return;
        }

        tabbedPane.add(title.substring(0, mnemonicPos) + title.substring(mnemonicPos + 1), component);
        // add appends the tab, so the new tab sits at getTabCount() - 1. The character is
        // converted to a key code because setMnemonicAt takes a key code, not a char.
        tabbedPane.setMnemonicAt(tabbedPane.getTabCount() - 1, KeyEvent.getExtendedKeyCodeForChar(title.charAt(mnemonicPos + 1)));
    }

    public static void insertTab(JTabbedPane tabbedPane, String title, Component component, int index) {
        int mnemonicPos = title.indexOf('&');
        if (mnemonicPos == -1 || mnemonicPos == title.length() - 1) {
            tabbedPane.insertTab(title, null, component, null, index);
            return;
        }

        tabbedPane.insertTab(title.substring(0, mnemonicPos) + title.substring(mnemonicPos + 1), null, component, null, index);
        // The mnemonic goes to index, which the new tab occupies once insertTab has run.
        tabbedPane.setMnemonicAt(index, KeyEvent.getExtendedKeyCodeForChar(title.charAt(mnemonicPos + 1)));
    }
}
