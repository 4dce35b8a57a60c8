package nl.ixvodex.util;

/**
 * Interface to initialize objects.
 */
public interface Initializable {

    /**
     * May throw any exception; the caller decides how to handle a failed initialization.
     */
    void init() throws Exception;

}
