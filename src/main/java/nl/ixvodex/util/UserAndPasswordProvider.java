/*
 * Supplies a user name and a password as two separate strings.
 */
package nl.ixvodex.util;

public interface UserAndPasswordProvider {
  String getUser();

  String getPassword();
}
