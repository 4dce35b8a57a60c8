package nl.ixvodex.util.io.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Proof Key for Code Exchange (RFC 7636) with the S256 method.
 */
public final class PkceUtils {
    private static final SecureRandom RANDOM = new SecureRandom();

    private PkceUtils() {
    }

    /**
     * 32 random bytes, base64url-encoded without padding: 43 characters from the unreserved set.
     */
    public static String generateCodeVerifier() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * BASE64URL(SHA-256(ASCII(codeVerifier))) without padding.
     */
    public static String generateCodeChallenge(String codeVerifier) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }
}
