/*
 * Mutable holder of OpenID client settings, together with the checks used when validating tokens.
 * Audiences, scopes and client ids are kept in lists that isValidAudience, isValidScope and
 * isValidClientId search. setClientId also registers the id for validation. getIssuer derives the
 * issuer from authUrl when none was set, and getGrantType picks the grant by whether a refresh
 * token is present.
 */
package nl.ixvodex.util.io.auth;

import java.util.ArrayList;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.UserPassword;

public final class OpenIdConf {

    /**
     * Each constant matches one of the fields below by name.
     */
    public enum Properties {
        audience, issuer, clientId, clientSecret, scope, authUrl, tokenInfoUrl
    }

    private final ArrayList<String> audience = new ArrayList<>();
    private final ArrayList<String> scope = new ArrayList<>();
    /**
     * Holds every id passed to setClientId or addValidationClientId, duplicates included.
     */
    private final ArrayList<String> valClientIds = new ArrayList<>();
    private String tokenInfoUrl = null;
    private String userInfoUrl = null;
    private String keysUri = null;
    private String logoutUri = null;
    private String issuer = null;
    private String clientId = null;
    private String clientSecret = null;
    private String authUrl = null;
    private String refreshToken = null;
    private String redirectUrl = null;

    /**
     * Using UserPassword.NONE rather than null lets isValidAudience call getUser without a null
     * check, as long as setUserPassword is never given null.
     */
    private UserPassword userPassword = UserPassword.NONE;


    /**
     * An audience passes if it is listed, equals the user name, or equals the client id, checked
     * in that order.
     */
    public boolean isValidAudience(String text) {
        if (audience.contains(text)) {
            return true;
        }
        if (TextUtils.equals(userPassword.getUser(), text)) {
            return true;
        }
        return TextUtils.equals(clientId, text);
    }

    public boolean isValidScope(String text) {
        return scope.contains(text);
    }

    /**
     * Scopes openid and profile give "openid profile"; with no scopes, null is returned rather
     * than a string.
     */
    public String getScopeText() {
        if (scope.isEmpty()) {
            return null;
        }
        return TextUtils.join(scope, ' ');
    }

    public void addScope(String text) {
        if (text == null) {
            return;
        }
        scope.add(text);
    }

    /**
     * The issuer is derived from authUrl on first use and cached. If authUrl changes afterwards,
     * the cached issuer is not recomputed unless setIssuer(null) is called first.
     */
    public String getIssuer() {
        if (issuer != null) {
            return issuer;
        }
        issuer = OpenIdUtils.getIssuerFromTokenUrl(authUrl);
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getClientId() {
        return clientId;
    }

    public void addValidationClientId(String text) {
        if (text == null) {
            return;
        }
        valClientIds.add(text);
    }

    public boolean isValidClientId(String clientId) {
        return valClientIds.contains(clientId);
    }

    /**
     * Ids are only ever added to the validation list, so an id replaced by a later call still
     * passes isValidClientId.
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
        addValidationClientId(clientId);
    }

    public void addAudience(String text) {
        if (text == null) {
            return;
        }
        audience.add(text);
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public void setAuthUrl(String authUrl) {
        Arguments.require.notNull(authUrl);
        this.authUrl = authUrl;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    /**
     * A refresh token selects the refresh_token grant; without one, the client_credentials grant
     * is used.
     */
    public String getGrantType() {
        if (refreshToken != null) {
            return "refresh_token";
        } else {
            return "client_credentials";
        }
    }

    public UserPassword getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(UserPassword userPassword) {
        this.userPassword = userPassword;
    }

    public void setTokenInfoUrl(String tokenInfoUrl) {
        this.tokenInfoUrl = tokenInfoUrl;
    }

    public String getTokenInfoUrl() {
        return tokenInfoUrl;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public String getUserInfoUrl() {
        return userInfoUrl;
    }

    public void setUserInfoUrl(String userInfoUrl) {
        this.userInfoUrl = userInfoUrl;
    }

    public String getKeysUri() {
        return keysUri;
    }

    public void setKeysUri(String keysUri) {
        this.keysUri = keysUri;
    }

    public String getLogoutUri() {
        return logoutUri;
    }

    public void setLogoutUri(String logoutUri) {
        this.logoutUri = logoutUri;
    }

}
