/*
 * Contract for keeping per-login OpenIdData keyed by a state string, along with the shared
 * OpenIdConf and the roles that grant access.
 */
package nl.ixvodex.util.io.auth;

import nl.ixvodex.util.UnmodifiableList;

public interface OpenIdState {
    OpenIdData createOauth2Data(String state) throws Exception;

    OpenIdData getOauth2Data(String state);

    /**
     * OpenIdStateMap rejects a state that was never created.
     */
    void updateOauth2Data(String state, OpenIdData oauth2Data) throws Exception;

    void cleanup();

    void setAuthorizedRoles(UnmodifiableList<String> authorizedRoles);

    UnmodifiableList<String> getAuthorizedRoles();

    void deleteOauth2Data(String state);

    OpenIdConf getOpenIdConf();

    void setOpenIdConf(OpenIdConf openIdConf);

    boolean isAuthorized(UnmodifiableList<String> roles);

    void destroy();
}
