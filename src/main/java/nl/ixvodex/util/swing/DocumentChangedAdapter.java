/*
 * Adapts a one-method Listener to Swing's DocumentListener, so inserts, removals and attribute
 * changes all reach the same callback with the original event.
 */
package nl.ixvodex.util.swing;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import nl.ixvodex.util.Listener;

public final class DocumentChangedAdapter implements DocumentListener {

  private final Listener<DocumentEvent> listener;
  
  public DocumentChangedAdapter(Listener<DocumentEvent> listener) {
    this.listener = listener;
  }

  public void insertUpdate(DocumentEvent e) {
    listener.performed(e);
  }

  public void removeUpdate(DocumentEvent e) {
    listener.performed(e);
  }

  /**
   * Attribute-only changes are forwarded too, so the listener also runs when no text changed.
   */
  public void changedUpdate(DocumentEvent e) {
    listener.performed(e);
  }
}
