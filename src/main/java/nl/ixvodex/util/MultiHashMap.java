/*
 * Maps each key to a list of values kept in insertion order, creating the list on the first add
 * for that key. Per-key queries treat an absent key as empty: the iterator, collection and array
 * forms return empty results, and size returns 0. remove takes out the whole list and returns it,
 * or null if the key is absent.
 */
package nl.ixvodex.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Deprecated
public class MultiHashMap<K,V> {
    public static final Clasz<MultiHashMap> clasz = Clasz.get(MultiHashMap.class);
    private final Map<K, List<V>> map;

    public MultiHashMap(int initialSize) {
        map = new HashMap<>(initialSize);
    }

    public void add(K key, V value) {
        List<V> list = getList(key);
        if (list == null) {
            list = new ArrayList<>(1);
            map.put(key, list);
        }
        list.add(value);
    }

    public boolean containsKey(K key) {
        return map.containsKey(key);
    }

    public Iterator<V> iterator(K key) {
        List<V> list = getList(key);
        if (list == null) return EmptyIterator.getInstance();
        return list.iterator();
    }

    public Set<K> keySet() {
        return map.keySet();
    }

    public Collection<V> values(K key) {
        List<V> list = getList(key);
        if (list == null) return Collections.emptyList();
        // Read-only view over the live list, so later adds for this key show through it.
        return Collections.unmodifiableList(list);
    }

    public int size(K key) {
        List<V> list = getList(key);
        if (list == null) return 0;
        return list.size();
    }

    public V[] toArray(K key, V[] array) {
        List<V> list = getList(key);
        if (list == null) return ObjectArrayUtils.resize(array, 0);
        // List.toArray fills the given array when it is big enough, and otherwise allocates a new
        // one of the same type.
        return list.toArray(array);
    }

    private List<V> getList(K key) {
        return map.get(key);
    }

    public List<V> remove(K key) {
        return map.remove(key);
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public long getShallowMemUsage() {
        return clasz.getShallowMemorySize() + MemorySizeUtils.getShallowSizeOf(map);
    }
}
