/*
 * Forwards only key-typed events to the wrapped listener; pressed and released events fall to
 * KeyAdapter's empty methods.
 */
package nl.ixvodex.util.swing;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import nl.ixvodex.util.Listener;

public final class KeyTypedAdapter extends KeyAdapter {

	private final Listener<KeyEvent> listener;
	
	public KeyTypedAdapter(Listener<KeyEvent> listener) {
		this.listener = listener;
	}

	public void keyTyped(KeyEvent event) {
		this.listener.performed(event);
	}	

}
