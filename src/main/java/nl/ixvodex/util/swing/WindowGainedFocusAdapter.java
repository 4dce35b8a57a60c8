/*
 * Forwards windowGainedFocus to a Listener; that event comes through WindowFocusListener, so the
 * adapter must be added with addWindowFocusListener, not addWindowListener.
 */
package nl.ixvodex.util.swing;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import nl.ixvodex.util.Listener;

public final class WindowGainedFocusAdapter extends WindowAdapter {

    private final Listener<WindowEvent> listener;

    public WindowGainedFocusAdapter(Listener<WindowEvent> listener) {
        this.listener = listener;
    }

    @Override
    public void windowGainedFocus(WindowEvent event) {
        listener.performed(event);
    }
}
