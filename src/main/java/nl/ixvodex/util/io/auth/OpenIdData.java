/*
 * Mutable record of one login attempt, held per state string by OpenIdStateMap. It keeps the
 * creation time, the PKCE verifier and challenge, the tokens, the expiry, the user's name and
 * email, the roles and the client. OpenIdStateMap.cleanup reads the timestamp to expire entries,
 * and configureProofKeyForCodeExchange fills the two code fields from PkceUtils.
 */
package nl.ixvodex.util.io.auth;

import java.security.NoSuchAlgorithmException;

import nl.ixvodex.util.UnmodifiableList;

public final class OpenIdData {
    /**
     * Milliseconds since the epoch; OpenIdStateMap sets it when an entry is created and moves it
     * forward when an entry is deleted.
     */
    private long timeStamp = Long.MIN_VALUE;
    /**
     * Despite its name, this field holds the PKCE code verifier; codeChallengeHash holds the
     * challenge derived from it.
     */
    private String codeChallenge = null;
    private String codeChallengeHash = null;
    private String email = null;
    private String name = null;
    private UnmodifiableList<String> assignedRoles = null;
    private String jwtToken = null;
    private String accessToken = null;
    private String refreshToken = null;
    private String client = null;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getIdToken() {
        return idToken;
    }

    public void setIdToken(String idToken) {
        this.idToken = idToken;
    }

    /**
     * Declared after its accessors; field order has no effect in Java.
     */
    private String idToken = null;
    /**
     * Stays Long.MIN_VALUE until setExpiryTimeMillis is called.
     */
    private long expiryTimeMillis = Long.MIN_VALUE;

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getCodeChallenge() {
        return codeChallenge;
    }

    public void setCodeChallenge(String codeChallenge) {
        this.codeChallenge = codeChallenge;
    }

    public String getCodeChallengeHash() {
        return codeChallengeHash;
    }

    public void setCodeChallengeHash(String codeChallengeHash) {
        this.codeChallengeHash = codeChallengeHash;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setJwtToken(String jwtToken) {
        this.jwtToken = jwtToken;
    }

    /**
     * Writes the same field as setAssignedRoles; either setter replaces the list.
     */
    public void setRoles(UnmodifiableList<String> assignedRoles) {
        this.assignedRoles = assignedRoles;
    }

    public String getJwtToken() {
        return jwtToken;
    }

    public UnmodifiableList<String> getAssignedRoles() {
        return assignedRoles;
    }

    public void setAssignedRoles(UnmodifiableList<String> assignedRoles) {
        this.assignedRoles = assignedRoles;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Each call makes a fresh verifier and challenge, replacing any earlier pair;
     * NoSuchAlgorithmException propagates from the PkceUtils calls.
     */
    public void configureProofKeyForCodeExchange() throws NoSuchAlgorithmException {

        String codeVerifier = PkceUtils.generateCodeVerifier();
        String codeChallenge = PkceUtils.generateCodeChallenge(codeVerifier);
        this.codeChallenge = codeVerifier;
        this.codeChallengeHash = codeChallenge;
    }

    public void setExpiryTimeMillis(long expiryTimeMillis) {
        this.expiryTimeMillis = expiryTimeMillis;

    }

    public long getExpiryTimeMillis() {
        return expiryTimeMillis;
    }

    /**
     * Falls back to the email when no name was set, and returns null if neither was set.
     */
    public String getDisplayName() {
        return name == null ? email : name;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getClient() {
        return client;
    }
}
