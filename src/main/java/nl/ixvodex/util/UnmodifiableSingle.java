/*
 * Holds one element, which may be null, and answers every list query from it directly, without an
 * array.
 */
package nl.ixvodex.util;

import java.util.Objects;
import java.util.stream.Stream;

import nl.ixvodex.util.function.Consumer;

/**
 * Read-only list of exactly one element.
 */
final class UnmodifiableSingle<T> implements UnmodifiableList<T> {
    private final T element;

    UnmodifiableSingle(T element) {
        this.element = element;
    }

    @Override public int size() {return 1;}

    @Override public T get(int index) {
        // Only index 0 is valid.
        if (index != 0) throw new IndexOutOfBoundsException("index != 0");
        return element;
    }

    /**
     * Objects.equals makes contains(null) true when the element is null.
     */
    @Override public boolean contains(T value) {return Objects.equals(element, value);}

    @Override public <E extends Throwable> void forEach(Consumer<? super T, E> consumer) throws E {
        consumer.accept(element);
    }

    @Override public Stream<T> stream() {return Stream.of(element);}

    @Override public boolean equals(Object other) {
        if (this == other) return true;
        // The exact class must match, so another list type holding an equal element is not equal.
        if (other == null || other.getClass() != getClass()) return false;
        return Objects.equals(element, ((UnmodifiableSingle<?>) other).element);
    }

    /**
     * For an element whose hash code is 5 this gives 36; a null element gives 31.
     */
    @Override public int hashCode() {
        // Same as Arrays.hashCode of a one-element array.
        return 31 + Objects.hashCode(element);
    }

    /**
     * Prints the bare element, without brackets.
     */
    @Override public String toString() {return String.valueOf(element);}
}
