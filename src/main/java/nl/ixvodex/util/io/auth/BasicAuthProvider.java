/*
 * Supplies an HTTP Basic authorization header from a fixed user and password, building the value
 * through HttpUtils on the first request and returning the cached string after that.
 */
package nl.ixvodex.util.io.auth;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.UserPassword;
import nl.ixvodex.util.http.HttpUtils;

public final class BasicAuthProvider implements AuthProvider {

    private final String user, password;
    private String authHeader = null;

    public BasicAuthProvider(String user, String password) {
        Arguments.require.notNull(user).notNull(password);
        this.user = user;
        this.password = password;
    }

    @Override
    public String getAuthorizationKey() {
        return "Authorization";
    }

    @Override
    public String getAuthorizationValue() {
        // Both credentials are final, so the cached header never needs to be rebuilt.
        if (authHeader != null) {
            return authHeader;
        }
        authHeader = HttpUtils.getBasicAuthorizationValue(UserPassword.create(user, password));
        return authHeader;
    }

}
