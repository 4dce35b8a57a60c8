/*
 * Remembers the last five integers turned into strings, so repeated values reuse the same String.
 */
package nl.ixvodex.util;

public final class CachedIntegerFormatter {

    private final int[] integers = new int[5];
    private final String[] strings = new String[integers.length];
    private int pos = 0;

    public String toString(int value) {
        final String[] strings = this.strings;
        final int[] integers = this.integers;
        for (int i = 0; i < strings.length; i++) {
            String string = strings[i];
            // The null check stops unused slots, whose integer defaults to 0, from matching a
            // lookup of 0.
            if (string != null && integers[i] == value) return string;
        }

        int pos = this.pos;
        integers[pos] = value;
        final String string = Integer.toString(value);
        strings[pos] = string;

        // Round-robin replacement: on a miss the slot at pos is overwritten, so the sixth distinct
        // value replaces slot 0, the seventh slot 1, and so on.
        pos++;
        if (pos == strings.length) pos = 0;
        this.pos = pos;
        return string;
    }
}
