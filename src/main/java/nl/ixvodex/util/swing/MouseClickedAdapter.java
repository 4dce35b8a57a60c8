package nl.ixvodex.util.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import nl.ixvodex.util.Listener;

/**
 * Forwards only mouse-clicked events to the listener; other mouse events do nothing.
 */
public final class MouseClickedAdapter extends MouseAdapter {

    private final Listener<MouseEvent> listener;

    public MouseClickedAdapter(Listener<MouseEvent> listener) {
        this.listener = listener;
    }

    @Override
    public void mouseClicked(MouseEvent event) {
        listener.performed(event);
    }
}
