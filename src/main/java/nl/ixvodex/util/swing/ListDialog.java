/*
 * Shows a modal dialog in which the user picks one or more values from a list, and returns the
 * choice. The constructor builds the list, sizes the scroll pane from text widths and wires OK,
 * Cancel, window closing and double-click; each static showListDialog builds, packs and positions
 * the dialog, blocks on setVisible(true), then reads the selection from the options list. Cancel
 * clears the selection before disposing, so a cancelled dialog yields null or an empty array.
 */
package nl.ixvodex.util.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Array;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

import nl.ixvodex.util.WindowUtils;

public final class ListDialog<T> extends JDisposableDialog {

    /**
     * The selection held by this list is the dialog's result, read by the static methods after the
     * modal dialog has closed.
     */
    private final JList<T> options;

    private ListDialog(Frame owner, String title, String message, String cancelButtonText, String okButtonText, T[] values, T initialSelectedValue, int selectionMode) {
        super(owner, title, true); // true for modal

        JButton cancel = new JButton(cancelButtonText);
        cancel.addActionListener(ev -> cancel());
        // Closing the window goes through cancel() too, so it also clears the selection instead of
        // returning whatever row was highlighted.
        addWindowListener(new WindowClosingAdapter(windowEvent -> cancel()));

        final JButton ok = new JButton(okButtonText);
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                // With no selected row, OK keeps the dialog open and shows an error, so closing
                // through OK always leaves a selection.
                if (options.getSelectedValue() == null) {
                    JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent((ListDialog.this)), "Please select one of the options", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                setVisible(false);
                dispose();
            }
        });

        // Pressing Enter triggers OK and its empty-selection check.
        getRootPane().setDefaultButton(ok);

        options = new JList<T>(values);
        options.setSelectionMode(selectionMode);
        options.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    // A double-click acts like pressing OK, through the same listener.
                    ok.doClick();
                }
            }
        });
        Font font = options.getFont();
        FontMetrics fontMetrics = options.getFontMetrics(font);

        int rowHeight = fontMetrics.getHeight();
        // Width comes from the widest of title, message and every item text, so no text is cut off
        // until the cap below applies.
        int maxWidth = Math.max(fontMetrics.stringWidth(title), fontMetrics.stringWidth(message));
        for (final T object : values) {
            int width = fontMetrics.stringWidth(String.valueOf(object));
            if (width > maxWidth) maxWidth = width;
        }
        Integer scrollBarWidth = (Integer) UIManager.get("ScrollBar.width");
        // Falls back to 24 pixels when the look and feel supplies no scroll bar width.
        if (scrollBarWidth == null) scrollBarWidth = 24;

        JScrollPane scrollPane = new JScrollPane(options);
        // For example, with rowHeight 16, 10 values and a scroll bar width of 24, the height is
        // 16*10 + 2*24 = 208. The width is maxWidth + 96. The size is capped at 640 by 480, beyond
        // which the list scrolls.
        scrollPane.setPreferredSize(new Dimension(Math.min(640, maxWidth + 4 * scrollBarWidth), Math.min(480, rowHeight * values.length + 2 * scrollBarWidth)));

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(BorderLayout.NORTH, new JLabel(message));
        panel.add(BorderLayout.CENTER, scrollPane);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
        buttonPane.add(ok);
        buttonPane.add(cancel);

        Container contentPane = getContentPane();
        contentPane.add(panel, BorderLayout.CENTER);

        JPanel bottom = new JPanel();
        contentPane.add(bottom, BorderLayout.SOUTH);
        bottom.add(buttonPane);

        if (initialSelectedValue != null) {
            options.setSelectedValue(initialSelectedValue, true);
        } else {
            // With no initial value the first row is preselected, so OK works straight away.
            options.setSelectionInterval(0, 0);
        }
    }

    public void cancel() {
        setVisible(false);
        // Clearing the selection is what makes the callers return null or an empty array after a
        // cancel.
        options.getSelectionModel().clearSelection();
        dispose();
    }

    public static <T> T showListDialog(Component parentComponent, String title, String message, String cancelButtonText, String okButtonText, T[] values, T initialSelectedValue) {
        // An empty values array is rejected before any window is built.
        if (values.length < 1) throw new IllegalStateException("Wrong amount of options in ListDialog");

        Frame frame = JOptionPane.getFrameForComponent(parentComponent);
        ListDialog<T> listDialog = new ListDialog<T>(frame, title, message, cancelButtonText, okButtonText, values, initialSelectedValue, ListSelectionModel.SINGLE_SELECTION);
        if (frame != null) listDialog.setIconImages(frame.getIconImages());

        listDialog.pack();
        if (parentComponent != null)
            listDialog.setLocationRelativeTo(parentComponent);
        else
            WindowUtils.centerToScreen(listDialog);

        // The dialog is modal, so this call blocks until OK or cancel hides it.
        listDialog.setVisible(true);

        // Returns null when the dialog was cancelled.
        return listDialog.options.getSelectedValue();
    }


    @SuppressWarnings("unchecked")
    public static <T> T[] showListDialog(Component parentComponent, String title, String message, String cancelButtonText, String okButtonText, T[] values, T initialSelectedValue, int selectionMode, Class<T> tClass) {
        if (values.length < 1) throw new IllegalStateException("Wrong amount of options in ListDialog");

        Frame frame = JOptionPane.getFrameForComponent(parentComponent);
        ListDialog<T> listDialog = new ListDialog<T>(frame, title, message, cancelButtonText, okButtonText, values, initialSelectedValue, selectionMode);
        if (frame != null) listDialog.setIconImages(frame.getIconImages());

        listDialog.pack();
        if (parentComponent != null)
            listDialog.setLocationRelativeTo(parentComponent);
        else
            WindowUtils.centerToScreen(listDialog);

        listDialog.setVisible(true);

        List<T> selectedValues = listDialog.options.getSelectedValuesList();
        // The array is created reflectively from tClass, because a generic T[] cannot be created
        // directly. It is sized to the selection, so it has zero length after a cancel.
        T[] valuesArray = (T[]) Array.newInstance(tClass, selectedValues.size());
        return selectedValues.toArray(valuesArray);
    }

    /**
     * For testing the user interface
     */
    public static void main(String[] args) {
        String s = showListDialog(null, "label", "0123456789 0123456789 0123456789 0123456789 0123456789", "Cancel", "Ok", new String[]{
        "t1", "t2", "t3", "t4", "t5", "t6", "t7", "t8", "t9", "t10",
        }, null);
        System.out.println(s);
        System.exit(0);
    }
}
