package nl.ixvodex.util.swing;

import javax.swing.KeyStroke;

/**
 * Provides a KeyStroke for use in the {@link javax.swing.InputMap}.
 */
public interface KeyStrokeProvider {
    /**
     * Gets the key stroke.
     * @return keystroke or {@code null} when no key binding should be constructed.
     */
    KeyStroke getKeyStroke();

    /**
     * Converts a {@link KeyStrokeProvider} to a key stroke.
     * @param value provider
     * @return key stroke
     */
    static KeyStroke toKeyStroke(KeyStrokeProvider value) {
        // A null provider gives null, the same as a provider that wants no key binding.
        return value == null ? null : value.getKeyStroke();
    }

    /**
     * Converts a keystroke to a {@link KeyStrokeProvider}.
     * @param value key stroke or {@code null}.
     * @return equivalent provider or {@code null} if {@literal value} is {@code null}
     */
    static KeyStrokeProvider toProvider(KeyStroke value) {
        // The lambda captures the given stroke and returns that same instance on every call.
        return value == null ? null : () -> value;
    }
}
