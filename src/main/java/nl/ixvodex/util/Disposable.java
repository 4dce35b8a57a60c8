package nl.ixvodex.util;

/**
 * An object which has resources that need to be released when the object is not needed anymore.
 */
public interface Disposable {
    /**
     * Shared Clasz used to build Disposable arrays, as in Disposables.
     */
    Clasz<Disposable> clasz = Clasz.get(Disposable.class);

    /**
     * Must not throw an exception.
     */
    void dispose();

    /**
     * Prepares for disposal; does nothing by default.
     */
    default void startDisposing() {
    }

}
