/*
 * Mutable int counter whose next() returns the current value, then increments it.
 */
package nl.ixvodex.util;

public final class Index {
    private int value;

    public Index() {
        this.value = 0;
    }

    public Index(int start) {
        this.value = start;
    }

    public int next() {
        return value++;
    }

    public int get() {
        return value;
    }    
}
