/*
 * Empty read-only list that keeps only its element class for toString: contains always misses, get
 * always throws IndexOutOfBoundsException, stream and forEach yield nothing and the memory size is
 * 0.
 */
package nl.ixvodex.util;

import java.util.stream.Stream;

import nl.ixvodex.util.function.Consumer;

final class UnmodifiableEmpty<T> implements UnmodifiableList<T>, MemorySizeProvider {
    private final Clasz<T> elementClasz;

    UnmodifiableEmpty(Clasz<T> clasz) {this.elementClasz = clasz;}

    @Override public int size() {return 0;}
    @Override public T get(int index) {throw new IndexOutOfBoundsException("empty list");}
    @Override public boolean contains(T value) {return false;}
    @Override public Stream<T> stream() {return Stream.empty();}
    @Override public long getMemorySize() {return 0;}
    @Override public <E extends Throwable> void forEach(Consumer<? super T, E> consumer) {}
    @Override public String toString() {return String.format("empty of %s", elementClasz);}
}
