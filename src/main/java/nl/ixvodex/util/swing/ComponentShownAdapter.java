package nl.ixvodex.util.swing;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import nl.ixvodex.util.Listener;

/**
 * Forwards only componentShown events to the listener. Resize, move and hide events are dropped.
 */
public final class ComponentShownAdapter implements ComponentListener {
  private final Listener<ComponentEvent> listener;

  public ComponentShownAdapter(Listener<ComponentEvent> listener) {
    this.listener = listener;
  }

  public void componentResized(ComponentEvent e) {
  }

  public void componentMoved(ComponentEvent e) {
  }

  public void componentShown(ComponentEvent e) {
    listener.performed(e);
  }

  public void componentHidden(ComponentEvent e) {
  }
}
