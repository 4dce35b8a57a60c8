/*
 * Encrypts and decrypts data with a symmetric cipher keyed from a password string. The String
 * methods UTF-8 encode the text, pass it to the byte[] methods with DESede, and Base64 encode the
 * ciphertext. String decrypt reverses these steps, so its input must be Base64 output of encrypt
 * made with the same key. The byte[] methods UTF-8 encode the password into a DESedeKeySpec and
 * turn it into a SecretKey through a factory for the given algorithm.
 */
package nl.ixvodex.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Provides simple encryption/decryption based on a password key.
 *
 * This class is not suitable for high security applications since the used algorithms are not the best a chipers
 * that can be broken.
 */
public final class EncryptionUtils {

    enum Direction { encrypt, decrypt }

    private EncryptionUtils() {
    }

    public static String encrypt(final String text, final String key) throws Exception {
        return Base64.getEncoder().encodeToString(encrypt(text.getBytes(StandardCharsets.UTF_8), key, "DESede"));
    }

    public static String decrypt(final String text, final String key) throws Exception {
        return new String(decrypt(Base64.getDecoder().decode(text), key, "DESede"), StandardCharsets.UTF_8);
    }

    public static byte[] encrypt(
            final byte[] bytes,
            final String key,
            final String algorithm) throws Exception {

        if (bytes == null) throw new IllegalArgumentException("bytes == null");
        if (key == null) throw new IllegalArgumentException("key == null");

        final SecretKeyFactory skf = SecretKeyFactory.getInstance(algorithm);
        final Cipher cipher = Cipher.getInstance(algorithm);
        // DESedeKeySpec reads the first 24 key bytes and throws InvalidKeyException if fewer are
        // given, so short passwords fail here.
        cipher.init(Cipher.ENCRYPT_MODE, skf.generateSecret(new DESedeKeySpec(key.getBytes(StandardCharsets.UTF_8))));
        return cipher.doFinal(bytes);
    }

    public static byte[] decrypt(
            final byte[] bytes,
            final String key,
            final String algorithm) throws Exception {

        if (bytes == null) throw new IllegalArgumentException("bytes == null");
        if (key == null) throw new IllegalArgumentException("ky == null");

        final SecretKeyFactory skf = SecretKeyFactory.getInstance(algorithm);
        final Cipher cipher = Cipher.getInstance(algorithm);
        // Any failure during init or doFinal, such as a key shorter than 24 bytes, is rethrown as
        // a generic Exception with the original as its cause.
        try {
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESedeKeySpec(key.getBytes(StandardCharsets.UTF_8))));
            return cipher.doFinal(bytes);
        } catch (final Exception ex) {
            throw new Exception("Invalid key", ex);
        }
    }

}
