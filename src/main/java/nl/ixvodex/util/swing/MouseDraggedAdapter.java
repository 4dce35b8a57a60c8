/*
 * Forwards only drag events to a Listener, so a lambda can serve as a MouseMotionListener that
 * ignores plain movement.
 */
package nl.ixvodex.util.swing;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import nl.ixvodex.util.Listener;

public final class MouseDraggedAdapter implements MouseMotionListener {

    private final Listener<MouseEvent> listener;

    public MouseDraggedAdapter(Listener<MouseEvent> listener) {
        this.listener = listener;
    }

    @Override
    public void mouseDragged(MouseEvent mouseEvent) {
        listener.performed(mouseEvent);
    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }
}
