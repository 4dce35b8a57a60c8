/*
 * Counts occurrences of objects by keeping each distinct object once in a UniqueList, whose
 * positions line up with a parallel int array of counts. A one-entry identity cache holds the last
 * object and its index, so the list lookup is skipped when the same instance is incremented
 * repeatedly.
 */
package nl.ixvodex.util;

public class ObjectCounter<E> {
    private final UniqueList<E> uniqueObjects;
    private int[] counts = IntArrayUtils.EMPTY_ARRAY;
    private int index = -1;
    private Object lastObject = null;

    /**
     * The unique objects are kept in an Object array.
     */
    public ObjectCounter(final int capacity) {
        this(ObjectUtils.unchecked(Clasz.objects), capacity);
    }

    public ObjectCounter(final Clasz<E> objectType, final int capacity) {
        uniqueObjects = new UniqueList<>(objectType, capacity);
    }

    /**
     * Returns the count of the object after the increment.
     */
    public int increment(final E object) {
        return increment(object, 1);
    }

    public int increment(final E object, final int count) {
        if (object == null) throw new IllegalArgumentException("object == null");

        // A cache hit is decided by identity, not equals; a different but equal instance just
        // repeats the lookup and lands on the same index.
        if (lastObject != object) {
            index = uniqueObjects.internIndexOf(object);
            // Grows counts once the list has gained an entry, so the index just found has a slot.
            if (uniqueObjects.size() > counts.length) counts = IntArrayUtils.ensureCapacity(counts, uniqueObjects.size());
            lastObject = object;
        }

        return counts[index] += count;
    }

    public int count(final E object) {
        if (object == null) throw new IllegalArgumentException("object == null");

        final int index = uniqueObjects.indexOf(object);
        return index == -1 ? 0 : counts[index];
    }

    public E getHighestCounted() {
        if (uniqueObjects.isEmpty()) return null;

        final int max = IntArrayUtils.max(counts);
        final int index = IntArrayUtils.indexOf(counts, max);
        if (index >= uniqueObjects.size()) return null;
        return uniqueObjects.get(index);
    }

    public UniqueList<E> getUniqueObjects() {
        return uniqueObjects;
    }
}
