/*
 * Turns a one-method Listener into a FocusListener that passes on only focus-lost events and
 * ignores focus gain.
 */
package nl.ixvodex.util.swing;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import nl.ixvodex.util.Listener;

public final class FocusLostAdapter extends FocusAdapter {
  private final Listener<FocusEvent> listener;

  public FocusLostAdapter(Listener<FocusEvent> listener) {
    this.listener = listener;
  }

  @Override
  public void focusLost(FocusEvent e) {
    listener.performed(e);
  }
}
