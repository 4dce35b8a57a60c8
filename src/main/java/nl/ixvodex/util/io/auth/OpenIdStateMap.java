/*
 * Process-wide store of login data keyed by state string, plus the shared OpenIdConf and the roles
 * that grant access. createOauth2Data makes entries, and the other state methods read and replace
 * them. cleanup drops an entry once its timestamp is more than five minutes old. Map access is
 * synchronized on the single instance.
 */
package nl.ixvodex.util.io.auth;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.UnmodifiableList;

public final class OpenIdStateMap implements OpenIdState {

    /**
     * Five minutes: 5 × 60 × 1000 = 300000 ms.
     */
    private static final long MAX_LIFETIME = 5 * 60 * 1000L;

    private Map<String, OpenIdData> map = new LinkedHashMap<>();
    private OpenIdConf openIdConf = null;
    private UnmodifiableList<String> authorizedRoles = Clasz.strings.emptyList();

    @Override
    public OpenIdConf getOpenIdConf() {
        return openIdConf;
    }

    @Override
    public void setOpenIdConf(OpenIdConf openIdConf) {
        this.openIdConf = openIdConf;
    }

    @Override
    public boolean isAuthorized(UnmodifiableList<String> roles) {
        // A null or empty role list lets every caller through; otherwise at least one of the given
        // roles must be listed.
        if (authorizedRoles == null || authorizedRoles.isEmpty()) {
            return true;
        }
        if (roles == null) {
            return false;
        }
        return roles.anyMatch(authorizedRoles::contains);
    }

    private static final OpenIdStateMap instance = new OpenIdStateMap();

    public static OpenIdState getInstance() {
        return instance;
    }

    @Override
    public synchronized OpenIdData createOauth2Data(String state) {
        final OpenIdData oauth2Data = new OpenIdData();
        oauth2Data.setTimeStamp(System.currentTimeMillis());
        map.put(state, oauth2Data);
        return oauth2Data;
    }

    @Override
    public synchronized OpenIdData getOauth2Data(String state) {
        return map.get(state);
    }

    @Override
    public synchronized void updateOauth2Data(String state, OpenIdData data) throws Exception {
        if (map.get(state) == null) {
            throw new Exception("State is not available");
        }
        map.put(state, data);
    }

    @Override
    public synchronized void cleanup() {
        // Keys are gathered first and removed after the loop, because removing from the map while
        // iterating its entry set would throw ConcurrentModificationException.
        final Set<String> remove = new HashSet<>();
        final long currentTime = System.currentTimeMillis();
        for (Map.Entry<String, OpenIdData> entry : map.entrySet()) {
            // For example, an entry stamped at 1000 is removed by a cleanup that runs at 301001 or
            // later.
            if (currentTime > entry.getValue().getTimeStamp() + MAX_LIFETIME) {
                remove.add(entry.getKey());
            }
        }
        remove.forEach(map::remove);
    }

    /**
     * Not synchronized, unlike the map methods.
     */
    @Override
    public void setAuthorizedRoles(UnmodifiableList<String> authorizedRoles) {
        this.authorizedRoles = authorizedRoles;
    }

    @Override
    public UnmodifiableList<String> getAuthorizedRoles() {
        return authorizedRoles;
    }

    @Override
    public synchronized void destroy() {
        openIdConf = null;
        authorizedRoles = null;
        // After destroy, authorizedRoles is null, which isAuthorized treats as allowing every
        // caller.
        map = new LinkedHashMap<>();
    }

    @Override
    public synchronized void deleteOauth2Data(String state) {
        final OpenIdData dataToDelete = map.get(state);
        if (dataToDelete != null) {
            // The entry stays in the map and can still be read. Its stamp is set one minute ahead,
            // so cleanup drops it only after more than six minutes.
            dataToDelete.setTimeStamp(System.currentTimeMillis() + 60 * 1000);
        }
    }
}
