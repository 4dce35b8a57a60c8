package nl.ixvodex.util;

import java.util.Locale;
import java.util.ResourceBundle;

import org.jetbrains.annotations.PropertyKey;

/**
 * Loads resource bundle for the active default locale and provides access to the strings from it.
 */
public final class TimeUnitMessages {


    private static Box<ResourceBundle, Locale> bundle = null;

    private TimeUnitMessages() {
    }

    public static String get(@PropertyKey(resourceBundle = "nl.ixvodex.util.TimeUnit") String key) {
        final Locale defaultLocale = Locale.getDefault();
        // Compares by identity, so an equal but different Locale instance also reloads the bundle.
        if (bundle == null || bundle.getObject1() != defaultLocale) {
            bundle = new Box<>(ResourceBundle.getBundle("nl.ixvodex.util.TimeUnit", defaultLocale, Utf8EncodedPropertiesResourceLoader.INSTANCE), defaultLocale);
        }

        // Throws MissingResourceException for an unknown key; TimeUnit catches it and falls back
        // to the plain name.
        return bundle.getObject0().getString(key);
    }
}
