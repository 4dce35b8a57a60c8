/*
 * Keeps distinct non-null elements in insertion order in a growable array, so each element has a
 * stable index. Up to two elements, lookups are equals checks against the slots. From three
 * elements on, an IntValueMap from element to index answers them and is kept in step on every
 * append. internIndexOf is the single append path behind add, intern, extend and both addAll
 * methods. clear drops the map, and sort reorders the array and then rebuilds it.
 */
package nl.ixvodex.util;

import java.util.Arrays;
import java.util.Collection;

/**
 * List like class of unique non-null elements with fast indexOf operation.
 */
public final class UniqueList<T> implements UnmodifiableList<T>, MemorySizeProvider, Duplicable<UniqueList> {

    public static final Clasz<UniqueList> clasz = Clasz.get(UniqueList.class);
    /**
     * Counts the live slots; array slots at or beyond size hold no element.
     */
    private int size;
    private T[] elements;

    /**
     * Null while size is at most two or after clear; otherwise each element maps to its array
     * index.
     */
    private IntValueMap<T> map = null;
    private final Clasz<T> elementClasz;

    UniqueList(final Clasz<T> elementClasz) {
        this(elementClasz, 10);
    }

    UniqueList(final Clasz<T> elementClasz, final int capacity) {
        this.elementClasz = elementClasz;
        elements = elementClasz.newArray(capacity);
        size = 0;
    }

    UniqueList(final Clasz<T> elementClasz, final T[] objects) {

        this.elementClasz = elementClasz;

        // The array returned by ObjectUtils.unsafe becomes the backing store and its full length
        // the size, so every slot must hold an element.
        elements = ObjectUtils.unsafe(objects);
        size = objects.length;

        // Up to two elements are checked by hand and no map is built, matching the equals lookups
        // in indexOf.
        if (objects.length == 0) {
            return;
        } else if (objects.length == 1) {
            if (objects[0] == null) {
                throw new IllegalArgumentException("Null found in objects");
            }
            return;
        } else if (objects.length == 2) {
            if (objects[0] == null || objects[1] == null) {
                throw new IllegalArgumentException("Null found in objects");
            }
            if (objects[0].equals(objects[1])) {
                throw new IllegalArgumentException("Duplicate found in array " + objects[0]);
            }
            return;
        }

        initMap();
    }

    private void initMap() {
        // Callers must have cleared the map and hold more than two elements; a second build would
        // break this.
        assert map == null;
        assert size > 2;

        // The map capacity is size / 0.75 passed to MathUtils.ceil, e.g. 10 elements give 13.33
        // before rounding.
        final IntValueMap<T> map = new IntValueMap<T>(MathUtils.ceil(size / 0.75));

        final Object[] elements = this.elements;
        final int size = this.size;
        for (int i = 0; i < size; i++) {
            final Object object = elements[i];
            if (object == null) {
                throw new IllegalArgumentException("Null found in objects");
            }
            // A result other than -1 is taken as an earlier index for an equal element, so the
            // array holds a duplicate.
            if (map.put((T) object, i, -1) != -1) {
                throw new IllegalArgumentException("Duplicate found in array " + object);
            }
            elements[i] = (T) object;
        }

        // The map is published only after every slot passes, so a failed check leaves map null.
        this.map = map;
    }

    public int indexOf(final T t) {

        // Null is rejected here, whereas intern returns null for null.
        if (t == null) {
            throw new IllegalArgumentException("o == null");
        }

        if (size == 0) {
            return -1;
        } else if (size == 1) {
            return t.equals(elements[0]) ? 0 : -1;
        } else if (size == 2) {
            if (t.equals(elements[0])) {
                return 0;
            } else if (t.equals(elements[1])) {
                return 1;
            } else {
                return -1;
            }
        } else {
            return map.get(t, -1);
        }
    }

    public boolean contains(Object t) {
        // A null argument reaches indexOf and throws IllegalArgumentException rather than
        // returning false.
        return indexOf((T) t) != -1;
    }

    public T get(final int index) {
        // Only the upper bound is checked; a negative index fails at the array access instead.
        if (index >= size) {
            throw new IndexOutOfBoundsException("index " + index + " >= size " + size);
        }
        return elements[index];
    }

    public T get(T t) {

        if (t == null) {
            throw new IllegalArgumentException("o == null");
        }

        final int index = indexOf(t);
        // Returns the stored instance, which may be a different object that is equal to t.
        return index == -1 ? null : elements[index];
    }

    public T intern(T t) {
        if (t == null) {
            return null;
        }
        // An absent t is appended first, so the result is either the earlier equal element or t
        // itself.
        final int index = internIndexOf(t);
        return elements[index];
    }

