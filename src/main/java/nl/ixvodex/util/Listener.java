package nl.ixvodex.util;

/**
 * Interface that can be used to observe a one event. Design of it is quite similar to ActionListener of java.awt.  If
 * one likes to create a listener that listens to multiple events then better use the relevant properties of the
 * observed subject to differentiate between multiple events, for example by comparing the property values with their
 * previous values. Note that just like the {@link Listeners} class listener registrations are not necessarily unique
 * and therefore for instances may be called multiple times.
 */
public interface Listener<T>
{
    public static final Clasz<Listener> clasz = Clasz.get(Listener.class);

    /**
     * Called once per registration, so a listener added twice to Listeners runs twice for one
     * event.
     */
    public void performed(T source);
}
