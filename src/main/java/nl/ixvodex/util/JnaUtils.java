/*
 * Converts JNA Pointer arrays into their native address values, keeping 0 for null entries and
 * returning the shared empty arrays for empty input.
 */
package nl.ixvodex.util;

import com.sun.jna.Pointer;

public final class JnaUtils {
    private JnaUtils() {
    }

    public static int[] pointerArrayToInt(Pointer[] pointers) {
        if (pointers.length == 0) return Clasz.ints.emptyArray();
        final int[] intValues = new int[pointers.length];
        for (int i = 0; i < intValues.length; i++) {
            // The cast to int keeps only the low 32 bits of the address.
            if (pointers[i] != null) intValues[i] = (int) Pointer.nativeValue(pointers[i]);
        }
        return intValues;
    }

    public static long[] pointerArrayToLong(Pointer[] pointers) {
        if (pointers.length == 0) return Clasz.longs.emptyArray();
        long[] longValues = new long[pointers.length];
        for (int i = 0; i < longValues.length; i++) {
            if (pointers[i] != null) longValues[i] = Pointer.nativeValue(pointers[i]);
        }
        return longValues;
    }

}
