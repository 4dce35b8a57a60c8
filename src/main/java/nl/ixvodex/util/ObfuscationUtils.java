package nl.ixvodex.util;

/**
 * Obfuscates user secrets where the Windows data protection API (DPAPI) is not available. Like
 * DPAPI the result is tied to the user account: the key includes the user name, so another user
 * cannot read it back without knowing it. This is obfuscation, not strong encryption.
 */
public final class ObfuscationUtils {
    private static final String ALGORITHM = "DESede";

    private ObfuscationUtils() {
    }

    public static byte[] obfuscate(byte[] bytes) throws Exception {
        return EncryptionUtils.encrypt(bytes, getKey(), ALGORITHM);
    }

    public static byte[] deobfuscate(byte[] bytes) throws Exception {
        return EncryptionUtils.decrypt(bytes, getKey(), ALGORITHM);
    }

    /**
     * The prefix makes the key at least the 24 bytes a DESede key needs.
     */
    private static String getKey() {
        return ObfuscationUtils.class.getName() + '/' + System.getProperty("user.name");
    }
}
