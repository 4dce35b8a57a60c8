/*
 * Fetches an OpenID access token from a token endpoint and checks its claims, reading the token
 * body's JSON text with plain string searches. getAccessToken posts a form to the configured auth
 * URL. parseTokenResponse takes access_token and token_type out of the reply. decodeJwt turns the
 * token's middle segment into JSON text, and validateJwtBody checks it against the OpenIdConf.
 * Every claim check and getter reads claims through parseTokenValue and parseTokenObject, and the
 * class keeps no state.
 */
package nl.ixvodex.util.io.auth;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.http.AutoCloseableHttpURLConnection;
import nl.ixvodex.util.http.HttpUtils;

public final class OpenIdUtils {

	private OpenIdUtils() {}

	/**
	 * A token counts as expired once fewer than five minutes of its lifetime remain. A missing
	 * 'exp' throws IOException, and a non-numeric one makes parseLong throw NumberFormatException.
	 */
	public static boolean isExpired(final String jwtBody) throws IOException {
		final String expValue = parseTokenValue("exp", jwtBody); // expiration time in seconds
		if (expValue == null) throw new IOException("Missing claim 'exp'");

		// Example: exp 1000 becomes 1000000 ms. With the clock at 800000 ms the minimum is
		// 1100000, so the token counts as expired.
		final long expTime = 1000 * Long.parseLong(expValue); // convert to ms
		final long minTime = System.currentTimeMillis() + 5 * 60 * 1000; // 5 minutes from now
		return expTime < minTime;
	}

	/**
	 * Checks run in this order and the first failure throws: expiry, audience, scope, issuer, then
	 * client id.
	 */
	public static void validateJwtBody(final String jwtBody, final OpenIdConf conf) throws IOException {
		if (isExpired(jwtBody)) throw new IOException("AccessToken is expired!");

		boolean foundAudience = false;
		// A missing 'aud' gives an empty array, so no audience is found and the token is rejected;
		// unlike scope, audience is required.
		final String[] audiences = parseTokenObject("aud", jwtBody);
		for (final String audience : audiences) {
			if (conf.isValidAudience(audience)) {
				foundAudience = true;
			}
		}
		if (!foundAudience) {
			throw new IOException("AccessToken does not contain valid audience: " + TextUtils.join(audiences, ','));
		}

		boolean foundScope = false;
		final String[] scopes = parseTokenObject("scope", jwtBody);
		for (final String scope : scopes) {
			if (conf.isValidScope(scope)) {
				foundScope = true;
			}
		}
		// When the 'scope' claim is missing, the scope is not validated.
		if (!foundScope && scopes.length > 0) {
			throw new IOException("AccessToken does not contain valid scope: " + TextUtils.join(scopes, ','));
		}

		final String issuer = parseTokenValue("iss", jwtBody);
		if (issuer != null && !TextUtils.equals(issuer, conf.getIssuer())) { // the issuer is only validated when an 'iss' claim is present
			throw new IOException("AccessToken contains invalid issuer " + conf.getIssuer());
		}

		// When 'client_id' is absent, 'azp' counts only by its presence; its value is not
		// compared.
		final String clientId = parseTokenValue("client_id", jwtBody);
		if (clientId == null) {
			final String azp = parseTokenValue("azp", jwtBody);
			if (azp == null && conf.getClientId() != null) { // a missing client_id is allowed if the azp claim is present or no clientId is configured
				throw new IOException("Missing claim 'clientId'");
			}
		} else if (!conf.isValidClientId(clientId)) {
			throw new IOException("AccessToken does not contain valid clientId " + conf.getClientId());
		}
    }

    /**
     * Takes the span from the first occurrence of the quoted name up to the next ',' (or '}' if
     * there is none), keeps the part right of the colon, strips double quotes and trims to null.
     * For {"sub":"a","exp":123} and "exp" there is no later comma, so the span is "exp":123 and
     * the result is 123.
     */
    public static String parseTokenValue(final String propertyName, final String jwtBody)
	{
		final int nameIndex = jwtBody.indexOf("\"" + propertyName + "\"");
		if (nameIndex == -1) return null;
		int endIndex = jwtBody.indexOf(',', nameIndex);
		if (endIndex == -1) endIndex = jwtBody.indexOf('}', nameIndex);
		if (endIndex == -1) return null;
		final String nameValue = jwtBody.substring(nameIndex, endIndex);
		final String rightFromColon = TextUtils.rightFrom(nameValue, ':');
		return TextUtils.trimToNull(TextUtils.removeCharacters(rightFromColon, new char[]{'"'}));
	}

	/** Parse a claim that is either an array of strings or a space-separated string */
	public static String[] parseTokenObject(final String propertyName, final String jwtBody)
	{
		final String name = "\"" + propertyName + "\"";
		final int nameIndex = jwtBody.indexOf(name);
		if (nameIndex == -1) return Clasz.strings.emptyArray();
		// Skips the quoted name plus one character, the colon, so '[' is recognised only directly
		// after it: for "aud":["a","b"] the index lands on '['.
		final int arrayIndex = nameIndex + name.length() + 1;
		if (jwtBody.charAt(arrayIndex) == '[') {
			final int end = jwtBody.indexOf(']', arrayIndex);
			if (end == -1) return Clasz.strings.emptyArray();
			final String[] tokens = TextUtils.split(jwtBody.substring(arrayIndex + 1, end), ',', '"');
			for (int i = 0; i < tokens.length; i++) {
				tokens[i] = TextUtils.trimToNull(TextUtils.removeCharacters(tokens[i], new char[]{'"'}));
			}
			return tokens;
		}
		// A plain string claim is split on spaces, so "scope":"read write" gives read and write.
		final String singleToken = parseTokenValue(propertyName, jwtBody);
		if (singleToken == null) return Clasz.strings.emptyArray();
		return TextUtils.split(singleToken, ' ');
	}

