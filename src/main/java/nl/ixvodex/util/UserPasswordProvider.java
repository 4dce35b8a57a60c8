/*
 * Supplies a UserPassword on request through its single method, getUserPassword.
 */
package nl.ixvodex.util;

public interface UserPasswordProvider {

    UserPassword getUserPassword();

}
