/*
 * Holds a user name, password and token as a final triple, with a shared NONE instance that each
 * create factory returns when every argument it takes is null. equals and hashCode use only user
 * and password, so the token never affects equality or hashing. toString reports which parts are
 * present rather than their values.
 */
package nl.ixvodex.util;

import javax.annotation.concurrent.Immutable;

@Immutable
public final class UserPassword implements None {
    public static final UserPassword NONE = new UserPassword();
    private final String user;
    private final String password;
    private final String token;

    @NoneConstructor(ReferencesOtherNones.NO)
    private UserPassword() {
        this.user = null;
        this.password = null;
        this.token = null;
    }

    /**
     * Has 45 characters, enough to fill any input shorter than 40 up to exactly 40.
     */
    private static final String SALT = "d3lftf3wsd3lftf3wsd3lftf3wsd3lftf3wsd3lftf3ws";

    /**
     * Inputs of 40 or more characters pass through unchanged. Shorter ones get SALT appended and
     * are cut to 40: a 6-character password keeps its 6 characters followed by the first 34 of
     * SALT.
     */
    public static String getSaltedPassword(final String origPassword) {
        if (origPassword != null && origPassword.length() >= 40) {
            return origPassword;
        }
        // Pad to a length of 40
        return (origPassword + SALT).substring(0, 40);
    }

    public static UserPassword create(final String user) {
        if (user == null)
            return NONE;

        return new UserPassword(user, null, null);
    }

    public static UserPassword create(final String user, final String password) {
        if (user == null && password == null)
            return NONE;

        return new UserPassword(user, password, null);
    }

    /**
     * Returns a real instance if any one of the three is non-null, so a token alone is kept.
     */
    public static UserPassword create(final String user, final String password, final String token) {
        if (user == null && password == null && token == null)
            return NONE;

        return new UserPassword(user, password, token);
    }

    private UserPassword(final String user, final String password, final String token) {
        this.user = user;
        this.password = password;
        this.token = token;
    }

    /**
     * Sets only non-null values, so an existing "user" or "password" entry in properties stays as
     * it is when that field is null. The token is never added.
     */
    public void addTo(final java.util.Properties properties) {
        if (user != null)
            properties.setProperty("user", user);

        if (password != null)
            properties.setProperty("password", password);
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getToken() {
        return token;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o == NONE || this == NONE || getClass() != o.getClass()) {
            return false;
        }

        final UserPassword that = (UserPassword) o;

        // The token is deliberately absent from the comparison, matching hashCode.
        if (!TextUtils.equals(user, that.user)) {
            return false;
        }
        return TextUtils.equals(password, that.password);
    }

    @Override
    public int hashCode() {
        if (this == NONE) {
            return 0;
        }

        int result = (user != null ? user.hashCode() : 0);
        result = 31 * result + (password != null ? password.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // A user without a password gives "no password". A password without a user gives "no
        // user".
        if (this == NONE) {
            return "none";
        }
        if (user == null) {
            return "no user";
        }
        if (password == null) {
            return "no password";
        }
        return "user and password";
    }

    @Override
    public boolean isNone() {
        return this == NONE;
    }
}