    public void extend(T t) throws DuplicateException {
        if (!add(t)) {
            throw new DuplicateException(null, t, t);
        }
    }

    public boolean add(T t) {
        final int oldSize = size;
        final int index = internIndexOf(t);
        // Only an append returns the old size as index, e.g. size 4 and a new element give index 4
        // and true; an existing element has a smaller index.
        return index == oldSize;
    }

    public int internIndexOf(T t) {

        if (t == null) {
            throw new IllegalArgumentException("o == null");
        }

        if (size <= 2) {
            int indexOf = indexOf(t);
            if (indexOf != -1) {
                return indexOf;
            }
        } else {
            // When t is absent, putIfAbsent records index size for it before the slot is written,
            // so the append below must always follow.
            int putIfAbsent = map.putIfAbsent(t, size, -1);
            if (putIfAbsent != -1) {
                return putIfAbsent;
            }
        }

        if (size == elements.length) {
            ensureCapacity(size + 1);
        }
        elements[size++] = t;

        // The third append builds the map from all three slots; the map was null until then, so
        // the assertion in initMap holds.
        if (size == 3) {
            initMap();
        }
        return size - 1;
    }

    @Override
    public int size() {
        return size;
    }

    public void clear() {
        // Slots are nulled so the list no longer refers to old elements, and the map goes because
        // no element remains.
        Arrays.fill(elements, 0, size, null);
        size = 0;
        map = null;
    }

    public UniqueList<T> duplicate() {
        // The copied live range goes through the array constructor, which checks it again and
        // builds a fresh map when needed.
        return new UniqueList<>(elementClasz, elementClasz.copyOfArrayRange(elements, 0, size));
    }

    public boolean addAll(Collection<? extends T> collection) {
        boolean changed = false;
        for (T t : collection) {
            if (add(t)) {
                changed = true;
            }
        }
        return changed;
    }

    public boolean addAll(final UniqueList<? extends T> uniqueList) {
        boolean changed = false;
        // Reads the other list's fields directly and visits only its live range, in order.
        for (int i = 0, l = uniqueList.size; i < l; i++) {
            if (add(uniqueList.elements[i])) {
                changed = true;
            }
        }
        return changed;
    }

    public void ensureCapacity(int minCapacity) {
        ensureCapacity(minCapacity, Integer.MAX_VALUE);
    }

    public void ensureCapacity(int minCapacity, int maxCapacity) {
        elements = elementClasz.ensureCapacity(elements, size, minCapacity, maxCapacity);
    }

    public long getShallowMemorySize() {
        long size = clasz.getShallowMemorySize();
        if(map != null) {
            size += map.getShallowMemUsage();
        }
        size += MemorySizeUtils.getShallowSizeOf(elements);
        return size;
    }

    public long getMemorySize() {
        long size = getShallowMemorySize();
        // Counts every backing slot, including unused ones beyond size.
        for (Object element : elements) {
            size += MemorySizeUtils.sizeOf(element);
        }
        return size;
    }

    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (object == null) {
            return false;
        }
        if (UniqueList.class != object.getClass()) {
            return false;
        }
        return fastEquals((UniqueList) object);
    }

    public boolean fastEquals(final UniqueList<T> other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        // Hash codes are compared first as a cheap rejection; both are computed anew over all live
        // elements.
        if (hashCode() != other.hashCode()) {
            return false;
        }
        return ObjectArrayUtils.equals(elements, 0, size, other.elements, 0, other.size);
    }

    public int hashCode() {
        // Order-sensitive, like fastEquals, which compares elements position by position.
        return 31 * size + ObjectArrayUtils.hashCode(elements, 0, size);
    }

    public static <E> boolean equals(UniqueList<E> self, UniqueList<E> other) {
        if (self == other) {
            return true;
        }
        if (self == null || other == null) {
            return false;
        }
        return self.fastEquals(other);
    }

    public boolean sort() {
        final Object[] elements = this.elements;
        final int size = this.size;

        // An already ordered list is left as it is, map included, and reports false.
        if (ObjectArrayUtils.isSorted(elements, 0, size)) {
            return false;
        }

        // Natural ordering is used, so elements must be mutually Comparable, or Arrays.sort throws
        // ClassCastException.
        Arrays.sort(elements, 0, size);
        // Sorting moves the indexes, so the old map is dropped, which also satisfies the null
        // assertion in initMap.
        map = null;

        if (size > 2) {
            initMap();
        }
        return true;
    }

    public Clasz<T> getElementClasz() {
        return elementClasz;
    }
}
