/*
 * Turns a one-method Listener into a FocusListener that passes on only focus-gained events and
 * ignores focus loss.
 */
package nl.ixvodex.util.swing;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import nl.ixvodex.util.Listener;

public final class FocusGainedAdapter extends FocusAdapter {
  private final Listener<FocusEvent> listener;

  public FocusGainedAdapter(Listener<FocusEvent> listener) {
    this.listener = listener;
  }

  @Override
  public void focusGained(FocusEvent e) {
    listener.performed(e);
  }
}
