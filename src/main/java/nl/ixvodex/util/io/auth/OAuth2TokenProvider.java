/*
 * Supplies a bearer token fetched through OpenIdUtils from an OpenIdConf, and reuses it until
 * OpenIdUtils reports its decoded body as expired.
 */
package nl.ixvodex.util.io.auth;

/**
 * An authorisation token provider for requests. From OpenID.
 */
public final class OAuth2TokenProvider implements AuthProvider {

    private final OpenIdConf openIdConf;
    private String accessToken = null;
    private String jwtBody = null;

    public OAuth2TokenProvider(OpenIdConf openIdConf) {
        this.openIdConf = openIdConf;
    }

    @Override
    public String getAuthorizationKey() {
        return "Authorization";
    }

    @Override
    public String getAuthorizationValue() throws Exception {
        if (accessToken != null) {
            // The body is decoded at most once per token and kept for later expiry checks.
            if (jwtBody == null) {
                jwtBody = OpenIdUtils.decodeJwt(accessToken);
            }
            if (!OpenIdUtils.isExpired(jwtBody)) {
                return "Bearer " + accessToken;
            }
        }
        accessToken = OpenIdUtils.getAccessToken(openIdConf);
        // Clearing the cached body makes the next call decode the new token; the new token itself
        // is returned without an expiry check.
        jwtBody = null;
        return "Bearer " + accessToken;
    }

    public OpenIdConf getOpenIdConf() {
        return openIdConf;
    }
}
