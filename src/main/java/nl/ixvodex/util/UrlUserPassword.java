/*
 * Holds a URL with an optional schema, credential pair and display label as a value whose fields
 * are all final, with a shared NONE instance standing for absence. The constructors and factories
 * that take user and password strings pass them through UserPassword.create, so a missing user
 * (and password) becomes UserPassword.NONE rather than null. The withLabel and withSchema copies
 * go through the four-argument constructor. Equality covers url, credentials and label but not
 * schema.
 */
package nl.ixvodex.util;

import java.util.Objects;

public final class UrlUserPassword implements None {
    public static final Clasz<UrlUserPassword> clasz = Clasz.get(UrlUserPassword.class);

    /**
     * Has a null url and schema and the label "NONE". isNone and equals recognise it by identity
     * only.
     */
    public static final UrlUserPassword NONE = new UrlUserPassword();
    private final String url;
    private final String schema;
    private final UserPassword userPassword;
    private final String label;

    @NoneConstructor(ReferencesOtherNones.YES)
    private UrlUserPassword() {
        this.url = null;
        this.schema = null;
        this.userPassword = UserPassword.NONE;
        this.label = "NONE";
    }

    public UrlUserPassword(final String url) {
        Arguments.require.notNull(url);
        this.url = url;
        this.schema = null;
        this.userPassword = UserPassword.NONE;
        this.label = null;
    }

    /**
     * The credentials become UserPassword.NONE only when both user and password are null; a user
     * without a password, or the reverse, keeps a real instance.
     */
    public UrlUserPassword(final String url, final String user, final String password) {
        Arguments.require.notNull(url);
        this.url = url;
        this.schema = null;
        this.userPassword = UserPassword.create(user, password);
        this.label = null;
    }

    /**
     * A null user gives UserPassword.NONE credentials, because create(user) returns NONE for null.
     */
    public UrlUserPassword(final String url, final String user) {
        Arguments.require.notNull(url);
        this.url = url;
        this.schema = null;
        this.userPassword = UserPassword.create(user);
        this.label = null;
    }

    public UrlUserPassword(final String url, final UserPassword userPassword) {
        Arguments.require.notNull(url).notNull(userPassword);
        this.url = url;
        this.schema = null;
        this.userPassword = userPassword;
        this.label = null;
    }

    public UrlUserPassword(final String url, final String schema, final UserPassword userPassword, final String label) {
        Arguments.require.notNull(url).nullable(schema).notNull(userPassword).nullable(label);
        this.url = url;
        this.schema = schema;
        this.userPassword = userPassword;
        this.label = label;
    }

    /**
     * The label is not checked, so null is accepted, and getLabelOrUrl then falls back to the url.
     */
    public UrlUserPassword(final String url, final UserPassword userPassword, final String label) {
        Arguments.require.notNull(url).notNull(userPassword);
        this.url = url;
        this.schema = null;
        this.userPassword = userPassword;
        this.label = label;
    }

    public String getUrl() {
        return url;
    }

    public String getSchema() {
        return schema;
    }

    public String getUser() {
        return userPassword.getUser();
    }

    public String getPassword() {
        return userPassword.getPassword();
    }

    public UserPassword getUserPassword() {
        return userPassword;
    }

    public String getLabel() {
        return label;
    }

    /**
     * A label "Main" returns "Main"; a null label returns the url. For NONE this is "NONE".
     */
    public String getLabelOrUrl() {
        if (label != null) {
            return label;
        } else {
            return url;
        }
    }

    /**
     * Returns this when ObjectUtils.same reports the label unchanged, which avoids a copy.
     * Otherwise it copies url, schema and credentials into a new instance.
     */
    public UrlUserPassword withLabel(final String label) {
        if (ObjectUtils.same(this.label, label)) {
            return this;
        }
        return new UrlUserPassword(this.url, this.schema, this.userPassword, label);
    }

    public UrlUserPassword withSchema(final String schema) {
        if (ObjectUtils.same(this.schema, schema)) {
            return this;
        }
        return new UrlUserPassword(this.url, schema, this.userPassword, this.label);
    }

    public static UrlUserPassword create(final String url) {
        return new UrlUserPassword(url, UserPassword.NONE, null);
    }

    public static UrlUserPassword create(final String url, final String user) {
        return new UrlUserPassword(url, UserPassword.create(user), null);
    }

    public static UrlUserPassword create(final String url, final String user, final String password) {
        return new UrlUserPassword(url, UserPassword.create(user, password), null);
    }

    /**
     * This is the only factory that sets a schema. Null schema and label pass straight through, as
     * the constructor allows both.
     */
    public static UrlUserPassword create(final String url, final String schema, final UserPassword password, final String label) {
        return new UrlUserPassword(url, schema, password, label);
    }

    /**
     * Compares urls only, through TextUtils.equals, so entries with different credentials or
     * labels still match. A null argument gives false.
     */
    public boolean urlEquals(final UrlUserPassword other) {
        if (other == null) {
            return false;
        }
        return TextUtils.equals(url, other.url);
    }

    public boolean userPasswordEquals(final UrlUserPassword other) {
        if (other == null) {
            return false;
        }
        return userPassword.equals(other.userPassword);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // NONE equals only itself, which the identity check above already catches. Rejecting it
        // here also keeps url.equals below from running on NONE's null url.
        if (o == null || o == NONE || this == NONE || getClass() != o.getClass()) {
            return false;
        }

        final UrlUserPassword that = (UrlUserPassword) o;

        if (!url.equals(that.url)) {
            return false;
        }
        if (!userPassword.equals(that.userPassword)) {
            return false;
        }
        // Schema is never compared, so instances that differ only in schema are equal. hashCode
        // leaves schema out too, which keeps the two consistent.
        return Objects.equals(label, that.label);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode yields 0 for a null url, as on NONE.
        int result = Objects.hashCode(url);
        result = 31 * result + userPassword.hashCode();
        result = 31 * result + (label != null ? label.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return getLabelOrUrl();
    }

    @Override
    public boolean isNone() {
        return this == NONE;
    }
}
