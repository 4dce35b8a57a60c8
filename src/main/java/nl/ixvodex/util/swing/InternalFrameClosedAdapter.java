/*
 * Forwards only the internal-frame-closed callback, sent after the frame has closed, to the given
 * Listener; all other callbacks do nothing.
 */
package nl.ixvodex.util.swing;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import nl.ixvodex.util.Listener;

public final class InternalFrameClosedAdapter extends InternalFrameAdapter {
    private final Listener<InternalFrameEvent> listener;

    public InternalFrameClosedAdapter(final Listener<InternalFrameEvent> listener) {
        this.listener = listener;
    }

    public void internalFrameClosed(final InternalFrameEvent e) {
        listener.performed(e);
    }
}
