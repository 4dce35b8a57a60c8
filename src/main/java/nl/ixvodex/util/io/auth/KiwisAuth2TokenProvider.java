/*
 * Obtains a bearer token with a client-credentials grant and caches it until the server's
 * expires_in runs out. The user and password are set through HttpUtils, and the body is a form.
 * While the clock is before tokenValidUntil, getToken reuses the cached token. Otherwise it posts
 * the grant, reads the reply from the input or error stream and checks the status, then lets
 * parseToken set token and tokenValidUntil. I/O failures reach callers as a RuntimeException.
 */
package nl.ixvodex.util.io.auth;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.UserPassword;
import nl.ixvodex.util.http.AutoCloseableHttpURLConnection;
import nl.ixvodex.util.http.HttpUtils;

/**
 * Retrieves the Auth2Token for a specific KiWis webservice.
 */
public class KiwisAuth2TokenProvider implements AuthProvider {

    private final UserPassword userPassword;
    private final String authUrl;
    /**
     * Long.MIN_VALUE forces a fetch on the first call.
     */
    private long tokenValidUntil = Long.MIN_VALUE;
    private String token = null;

    public KiwisAuth2TokenProvider(UserPassword userPassword, String authUrl) {
        this.userPassword = userPassword;
        this.authUrl = authUrl;
    }

    @Override
    public final String getAuthorizationKey() {
        return "Authorization";
    }

    @Override
    public String getAuthorizationValue() throws Exception {
        return getToken();
    }

    private String getToken() {
        if (System.currentTimeMillis() < tokenValidUntil) {
            return "Bearer " + token;
        }
        try (final AutoCloseableHttpURLConnection conn = HttpUtils.openConnection(new URL(authUrl))) {
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            // The credentials go on the connection itself, not in the form body, which carries
            // only the grant type.
            HttpUtils.setUserAndPassword(conn, userPassword);
            conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");

            OutputStream outputStream = conn.getOutputStream();
            try (OutputStreamWriter writer = new OutputStreamWriter(outputStream)) {
                writer.write("grant_type=client_credentials");
                writer.flush();
            }
            int responseCode;
            String response;
            // The status is read first. The body of an error status is on the error stream.
            responseCode = conn.getResponseCode();
            InputStream body = responseCode < 400 ? conn.getInputStream() : conn.getErrorStream();
            // A null stream is replaced by an empty one, so the reply text becomes empty and the
            // read does not fail.
            try (final BufferedReader reader = new BufferedReader(new InputStreamReader(body == null ? InputStream.nullInputStream() : body))) {
                response = IOUtils.readText(reader);
            }
            // Only 201 counts as success. A 403 throws with a fixed credentials message; 200 or
            // any other code throws with the reply text.
            if (responseCode == 403) {
                throw new IOException("Unable to retrieve authorisation token, " +
                    "incorrect username or password.");
            } else if (responseCode != 201) {
                throw new IOException(String.format("Unable to retrieve authorisation " +
                    "token. Invalid response code %d: %s.", responseCode, response));
            }

            // The time is taken after the reply is read, so the expiry counts from when it
            // arrived.
            parseToken(response, System.currentTimeMillis());
            return "Bearer " + token;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each value is read as OpenIdUtils reads a token claim; whitespace around the colon is
     * allowed.
     */
    private void parseToken(String response, long millis) {
        // response = "{  \"access_token\": "eyJhbGciOiJ[...]9qD8A",  \"expires_in\": 3600}"
        // access_token": "eyJhbGciOiJSUzI[...]KQle_ew",  "expires_in": 3600}
        token = OpenIdUtils.parseTokenValue("access_token", response);
        // The token is stored before this parse. If expires_in is not a long, the new token is
        // kept but tokenValidUntil stays in the past, so the next call fetches again.
        long expiresInMs = Long.parseLong(OpenIdUtils.parseTokenValue("expires_in", response)) * 1000;
        // expires_in is in seconds; it is added to the response time in milliseconds.
        tokenValidUntil = expiresInMs + millis;
    }
}
