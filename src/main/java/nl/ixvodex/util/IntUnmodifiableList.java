package nl.ixvodex.util;

import java.util.stream.IntStream;

/**
 * Read-only indexed list of <code>int</code>. Instances come from IntegerClasz (list, listUnsafe,
 * emptyList) and IntListBuilder.
 */
public interface IntUnmodifiableList extends MemorySizeProvider {

    int size();

    int get(int index);

    boolean contains(int value);

    IntStream stream();

    default boolean isEmpty() {
        return size() == 0;
    }
}
