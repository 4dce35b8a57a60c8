/*
 * Looks up message strings from the FastDateFormat resource bundle for a given locale, keeping
 * only the most recently loaded bundle and its locale together in one volatile slot; a lookup for
 * another locale replaces that slot.
 */
package nl.ixvodex.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jetbrains.annotations.PropertyKey;

public final class FastDateFormatMessages {
    private static volatile Box<ResourceBundle, Locale> bundle = null;

    private FastDateFormatMessages() {
    }

    public static String get(@PropertyKey(resourceBundle = "nl.ixvodex.util.FastDateFormat")String key, Locale locale) {
        Box<ResourceBundle, Locale> current = bundle;
        // Locales are compared by identity, so an equal but distinct Locale instance also reloads
        // the bundle.
        if (current == null || current.getObject1() != locale) {
            current = new Box<>(ResourceBundle.getBundle("nl.ixvodex.util.FastDateFormat", locale,
                    ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT)), locale);
            bundle = current;
        }
        try {
            return current.getObject0().getString(key);
        } catch (MissingResourceException ignore) {
            // A missing key yields the key itself rather than an exception.
            return key;
       }
    }
}
