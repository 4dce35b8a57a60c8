/*
 * Maps small non-negative int keys to elements through a plain array: the constructor puts each
 * element at the slot its key function gives, and get reads that slot back. Example: keys 2 and 5
 * give length 6, with slots 0, 1, 3 and 4 null.
 */
package nl.ixvodex.util;

import java.lang.reflect.Array;

import javax.annotation.Nullable;

import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.function.ToIntFunction;

public final class CompactIntMap<T> {
    private final T[] array;

    @SuppressWarnings("unchecked")
    public CompactIntMap(T[] elements, ToIntFunction<T, Error> index) {
        if (elements.length == 0) {
            array = (T[]) ObjectUtils.unsafe(elements);
            return;
        }
        int maxIndex = Integer.MIN_VALUE;
        for (T element : elements) {
            maxIndex = Math.max(maxIndex, index.applyAsInt(element));
        }
        // Sized to the largest key plus one and given the input's component type. A repeated key
        // throws before it can overwrite a slot.
        T[] sortedElements = (T[]) Array.newInstance(elements.getClass().getComponentType(), maxIndex + 1);
        for (T element : elements) {
            int i = index.applyAsInt(element);
            ExceptionUtils.illegalStateWhen(sortedElements[i] != null, "Duplicate int");
            sortedElements[i] = element;
        }
        array = sortedElements;
    }


    @SuppressWarnings("unchecked")
    public @Nullable T get(int index) {
        if (index < 0) {
            return null;
        }
        if (index >= array.length) {
            return null;
        }
        return array[index];
    }

    public <E extends Throwable> void forEach(Consumer<? super T, E> action) throws E {
        Arguments.require.notNull(action);
        for (T t : array) {
            if (t != null) {
                action.accept(t);
            }
        }
    }

    /**
     * Largest key plus one, not the number of elements.
     */
    public int size() {
        return array.length;
    }
}
