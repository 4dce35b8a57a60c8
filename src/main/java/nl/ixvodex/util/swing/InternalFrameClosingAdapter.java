/*
 * Forwards only the internal-frame-closing callback, sent when closing is requested, to the given
 * Listener; all other callbacks do nothing.
 */
package nl.ixvodex.util.swing;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import nl.ixvodex.util.Listener;

public final class InternalFrameClosingAdapter extends InternalFrameAdapter {
    private final Listener<InternalFrameEvent> listener;

    public InternalFrameClosingAdapter(final Listener<InternalFrameEvent> listener) {
        this.listener = listener;
    }

    public void internalFrameClosing(final InternalFrameEvent e) {
        this.listener.performed(e);
    }
}
