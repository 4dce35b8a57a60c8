/*
 * Adapts a one-method Listener to AWT's four-method ComponentListener, forwarding only move events
 * and ignoring resize, show and hide.
 */
package nl.ixvodex.util.swing;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import nl.ixvodex.util.Listener;

public final class ComponentMovedAdapter implements ComponentListener {
  /**
   * Set once in the constructor; its performed method receives each move event unchanged.
   */
  private final Listener<ComponentEvent> listener;

  public ComponentMovedAdapter(Listener<ComponentEvent> listener) {
    this.listener = listener;
  }

  public void componentResized(ComponentEvent e) {
  }

  public void componentMoved(ComponentEvent e) {
    listener.performed(e);
  }

  public void componentShown(ComponentEvent e) {
  }

  public void componentHidden(ComponentEvent e) {
  }
}
