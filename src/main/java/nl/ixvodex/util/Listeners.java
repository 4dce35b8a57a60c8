/*
 * Keeps event listeners, each paired with an optional owner, in a copy-on-write list, so fire
 * walks a snapshot while other threads add or remove entries. Removal matches the owner or the
 * listener by identity, so an owner can drop all of its listeners in one call. A static walk over
 * instance fields gathers the listeners of every Listeners object reachable from a given object.
 */
package nl.ixvodex.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list containing event listeners.
 */
public final class Listeners<T> {
    private final List<Box<Object, Listener<T>>> list = new CopyOnWriteArrayList<Box<Object, Listener<T>>>();

    /**
     * Iterates a snapshot of the list, so listeners added or removed during a callback do not
     * change this round; an exception from one listener stops the later ones from being called.
     */
    public void fire(T event) {
        if (list.isEmpty()) return;
        for (Box<Object, Listener<T>> box : list) {
            Listener<T> listener = box.getObject1();
            listener.performed(event);
        }
    }

    public void add(Object owner, Listener<T> listener) {
        list.add(new Box<Object, Listener<T>>(owner, listener));
    }

    public void add(Listener<T> listener) {
        list.add(new Box<Object, Listener<T>>(null, listener));
    }

    /**
     * Compares each entry's owner and listener with == against the argument, so passing either one
     * removes the entry; an owner holding two listeners gets both removed and 2 returned. Matches
     * are collected first and removed in a single call.
     */
    public int remove(Object owner) {
        if (list.isEmpty()) return 0;
        List<Box<Object, Listener<T>>> removes = null;
        for (Box<Object, Listener<T>> box : list) {
            if (box.getObject0() == owner || box.getObject1() == owner) {
                if (removes == null) removes = new ArrayList<Box<Object, Listener<T>>>();
                removes.add(box);
            }
        }
        if (removes == null) return 0;
        boolean removed = list.removeAll(removes);
        assert removed;
        return removes.size();
    }

    public void removeAll() {
        list.clear();
    }

    public int size() {
        return list.size();
    }

    public Listener<T> get(int i) {
        return list.get(i).getObject1();
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public static Listener<?>[] getEventListenersInObjectHierarchy(Object object) {
        ArrayBuilder<Listener<?>> listeners = Listener.clasz.<Listener<?>>clasz().newArrayBuilder();
        findEventListeners(object, listeners, new IdentityHashMap<Object, Object>());
        return listeners.build();
    }

    private static void findEventListeners(Object object,
                                           ArrayBuilder<Listener<?>> listeners,
                                           IdentityHashMap<Object, Object> visited) {
        // Depth-first walk over the fields declared by the runtime class itself (inherited fields
        // are not read), skipping statics, primitives and hidden types. The identity map stops
        // cycles, and the walk stops descending once more than 100 objects have been visited.
        if (visited.size() > 100) return;
        for (Field field : object.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            if (field.getType().isPrimitive()) continue;
            if (field.getType().isHidden()) continue;
            Object value = ReflectionUtils.get(object, field);
            if (value == null) continue;
            // Only an exact Listeners instance is harvested; its entries are read, not walked
            // into.
            if (value.getClass() == Listeners.class) {
                List<? extends Box<?, ? extends Listener<?>>> list = ((Listeners<?>) value).list;
                if (list == null) continue;
                for (int i = 0, size = list.size(); i < size; i++) {
                    listeners.add(list.get(i).getObject1());
                }
            } else if (!value.getClass().isHidden() && visited.put(value, value) == null) {
                findEventListeners(value, listeners, visited);
            }

        }
    }

}
