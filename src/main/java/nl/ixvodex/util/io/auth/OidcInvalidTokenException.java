/*
 * Checked exception that carries a message together with the cause that triggered it.
 */
package nl.ixvodex.util.io.auth;

public final class OidcInvalidTokenException extends Exception {

    public OidcInvalidTokenException(String message, Throwable ex) {
        super(message, ex);
    }
}
