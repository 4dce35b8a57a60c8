package nl.ixvodex.util.io.auth;

/**
 * Interface specifies methods which field authorization key that is to be placed inside HTTP request
 * as authorization token.
 */
public interface AuthProvider {

  /**
   * Returns authorization key. This key will be placed inside HTTP request.
   *
   * @return authorization key
   */
  String getAuthorizationKey();

  /**
   * Returns value for authorization key used in HTTP request.
   *
   * @return value for authorization key
   * @throws Exception in case if authorization key can not be retrieved
   */
  String getAuthorizationValue() throws Exception;
}
