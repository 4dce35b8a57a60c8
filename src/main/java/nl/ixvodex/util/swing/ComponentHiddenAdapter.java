package nl.ixvodex.util.swing;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import nl.ixvodex.util.Listener;

/**
 * Forwards only componentHidden events to the listener. Resize, move and show events are dropped.
 */
public final class ComponentHiddenAdapter implements ComponentListener {
  private final Listener<ComponentEvent> listener;

  public ComponentHiddenAdapter(Listener<ComponentEvent> listener) {
    this.listener = listener;
  }

  public void componentResized(ComponentEvent e) {
  }

  public void componentMoved(ComponentEvent e) {
  }

  public void componentShown(ComponentEvent e) {
  }

  public void componentHidden(ComponentEvent e) {
    listener.performed(e);
  }
}
