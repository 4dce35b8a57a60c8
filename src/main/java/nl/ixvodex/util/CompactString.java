/*
 * Declares a serializable, comparable character sequence that can report its memory size.
 */
package nl.ixvodex.util;

import java.io.Serializable;

public interface CompactString<T> extends CharSequence, Comparable<T>, MemorySizeProvider, Serializable {
    int indexOf(char ch, int startIndex);

    boolean equalsString(String str);

    long getCh0to7();
}
