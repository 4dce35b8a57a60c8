/*
 * Each overridden ObjectCounter method (both increments, count, the highest-count lookup and the
 * unique-object list) runs the superclass code under this instance's monitor, so concurrent
 * callers see each call as one step.
 */
package nl.ixvodex.util;

public final class SynchronizedObjectCounter<E> extends ObjectCounter<E> {

    public SynchronizedObjectCounter(final Clasz<E> objectType, final int capacity) {
        super(objectType, capacity);
    }

    @Override
    public synchronized int increment(final E object) {
        return super.increment(object);
    }

    @Override
    public synchronized int increment(final E object, final int count) {
        return super.increment(object, count);
    }

    @Override
    public synchronized int count(final E object) {
        return super.count(object);
    }

    @Override
    public synchronized E getHighestCounted() {
        return super.getHighestCounted();
    }

    @Override
    public synchronized UniqueList<E> getUniqueObjects() {
        return super.getUniqueObjects();
    }
}