	/**
	 * Base64url-decodes the second dot-separated segment and builds the text with the platform
	 * default charset. With assertions off, a token without a dot throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String decodeJwt(final String jwtToken) {
		final String[] chunks = jwtToken.split("\\.");
		assert chunks.length > 1;
		final String jwt1 = chunks[1];

		final Base64.Decoder decoder = Base64.getUrlDecoder();
		return new String(decoder.decode(jwt1));
	}

	public static String getAccessToken(final OpenIdConf conf) throws IOException {
		Arguments.require.notNull(conf).notNull(conf.getAuthUrl());
		return parseTokenResponse(getTokenResponse(conf), conf);
	}

	/**
	 * Grant_type is always written and the other parts are optional. The '&' separators never
	 * start or end the body, for example CLIENT_ID=a&CLIENT_SECRET=b&grant_type=c&scope=d.
	 */
	private static String getTokenResponse(final OpenIdConf conf) throws IOException {
		try(final AutoCloseableHttpURLConnection connection = HttpUtils.openConnection(new URL(conf.getAuthUrl()))) {
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			HttpUtils.setUserAndPassword(connection, conf.getUserPassword());

			connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");

			final OutputStream os = connection.getOutputStream();
			try(final OutputStreamWriter writer = new OutputStreamWriter(os)) {
				if (conf.getClientId() != null) {
					writer.write("CLIENT_ID=" + formEncode(conf.getClientId()) + "&CLIENT_SECRET=" + formEncode(conf.getClientSecret()) + "&");
				}
				if (conf.getRefreshToken() != null) {
					writer.write("refresh_token=" + formEncode(conf.getRefreshToken()) + "&");
				}
				writer.write("grant_type=" + formEncode(conf.getGrantType()));
				if (conf.getScopeText() != null) {
					writer.write("&scope=" + formEncode(conf.getScopeText()));
				}
				writer.flush();
			}

			final int responseCode = connection.getResponseCode();
			// Any status up to 250 counts as success, so 200 and 201 are read as a token reply;
			// 3xx and above throw.
			if (responseCode > 250) {
				throw new IOException(String.format("Invalid response code %d: %s.", responseCode, getErrorMessage(connection)));
			}

			try(final BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
				return IOUtils.readText(br);
			}
		}
	}

  public static String getTokenInfoResponse(final OpenIdConf conf, final String accessToken) throws IOException
	{
		Arguments.require.notNull(conf.getTokenInfoUrl());
		try(final AutoCloseableHttpURLConnection connection = HttpUtils.openConnection(new URL(conf.getTokenInfoUrl() + "?access_token=" + accessToken))) {
			if (connection.getResponseCode() != 200) throw new IOException(String.format("Error retrieving token info!: %s.", getErrorMessage(connection)));
			try(final BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
				return IOUtils.readText(br);
			}
		}
	}

    private static String parseTokenResponse(final String tokenResponse, final OpenIdConf conf) throws IOException
	{
		Arguments.require.notNull(tokenResponse).notNull(conf);
		final String accessToken = parseTokenValue("access_token", tokenResponse);
		if (accessToken == null) throw new IOException("Missing 'access_token' in token response!");

		final String tokenType = parseTokenValue("token_type", tokenResponse);
		// Only a reply whose token_type equals Bearer is decoded and validated, so getAccessToken
		// returns a token only after validateJwtBody passes.
		if (tokenType == null || !TextUtils.equals("Bearer", tokenType))
			throw new IOException("Missing or invalid 'token_type' in token response: " + (tokenType == null ? "null" : tokenType));

		final String jwtBody = decodeJwt(accessToken);
		validateJwtBody(jwtBody, conf);
		return accessToken;
	}

	private static String formEncode(final Object value) throws IOException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	private static String getErrorMessage(final HttpURLConnection connection) throws IOException {
		// For an error status getInputStream throws; the body is then on the error stream.
		String message = connection.getResponseCode() < 400 ? IOUtils.readText(new InputStreamReader(connection.getInputStream())) : null;
		if (TextUtils.trimToNull(message) == null && connection.getErrorStream() != null) message = IOUtils.readText(new InputStreamReader(connection.getErrorStream()));
		return message;
	}

	/**
	 * Cuts the suffix by length without checking its text: "x/connect/token" gives "x", and so
	 * does "x/connect/token/".
	 */
	public static String getIssuerFromTokenUrl(final String tokenUrl)
	{
		Arguments.require.notNull(tokenUrl).isTrue(tokenUrl.length() > "/connect/token".length());
		if (tokenUrl.endsWith("/")) return TextUtils.left(tokenUrl, tokenUrl.length() - "/connect/token/".length());
		return TextUtils.left(tokenUrl, tokenUrl.length() - "/connect/token".length());
	}

	public static String getEmail(final String jwtBody) {
		return parseTokenValue("email", jwtBody);
	}

	public static String[] getRoles(final String jwtBody) {
		return OpenIdUtils.parseTokenObject("role", jwtBody);
	}
}
