/*
 * Forwards only key-pressed events to the wrapped listener; the other key events fall to
 * KeyAdapter's empty methods.
 */
package nl.ixvodex.util.swing;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import nl.ixvodex.util.Listener;

public final class KeyPressedAdapter extends KeyAdapter {

	private final Listener<KeyEvent> listener;
	
	public KeyPressedAdapter(Listener<KeyEvent> listener) {
		this.listener = listener;
	}

	public void keyPressed(KeyEvent event) {
		this.listener.performed(event);
	}	

}
