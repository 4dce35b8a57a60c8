/*
 * Stores listeners and hands each fired event to them in the order they were added.
 */
package nl.ixvodex.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Thread safe list of event listeners. */
public class EventListeners<T> {
    private List<Listener<T>> list = new CopyOnWriteArrayList<Listener<T>>();

    public void fire(T event) {
        // Iterates a snapshot, so listeners added or removed during firing only affect later
        // events.
        for (Listener<T> eventListener : list)
            eventListener.performed(event);
    }

    public void add(Listener<T> listener) {
        // Duplicates are kept; remove drops one match.
        list.add(listener);
    }

    public void remove(Listener<T> listener) {
        list.remove(listener);
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }
}
