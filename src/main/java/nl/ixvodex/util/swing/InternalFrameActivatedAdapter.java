/*
 * Forwards only the internal-frame-activated callback to the given Listener; every other
 * InternalFrameAdapter callback keeps its empty inherited body.
 */
package nl.ixvodex.util.swing;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import nl.ixvodex.util.Listener;

public final class InternalFrameActivatedAdapter extends InternalFrameAdapter {
    private final Listener<InternalFrameEvent> listener;

    public InternalFrameActivatedAdapter(final Listener<InternalFrameEvent> listener) {
        this.listener = listener;
    }

    public void internalFrameActivated(final InternalFrameEvent e) {
        listener.performed(e);
    }
}
