package nl.ixvodex.util.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import nl.ixvodex.util.Listener;

/**
 * Forwards only mouse-released events to the listener; other mouse events do nothing.
 */
public final class MouseReleasedAdapter extends MouseAdapter {

    private final Listener<MouseEvent> listener;

    public MouseReleasedAdapter(Listener<MouseEvent> listener) {
        this.listener = listener;
    }

    @Override
    public void mouseReleased(MouseEvent event) {
        listener.performed(event);
    }
}
