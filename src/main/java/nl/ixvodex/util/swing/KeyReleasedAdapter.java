/*
 * Forwards only key-released events to the wrapped listener; pressed and typed events fall to
 * KeyAdapter's empty methods.
 */
package nl.ixvodex.util.swing;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import nl.ixvodex.util.Listener;

public final class KeyReleasedAdapter extends KeyAdapter {

	private final Listener<KeyEvent> listener;
	
	public KeyReleasedAdapter(Listener<KeyEvent> listener) {
		this.listener = listener;
	}

	public void keyReleased(KeyEvent event) {
		this.listener.performed(event);
	}	

}
