/*
 * JDialog whose dispose takes effect at most once and, outside unit tests, runs on the event
 * dispatch thread; isDisposed reports whether dispose has been requested. Focus changes on the
 * window also hide any visible tool tip. The constructors only pass their arguments on.
 */
package nl.ixvodex.util.swing;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.GraphicsConfiguration;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.ToolTipManager;

import nl.ixvodex.util.Disposable;
import nl.ixvodex.util.SystemUtils;
import nl.ixvodex.util.ThreadUtils;

public class JDisposableDialog extends JDialog implements Disposable {

    private final AtomicBoolean disposed = new AtomicBoolean(false);
    
    public JDisposableDialog() {
    }

    /**
     * true selects DEFAULT_MODALITY_TYPE and false a modeless dialog.
     */
    public JDisposableDialog(Window owner, boolean modal) {
        super(owner, modal ? DEFAULT_MODALITY_TYPE : Dialog.ModalityType.MODELESS);
    }

    public JDisposableDialog(Window owner, String title, boolean modal) {
        super(owner, title, modal ? DEFAULT_MODALITY_TYPE : Dialog.ModalityType.MODELESS);
    }

    public JDisposableDialog(Window owner) {
        super(owner);
    }

    public JDisposableDialog(Window owner, final ModalityType modality) {
        super(owner, modality);
    }

    public JDisposableDialog(Window owner, String title) {
        super(owner, title);
    }

    public JDisposableDialog(Window owner, String title, final ModalityType modality) {
        super(owner, title, modality);
    }

    public JDisposableDialog(final Window owner, final String title, final ModalityType modalityType, final GraphicsConfiguration gc) {
        super(owner, title, modalityType, gc);
    }

    @Override
    protected final void processWindowFocusEvent(WindowEvent e) {
        // hide any visible tool tip
        ToolTipManager.sharedInstance().mousePressed(null);
        super.processWindowFocusEvent(e);
    }

    /**
     * getAndSet makes a second or concurrent call return at once. Off the event dispatch thread
     * the real dispose is queued there, except under unit tests, where it runs directly on the
     * calling thread.
     */
    @Override
    public void dispose() {
        if (disposed.getAndSet(true))
            return;
        if (ThreadUtils.isEventDispatchThread() || SystemUtils.isUnitTestRunning())
            super.dispose();
        else
            EventQueue.invokeLater(super::dispose);
    }
    
    /**
     * Becomes true at the first dispose call, which may be before the queued dispose has run.
     */
    public final boolean isDisposed() {
        return disposed.get();
    }
}
