/*
 * Shared empty, read-only list of doubles: its size is zero, get throws for every index, contains
 * is always false, and its stream and memory size are both empty.
 */
package nl.ixvodex.util;

import java.util.stream.DoubleStream;

final class DoubleUnmodifiableEmpty implements DoubleUnmodifiableList {
    /**
     * The only instance, because the constructor is private, so all callers share it.
     */
    static final DoubleUnmodifiableEmpty INSTANCE = new DoubleUnmodifiableEmpty();
    
    private DoubleUnmodifiableEmpty() {
    }

    @Override
    public int size() { return 0; }
    
    @Override
    public double get(int index) { throw new IndexOutOfBoundsException("empty list"); }
    
    @Override
    public boolean contains(double value) {
        return false;
    }

    @Override
    public DoubleStream stream() {
        return DoubleStream.empty();
    }

    @Override
    public long getMemorySize() {
        return 0;
    }

    @Override
    public String toString() { return "empty of double"; } 
}
