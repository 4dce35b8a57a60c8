/*
 * Hands out new Listeners lists and keeps every one, so removeListeners can strip an owner or
 * listener from all of them; nothing here ever removes a list from the registry.
 */
package nl.ixvodex.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

public final class ListenersFactory {
    private final List<Listeners<?>> list = new CopyOnWriteArrayList<Listeners<?>>();

    public <T> Listeners<T> get() {
        Listeners<T> listeners = new Listeners<T>();
        list.add(listeners);
        return ObjectUtils.unchecked(listeners);
    }

    public int removeListeners(@Nullable Object object) {
        // A null argument removes nothing and returns 0.
        if (object == null) return 0;
        int n = 0;
        for (Listeners<?> listeners : list) n += listeners.remove(object);
        return n;
    }
}
