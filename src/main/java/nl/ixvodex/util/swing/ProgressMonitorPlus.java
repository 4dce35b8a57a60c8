/*
 * Shows a progress dialog for long work, built as a JOptionPane holding a message, an optional
 * note label and a progress bar, with OK and Cancel buttons as configured. Callers report progress
 * with setProgress. Until a bar exists, each report checks whether enough time has passed and
 * whether the estimated total run time is long enough, and only then calls show to build the
 * dialog. Later reports update the bar directly. close disposes the dialog and drops the pane and
 * bar, after which isCanceled and isOkPressed return false. Modal dialogs that do not block are
 * made visible on a separate thread so that show returns to the caller.
 */
package nl.ixvodex.util.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import nl.ixvodex.util.ExtendedThread;
import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.Timeout;
import nl.ixvodex.util.WindowUtils;

public final class ProgressMonitorPlus {
    /**
     * Set only by the private constructor when a parent is given: it is the topmost monitor in the
     * chain, whose start time and dialog this one shares.
     */
    private ProgressMonitorPlus root = null;
    /**
     * Volatile because the thread started by show reads it while close may null it from another
     * thread.
     */
    private volatile JDialog dialog = null;
    private JOptionPane pane = null;
    private JProgressBar myBar = null;
    private JLabel noteLabel = null;
    private final Component parentComponent;
    private String note;
    /**
     * Button labels in display order: OK first if shown, Cancel last if cancelable. isCanceled,
     * isOkPressed and windowClosing rely on these positions.
     */
    private Object[] okCancelOption = null;
    private final Object message;
    private final long startMillis;
    private int millisToDecideToPopup = 500;
    private int millisToPopup = 2000;
    private int min;
    private int max;
    /**
     * Last value accepted by setProgress; reports below lastDisp + reportDelta are dropped.
     */
    private int lastDisp = 0;
    /**
     * Minimum step between accepted reports, about one percent of the range and at least 1; for
     * 0..1000 it is 10.
     */
    private int reportDelta;
    private boolean cancelable = true;
    private boolean focusable = true;
    private boolean okButtonVisible = false;
    private boolean modal = false;
    /**
     * Used only together with modal: a modal dialog without block is shown on its own thread
     * instead of the caller's.
     */
    private boolean block = false;
    private boolean indeterminate = false;
    private ExtendedThread thread = null;

