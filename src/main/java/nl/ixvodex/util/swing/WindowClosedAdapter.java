/*
 * Forwards only windowClosed, which follows disposal of the window, to a Listener so a lambda can
 * handle it; other window events are ignored.
 */
package nl.ixvodex.util.swing;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import nl.ixvodex.util.Listener;

public final class WindowClosedAdapter extends WindowAdapter {

    private final Listener<WindowEvent> listener;

    public WindowClosedAdapter(Listener<WindowEvent> listener) {
        this.listener = listener;
    }

    @Override
    public void windowClosed(WindowEvent event) {
        listener.performed(event);
    }
}
