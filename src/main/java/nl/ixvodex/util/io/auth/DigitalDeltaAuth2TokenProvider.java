/*
 * Obtains a bearer token by posting a JSON password grant to a configured URL, and caches it until
 * the expiry the server reports. getAuthorizationValue delegates to getToken. While the clock is
 * before tokenValidUntil, getToken returns the cached token. Otherwise it posts MESSAGE with the
 * escaped credentials, reads the reply and hands it to parseToken, which refreshes token and
 * tokenValidUntil. Failures, including a status other than 200, reach callers as a
 * RuntimeException wrapping an IOException.
 */
package nl.ixvodex.util.io.auth;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.http.AutoCloseableHttpURLConnection;
import nl.ixvodex.util.http.HttpUtils;

/**
 * Retrieves the Auth2Token for a Digital Delta webservice.
 */
public class DigitalDeltaAuth2TokenProvider implements AuthProvider {

    private final String authUrl;
    private final String userName;
    private final String password;
    private final String clientSecret;
    private final String clientID;

    /**
     * JSON body for a password grant. Each $...$ placeholder is filled with plain String.replace,
     * after quotes and backslashes in the value have been escaped for JSON.
     */
    private static final String MESSAGE = "{\n" +
        "\"grant_type\": \"password\",\n" +
        "\"username\": \"$userName$\",\n" +
        "\"password\": \"$password$\",\n" +
        "\"client_id\": \"$client_id$\",\n" +
        "\"client_secret\": \"$client_secret$\"\n" +
        "}";

    /**
     * Starting at Long.MIN_VALUE makes the first getToken call fetch a token, since no clock
     * reading is below it.
     */
    private long tokenValidUntil = Long.MIN_VALUE;

    private String token = null;


    public DigitalDeltaAuth2TokenProvider(String authUrl,
                                          String userName,
                                          String password,
                                          String clientId,
                                          String clientSecret) {
        // Values are not checked here; a null credential fails with NullPointerException in
        // escapeJson the first time a token is fetched.
        this.authUrl = authUrl;
        this.userName = userName;
        this.password = password;
        this.clientID = clientId;
        this.clientSecret = clientSecret;
    }

    @Override
    public final String getAuthorizationKey() {
        return "Authorization";
    }

    @Override
    public final String getAuthorizationValue() {
        return getToken();
    }

    private String getToken() {
        // The test is strict less-than, so at exactly tokenValidUntil the token counts as expired
        // and a new one is fetched.
        if (System.currentTimeMillis() < tokenValidUntil) {
            return "Bearer " + token;
        }
        try (final AutoCloseableHttpURLConnection conn = HttpUtils.openConnection(new URL(authUrl))) {
            conn.setRequestProperty("Content-type", "application/json");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            OutputStream outputStream = conn.getOutputStream();
            // The body is written and its stream closed before getResponseCode is called to
            // complete the request.
            try (OutputStreamWriter writer = new OutputStreamWriter(outputStream)) {
                writer.write(MESSAGE.replace("$userName$", escapeJson(userName))
                    .replace("$password$", escapeJson(password))
                    .replace("$client_id$", escapeJson(clientID))
                    .replace("$client_secret$", escapeJson(clientSecret)));
                writer.flush();
            }

            // Only 200 counts as success; any other status throws, with the server's error text
            // when the connection offers an error stream.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                InputStream errorStream = conn.getErrorStream();
                if (errorStream == null) {
                    throw new IOException("Unable to retrieve authorisation token, status: "
                        + conn.getResponseCode());
                }
                try (final BufferedReader errorReader
                         = new BufferedReader(new InputStreamReader(errorStream))) {
                    String errorMessage = IOUtils.readText(errorReader);
                    throw new IOException(String.format("Unable to retrieve authorisation token," +
                        " reason: /n %s", errorMessage));
                }
            }
            String tokenJson;
            try (final BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                tokenJson = IOUtils.readText(reader);
            }

            // The time is taken after the body is read, so the expiry counts from when the reply
            // arrived.
            parseToken(tokenJson, System.currentTimeMillis());
            return "Bearer " + token;
        } catch (IOException e) {
            // On failure the exception is thrown before parseToken runs, so token and
            // tokenValidUntil keep their old values and the next call tries again.
            throw new RuntimeException(e);
        }
    }

    /**
     * {"access_token":"string","expires_in":"integer","refresh_expires_in":"integer","refresh_token":"string","token_type":"token_type","not-before-policy":0,"session_state":"string","scope":"string"}
     *
     * @param response the token response body
     */
    private void parseToken(String response, long millis) {
        // Each value is read as OpenIdUtils reads a token claim, so whitespace around the colon and
        // the field order do not matter. For example "expires_in": 300, gives 300.
        long expiresInMs = Long.parseLong(OpenIdUtils.parseTokenValue("expires_in", response)) * 1000;
        // If expires_in does not parse as a long, NumberFormatException escapes before either
        // field changes, so the previous token state stays.
        token = OpenIdUtils.parseTokenValue("access_token", response);
        // expires_in is in seconds; it is added to the response time. For example 300 read at
        // 1000 gives 301000.
        tokenValidUntil = expiresInMs + millis;
    }

    /**
     * Backslashes are doubled before quotes are escaped. For a"b this gives a\"b. The other order
     * would give a\\"b, because it doubles the backslash just added, and that would end the JSON
     * string early.
     */
    private static String escapeJson(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

}
