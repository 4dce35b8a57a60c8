package nl.ixvodex.util.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;

/**
 * Turns an ActionListener into an Action, so it can be put in an ActionMap for a key binding.
 */
public final class ActionAdapter extends AbstractAction {

    private final ActionListener listener;

    public ActionAdapter(ActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        listener.actionPerformed(event);
    }
}
