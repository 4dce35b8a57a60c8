/*
 * Forwards only windowClosing, sent when the user asks to close the window, to a Listener so a
 * lambda can handle it; other window events are ignored.
 */
package nl.ixvodex.util.swing;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import nl.ixvodex.util.Listener;

public final class WindowClosingAdapter extends WindowAdapter {

    private final Listener<WindowEvent> listener;

    public WindowClosingAdapter(Listener<WindowEvent> listener) {
        this.listener = listener;
    }

    @Override
    public void windowClosing(WindowEvent event) {
        listener.performed(event);
    }
}
