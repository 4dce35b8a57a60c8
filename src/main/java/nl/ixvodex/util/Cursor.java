/*
 * Position counter starting at 0; move returns the old position, then adds delta.
 */
package nl.ixvodex.util;

public class Cursor {
    private int pos = 0;

    public Cursor() {
    }

    public int move(int delta) {
        int currentPos = pos;
        pos += delta;
        return currentPos;
    }
}
