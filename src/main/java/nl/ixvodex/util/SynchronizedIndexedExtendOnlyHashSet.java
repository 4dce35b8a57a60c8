/*
 * Thread-guarded IndexedExtendOnlyHashSet: most overrides call the superclass version while
 * holding this instance's monitor, so concurrent interning, extension, lookup and array snapshots
 * are serialized. getEqualValue is the one override declared without synchronized.
 */
package nl.ixvodex.util;

import nl.ixvodex.util.function.Consumer;

public final class SynchronizedIndexedExtendOnlyHashSet<V> extends IndexedExtendOnlyHashSet<V> {

    public SynchronizedIndexedExtendOnlyHashSet(final Clasz<V> vClasz) {
        super(vClasz);
    }

    public SynchronizedIndexedExtendOnlyHashSet(final V[] values) {
        super(values);
    }

    @Override
    public synchronized V intern(final V value) {
        return super.intern(value);
    }

    @Override
    public synchronized int internIndexOf(final V value) {
        return super.internIndexOf(value);
    }

    @Override
    public synchronized boolean contains(final V value) {
        return super.contains(value);
    }

    @Override
    public synchronized void extend(final V value) throws DuplicateException {
        super.extend(value);
    }

    @Override
    public V getEqualValue(final V value) {
        return super.getEqualValue(value);
    }

    @Override
    public synchronized int existingIndexOf(final V value) {
        return super.existingIndexOf(value);
    }

    @Override
    public synchronized int indexOf(final V value) {
        return super.indexOf(value);
    }

    @Override
    public synchronized <E extends Throwable> void forEach(final Consumer<V, E> consumer) throws E {
        super.forEach(consumer);
    }

    @Override
    public synchronized V[] toArray() {
        return super.toArray();
    }
}
