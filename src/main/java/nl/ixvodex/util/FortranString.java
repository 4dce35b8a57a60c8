/*
 * Copies a string's bytes into natively allocated memory and exposes that address and the byte
 * count until dispose frees it; finalize frees it if dispose was never called.
 */
package nl.ixvodex.util;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

import static nl.ixvodex.util.Arguments.require;

public class FortranString implements Disposable {
    private final String string;
    private final int length;
    private long pointer;

    public FortranString(String string) {
        require.notNullAndNotEmpty(string);
        this.string = string;
        byte[] buffer = Native.toByteArray(string);
        // Native.toByteArray adds a NUL terminator, which is left out of the copy: "abc" gives 4
        // bytes and length 3.
        int length = buffer.length - 1;
        long pointer = Native.malloc(length);
        Pointer.NULL.getByteBuffer(pointer, length).put(buffer, 0, length);
        this.length = length;
        this.pointer = pointer;
    }

    public String getString() {
        return string;
    }

    public long getPointer() {
        final long pointer = this.pointer;
        // Reading the address after dispose throws instead of returning zero.
        if (pointer == 0) throw new IllegalStateException(string + " is disposed");
        return pointer;
    }

    public int getLength() {
        return length;
    }

    public synchronized void dispose() {
        final long pointer = this.pointer;
        if (pointer == 0) return;
        // The field is zeroed before freeing, so a repeat call returns early and the memory is
        // never freed twice.
        this.pointer = 0;
        Native.free(pointer);
    }

    @Override
    protected void finalize() throws Throwable {
        dispose();
    }

    @Override
    public String toString() {
        return string;
    }
}
