package nl.ixvodex.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Thread safe list of event listeners. */
public class EventListeners<T> {
    /**
     * Copy-on-write: fire iterates a snapshot, so listeners may add or remove listeners while an
     * event is being fired.
     */
    private List<EventListener<T>> list = new CopyOnWriteArrayList<EventListener<T>>();

    public void fire(T event) {
        for (EventListener<T> eventListener : list)
            eventListener.performed(event);
    }

    public void add(EventListener<T> listener) {
        list.add(listener);
    }

    public void remove(EventListener<T> listener) {
        list.remove(listener);
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }
}
