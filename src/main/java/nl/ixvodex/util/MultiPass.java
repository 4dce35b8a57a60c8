/*
 * Calls beforeFirstPass once, then runs the action and repeats it while isExtraPassRequired
 * returns true; SINGLE_PASS never repeats it.
 */
package nl.ixvodex.util;

public interface MultiPass {
    MultiPass SINGLE_PASS = new MultiPass() {
        @Override public void beforeFirstPass() {}
        @Override public boolean isExtraPassRequired() { return false; }
    };

    void beforeFirstPass();

    boolean isExtraPassRequired();

    default <E extends Throwable> void forEach(nl.ixvodex.util.function.Runnable<E> action) throws E {
        beforeFirstPass();
        do {
            action.run();
        } while (isExtraPassRequired());
    }
}
