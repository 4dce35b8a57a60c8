/*
 * Forwards only plain movement events to a Listener, so a lambda can serve as a
 * MouseMotionListener that ignores drags.
 */
package nl.ixvodex.util.swing;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import nl.ixvodex.util.Listener;

public final class MouseMovedAdapter implements MouseMotionListener {

    private final Listener<MouseEvent> listener;

    public MouseMovedAdapter(Listener<MouseEvent> listener) {
        this.listener = listener;
    }

    @Override
    public void mouseMoved(MouseEvent mouseEvent) {
        listener.performed(mouseEvent);
    }

    @Override
    public void mouseDragged(MouseEvent e) {
    }
}