    /**
     * Waits until show has stored a dialog or the given thread has ended, polling with short joins
     * on that thread. Throws IllegalStateException unless modal is true.
     */
    public void waitForModalDialog(Thread thread) {
        if (!modal)
            throw new IllegalStateException("Call setModal(true) first");
        while (dialog == null && thread.isAlive())
            ThreadUtils.join(thread, Timeout.start(10L));
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public boolean isOkButtonVisible() {
        return okButtonVisible;
    }

    public void setOkButtonVisible(boolean okButtonVisible) {
        this.okButtonVisible = okButtonVisible;
    }

    public boolean isModal() {
        return modal;
    }

    public void setModal(boolean modal) {
        this.modal = modal;
    }

    public boolean isBlock() {
        return block;
    }

    public void setBlock(boolean block) {
        this.block = block;
    }

    public boolean isFocusable() {
        return focusable;
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public ProgressMonitorPlus(Component parentComponent, Object message, String note, int min, int max) {
        this(parentComponent, message, note, min, max, null);
    }

    /**
     * Without a range the monitor starts indeterminate over 0..100; the first setProgress or
     * setMinimum switches that off.
     */
    public ProgressMonitorPlus(Component parentComponent, Object message, String note) {
        this(parentComponent, message, note, 0, 100, null);
        indeterminate = true;
    }

    /**
     * The empty note still makes show create a note label, so setNote can fill it in later.
     */
    public ProgressMonitorPlus(Component parentComponent, Object message) {
        this(parentComponent, message, "", 0, 100, null);
        indeterminate = true;
    }

    private ProgressMonitorPlus(Component parentComponent,
                                Object message,
                                String note,
                                int min,
                                int max,
                                ProgressMonitorPlus parent) {
        this.min = min;
        this.max = max;
        this.parentComponent = parentComponent;
        reportDelta = (max - min) / 100;
        if (reportDelta < 1) {
            reportDelta = 1;
        }
        this.message = message;
        this.note = note;
        if (parent != null) {
            // Monitors chained through several parents all point at the same first monitor rather
            // than at their direct parent.
            root = parent.root != null ? parent.root : parent;
            startMillis = root.startMillis;
            dialog = root.dialog;
        } else {
            startMillis = System.currentTimeMillis();
        }
    }

    /**
     * Option pane whose dialog takes its modality from the enclosing monitor and closes itself
     * once a button sets the pane's value.
     */
    private class ProgressOptionPane extends JOptionPane {
        ProgressOptionPane(Object message, Object[] options) {
            super(message, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, options, null);
        }

        /**
         * JOptionPane uses this value to wrap long string messages at 60 characters.
         */
        public int getMaxCharactersPerLineCount() {
            return 60;
        }

        public JDialog createDialog(Component parentComponent, String title) {
            final JDialog dialog;

            Frame frame = JOptionPane.getFrameForComponent(parentComponent);
            dialog = new JDialog(frame, title, ProgressMonitorPlus.this.modal);
            Container contentPane = dialog.getContentPane();

            contentPane.setLayout(new BorderLayout());
            contentPane.add(this, BorderLayout.CENTER);
            dialog.pack();
            dialog.setLocationRelativeTo(parentComponent);
            dialog.addWindowListener(new WindowAdapter() {
                boolean gotFocus = false;

                public void windowClosing(WindowEvent we) {
                    // Closing the window counts as Cancel, because Cancel is always the last
                    // option when cancelable is true.
                    if (cancelable)
                        setValue(okCancelOption[okCancelOption.length - 1]);
                }

                public void windowActivated(WindowEvent we) {
                    // Once window gets focus, set initial focus
                    if (!gotFocus) {
                        selectInitialValue();
                        gotFocus = true;
                    }
                }
            });
            // A button press sets VALUE_PROPERTY, which hides and disposes the dialog. The
            // monitor's own dialog field still points at it until close runs.
            addPropertyChangeListener(event -> {
                if (dialog.isVisible()
                        && event.getSource() == this
                        && (event.getPropertyName().equals(VALUE_PROPERTY)
                        || event.getPropertyName().equals(INPUT_VALUE_PROPERTY))) {
                    dialog.setVisible(false);
                    dialog.dispose();
                }
            });
            return dialog;
        }
    }

    public void setProgress(int value) {
        // Any report, even one that is then skipped, ends indeterminate mode for the next show.
        indeterminate = false;
        if (value >= max) {
            value = max;
        }
        // Skips small steps, and also any value lower than the last one accepted.
        if (value < lastDisp + reportDelta) {
            return;
        }
        lastDisp = value;
        if (myBar != null) {
            myBar.setValue(value);
        } else {
            long currentTime = System.currentTimeMillis();
            long elapsedTime = (int) (currentTime - startMillis);

            // Popup check: with min 0 and max 100, a report of 20 after 600 ms estimates 600 * 100
            // / 20 = 3000 ms in total. That reaches the default 2000 and shows the dialog, while a
            // report of 50 at that time estimates 1200 ms and shows nothing.
            if (elapsedTime >= millisToDecideToPopup) {
                int estimatedTime;
                if (value > min) {
                    estimatedTime = (int) (elapsedTime * (max - min) / (value - min));
                } else {
                    // At value == min no rate can be computed, so the estimate is set to
                    // millisToPopup, which always passes the check below.
                    estimatedTime = millisToPopup;
                }
                if (estimatedTime >= millisToPopup) {
                    show();
                }
            }
        }
    }

    public void show() {
        // Disposes any earlier dialog first, so repeated calls replace dialogs rather than stack
        // them.
        close();
        myBar = new JProgressBar();
        myBar.setMinimum(min);
        myBar.setMaximum(max);
        myBar.setValue(lastDisp);
        myBar.setIndeterminate(indeterminate);
        if (note != null) {
            noteLabel = new JLabel(note);
            noteLabel.setPreferredSize(new Dimension(300, 20));
        }
        Object[] display = {message,
                noteLabel,
                myBar,};
        List optionsL = new ArrayList(2);
        if (okButtonVisible) {
            optionsL.add(UIManager.getString("OptionPane.okButtonText"));
        }
        if (cancelable) {
            optionsL.add(UIManager.getString("OptionPane.cancelButtonText"));
        }
        okCancelOption = optionsL.toArray();
        pane = new ProgressOptionPane(display, okCancelOption);
        dialog = pane.createDialog(parentComponent, UIManager.getString("ProgressMonitor.progressText"));
        Window containingWindow = WindowUtils.getContainingWindow(parentComponent);

        if (containingWindow != null)
            dialog.setIconImages(containingWindow.getIconImages());

        // Without cancel the window's close button does nothing, in line with windowClosing, which
        // ignores the event in that case.
        if (!cancelable)
            dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        if (!focusable) {
            dialog.setFocusable(false);
            dialog.setFocusableWindowState(false);
        }

        // setVisible on a modal dialog blocks until the dialog closes, so the dialog is shown on a
        // new thread and show returns at once. Key events on the dialog are consumed.
        if (modal && !block) {
            dialog.addKeyListener(new KeyPressedAdapter(event -> event.consume()));
            dialog.addKeyListener(new KeyReleasedAdapter(event -> event.consume()));
            dialog.addKeyListener(new KeyTypedAdapter(event -> event.consume()));
            thread = ThreadUtils.newThread(
                    new nl.ixvodex.util.function.Runnable<Exception>() {
                        public void run() {
                            JDialog dialog = ProgressMonitorPlus.this.dialog;
                            // close may run before this thread starts; reading the field once here
                            // skips showing a dialog that close has already dropped.
                            if (dialog == null) {
                                return; // already closed
                            }
                            dialog.setVisible(true);
                        }
                    },
                    "_progress monitor " + message);
            thread.start();
        } else {
            dialog.setVisible(true);
        }
    }

    public void close() {
        if (dialog == null)
            return;

        JDialog dialog = this.dialog;
        // The field is cleared before dispose, so the show thread sees null rather than a disposed
        // dialog.
        this.dialog = null;
        dialog.dispose();

        pane = null;
        myBar = null;
    }

    public int getMinimum() {
        return min;
    }

    public void setMinimum(int min) {
        indeterminate = false;
        // Clears lastDisp so reports are accepted again from 0 upward.
        lastDisp = 0;
        this.min = min;
    }

    public int getMaximum() {
        return max;
    }

    public void setMaximum(int max) {
        this.max = max;
        // Recomputes the report step for the new range, using the current min, and keeps an
        // existing bar in step.
        reportDelta = (this.max - min) / 100;
        if (reportDelta < 1) {
            reportDelta = 1;
        }
        if (myBar != null) {
            myBar.setMaximum(this.max);
        }
    }

    /**
     * Returns true if Cancel is pressed.
     * Does generally no apply when closed via ok button or Esc key.
     */
    public boolean isCanceled() {
        // False before show and after close, when pane is null.
        return pane == null
                ? false
                : pane.getValue() != null &&
                (cancelable &&
                        okCancelOption.length >= 1 &&
                        pane.getValue().equals(okCancelOption[okCancelOption.length - 1]));
    }

    /**
     * Returns true if Ok is pressed.
     */
    public boolean isOkPressed() {
        return pane == null
                ? false
                : pane.getValue() != null &&
                (okButtonVisible &&
                        okCancelOption.length >= 1 &&
                        pane.getValue().equals(okCancelOption[0]));
    }

    public void setMillisToDecideToPopup(int millisToDecideToPopup) {
        this.millisToDecideToPopup = millisToDecideToPopup;
    }

    public int getMillisToDecideToPopup() {
        return millisToDecideToPopup;
    }

    public void setMillisToPopup(int millisToPopup) {
        this.millisToPopup = millisToPopup;
    }

    public int getMillisToPopup() {
        return millisToPopup;
    }

    public void setNote(String note) {
        this.note = note;
        if (noteLabel != null) {
            noteLabel.setText(note);
        }
    }

    public String getNote() {
        return note;
    }

    /**
     * Lets lower values through setProgress again, for example when work restarts from the
     * beginning.
     */
    public void reset() {
        lastDisp = 0;
    }

    public boolean isVisible() {
        if (dialog == null) return false;
        return dialog.isVisible();
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
    }

    /**
     * Identity check, like hasThread, that tells whether a given window belongs to this monitor.
     */
    public boolean hasWindow(Window window) {
        return this.dialog == window;
    }

    public boolean hasThread(Thread thread) {
        return this.thread == thread;
    }
}
