package nl.ixvodex.util.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import nl.ixvodex.util.Listener;

/**
 * Forwards only mouse-pressed events to the listener; other mouse events do nothing.
 */
public final class MousePressedAdapter extends MouseAdapter {

    private final Listener<MouseEvent> listener;

    public MousePressedAdapter(Listener<MouseEvent> listener) {
        this.listener = listener;
    }

    @Override
    public void mousePressed(MouseEvent event) {
        listener.performed(event);
    }
}
