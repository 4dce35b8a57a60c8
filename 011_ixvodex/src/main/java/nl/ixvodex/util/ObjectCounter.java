package nl.ixvodex.util;

public class ObjectCounter<E> {
    /**
     * counts[i] holds the total for uniqueObjects.get(i).
     */
    private final UniqueList<E> uniqueObjects;
    private int[] counts = IntArrayUtils.EMPTY_ARRAY;
    private int index = -1;
    private Object lastObject = null;

    public ObjectCounter(final int capacity) {
        uniqueObjects = new UniqueList<>(capacity);
    }

    public void increment(final E object) {
        increment(object, 1);
    }

    public void increment(final E object, final int count) {
        if (object == null) throw new IllegalArgumentException("object == null");

        // Runs of the same instance reuse the cached index; an equal but different instance goes
        // through the lookup.
        if (lastObject != object) {
            index = uniqueObjects.addIfAbsentIndexOf(object);
            // counts grows as soon as a new unique object is added, keeping index in range.
            if (uniqueObjects.size() > counts.length) counts = IntArrayUtils.ensureCapacity(counts, uniqueObjects.size());
            lastObject = object;
        }

        counts[index] += count;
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
