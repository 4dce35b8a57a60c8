package nl.ixvodex.util.swing;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.table.TableCellEditor;

import nl.ixvodex.util.Timeout;

public class JTablePlus extends JTable {

    /**
     * One important difference with JTable is that JTable is not closed when the
     * editor loses the focus, what is the case with JSpinner for example, when clicking
     * outside of the editor or with keyboard TAB.
     */
    private Component editorComponent = null;
    /**
     * True only inside editCellAt when typing started the edit. getValueAt then returns "" so the
     * editor opens empty and the keystroke replaces the value.
     */
    private boolean overwriteValue = false;
    private ActionListener startEditActionListener = null;
    private boolean doOverwrite = false;
    private Timeout editTimeout = Timeout.EXPIRED;

    @Override
    protected final void initializeLocalVars() {
        super.initializeLocalVars();
        // Important to leave the edit cell with tab or ctr-tab key or else data
        // may be lost. Too bad this setting is private boolean rather than
        // overrulable method.
        this.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    }

    @Override
    protected final boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
        // Consuming the event stops ancestors from also acting on Escape after the edit is
        // cancelled.
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE && (isEditing())) {
            getCellEditor().cancelCellEditing();
            e.consume();
            return true;
        }
        // Keys with no table binding mean typing. Ctrl, Alt and action keys such as arrows or
        // F-keys return false without starting an edit.
        if (null == this.getActionForKeyStroke(ks)) {
            if (e.isControlDown()) { // Ctrl pressed: no overwriting
                return false;
            }
            if (e.isAltDown()) {
                return false;
            }
            if (e.isActionKey()) {
                return false;
            }
            doOverwrite = true;
        }
        boolean invoked = super.processKeyBinding(ks, e, condition, pressed);
        // Cleared right after dispatch so edits started by mouse keep the existing value.
        doOverwrite = false;
        return invoked;
    }

    private final Runnable requestFocusRunnable = () -> {
        if (editorComponent == null) return;
        if (editorComponent instanceof JTextField) {
            JTextField field = (JTextField) editorComponent;
            // An empty selection at the end places the caret after the text. This runs later so
            // the editor already holds its value.
            field.select(field.getText().length(), field.getText().length());
        }
    };

    @Override
    public final boolean editCellAt(int row, int column) {
        return editCellAt(row, column, null);
    }

    @Override
    public final boolean editCellAt(int row, int column, EventObject e) {
        if (doOverwrite) {
            overwriteValue = true;
        }
        boolean editing = super.editCellAt(row, column, e);
        // In overwrite mode focus is not moved into the editor.
        if (editorComponent != null && !overwriteValue) {
            editorComponent.requestFocusInWindow();
        }
        // Put the caret at the end of a text field editor later on the event queue
        EventQueue.invokeLater(requestFocusRunnable);
        // Only notify the listener when editing has started
        if (editing && startEditActionListener != null) {
            startEditActionListener.actionPerformed(new ActionEvent(this, 0, "start edit"));
        }
        // Cleared after the editor has read its value, so cells read normally again.
        overwriteValue = false;
        // 30000 ms, or 30 seconds, restarted on every call even when editing did not start.
        editTimeout = Timeout.start(30000);
        return editing;
    }

    public final boolean isEditingForLessThanThirtySeconds() {
        if (!isEditing()) return false;
        return editTimeout.isTimeLeft();
    }

    @Override
    public final Component prepareEditor(TableCellEditor editor, int row, int column) {
        editorComponent = super.prepareEditor(editor, row, column);
        return editorComponent;
    }

    @Override
    public final Object getValueAt(int row, int column) {
        if (overwriteValue) return "";
        return super.getValueAt(row, column);
    }

    public final ActionListener getStartEditActionListener() {
        return startEditActionListener;
    }

    public final void setStartEditActionListener(ActionListener actionListener) {
        startEditActionListener = actionListener;
    }
}
