/*
 * JFrame whose dispose takes effect at most once and whose real dispose runs on the event dispatch
 * thread. Focus changes on the frame also hide any visible tool tip.
 */
package nl.ixvodex.util.swing;

import java.awt.EventQueue;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.event.WindowEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFrame;
import javax.swing.ToolTipManager;

import nl.ixvodex.util.Disposable;
import nl.ixvodex.util.ThreadUtils;

public class JDisposableFrame extends JFrame implements Disposable {

    /**
     * Set by the first dispose call; later calls see true and return.
     */
    private final AtomicBoolean disposed = new AtomicBoolean(false);
    
    public JDisposableFrame() throws HeadlessException {
    }

    public JDisposableFrame(GraphicsConfiguration gc) {
        super(gc);
    }

    public JDisposableFrame(String title) throws HeadlessException {
        super(title);
    }

    public JDisposableFrame(String title, GraphicsConfiguration gc) {
        super(title, gc);
    }

    @Override
    protected final void processWindowFocusEvent(WindowEvent e) {
        // hide any visible tool tip
        ToolTipManager.sharedInstance().mousePressed(null);
        super.processWindowFocusEvent(e);
    }

    @Override
    public void dispose() {
        // getAndSet checks and sets the flag in one atomic step, so two threads calling dispose
        // together still dispose the frame once.
        if (disposed.getAndSet(true))
            return;
        // Off the event dispatch thread super.dispose is posted to that thread, so it always runs
        // there.
        if (ThreadUtils.isEventDispatchThread())
            super.dispose();
        else
            EventQueue.invokeLater(super::dispose);
    }
}
