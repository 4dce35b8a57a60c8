package nl.ixvodex.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jetbrains.annotations.PropertyKey;

public final class FastDateFormatMessages {
    private static Box<ResourceBundle, Locale> bundle = null;

    private FastDateFormatMessages() {
    }

    public static String get(@PropertyKey(resourceBundle = "nl.ixvodex.util.FastDateFormat")String key, Locale locale) {
        // One bundle is cached, keyed by locale identity, so switching locales reloads it. The
        // no-fallback control never substitutes the default locale's bundle.
        if (bundle == null || bundle.getObject1() != locale)
            bundle = new Box<>(ResourceBundle.getBundle("nl.ixvodex.util.FastDateFormat", locale,
                    ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT)), locale);
        try {
            return bundle.getObject0().getString(key);
        } catch (MissingResourceException ignore) {
            return key;
       }
    }
}
