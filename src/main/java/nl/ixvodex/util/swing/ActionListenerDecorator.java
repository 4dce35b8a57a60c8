/*
 * Forwards action events unchanged to the wrapped listener. When RELEASE_MODE is false it also
 * records the stack of the thread that built the decorator, so the listener's registration point
 * can be read back.
 */
package nl.ixvodex.util.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import nl.ixvodex.util.SystemUtils;

public class ActionListenerDecorator implements ActionListener {
    /**
     * True when SystemUtils.getJarFile returns non-null for this class; it is fixed once, when the
     * class loads.
     */
    public static final boolean RELEASE_MODE = SystemUtils.getJarFile(ActionListenerDecorator.class) != null;

    private final ActionListener actionListener;
    private final StackTraceElement[] stackTrace;

    public ActionListenerDecorator(ActionListener actionListener) {
        this.actionListener = actionListener;
        // In release mode no stack is captured and getStackTrace returns null, so callers must
        // handle null.
        this.stackTrace = RELEASE_MODE ? null : Thread.currentThread().getStackTrace();
    }

    public void actionPerformed(ActionEvent e) {
        actionListener.actionPerformed(e);
    }

    public StackTraceElement[] getStackTrace() {
        return stackTrace;
    }

    public ActionListener getActionListener() {
        return actionListener;
    }
}
