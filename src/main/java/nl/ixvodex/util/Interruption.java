/*
 * An Error whose constructor calls ThreadUtils.clearInterrupt before the error is thrown.
 */
package nl.ixvodex.util;

public class Interruption extends Error {

    public Interruption() {
        ThreadUtils.clearInterrupt();
    }
}
