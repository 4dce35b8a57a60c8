/*
 * Immutable holder of a secret and its matching hash; one constructor takes a caller-supplied
 * pair, the other generates both through PkceUtils.
 */
package nl.ixvodex.util.io.auth;

import java.security.NoSuchAlgorithmException;

public final class OpenIdKeyPair {

  private final String secret;
  private final String secretHash;

  public String getSecret () {
    return secret;
  }

  public String getSecretHash () {
    return secretHash;
  }

  public OpenIdKeyPair (String secret, String secretHash) {
    this.secret = secret;
    this.secretHash = secretHash;
  }

  /**
   * The secret is assigned before the hash because the hash is computed from it; any
   * NoSuchAlgorithmException from PkceUtils reaches the caller.
   */
  public OpenIdKeyPair () throws NoSuchAlgorithmException {
    this.secret = PkceUtils.generateCodeVerifier();
    this.secretHash = PkceUtils.generateCodeChallenge(secret);
  }
}
