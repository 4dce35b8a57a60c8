/*
 * Resolves message keys against a properties resource bundle that is loaded once, at class
 * initialization, for the JVM default locale.
 */
package nl.ixvodex.util.timeseries;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jetbrains.annotations.PropertyKey;

public final class SpatialTimeSeriesModifierUtilsMessages {
    /**
     * FORMAT_PROPERTIES limits lookup to .properties files and skips class-based bundles.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("nl.ixvodex.util.timeseries.SpatialTimeSeriesModifierUtils", Locale.getDefault(), ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));

    private SpatialTimeSeriesModifierUtilsMessages() {
        // Utility class cannot be instantiated
    }

    public static String get(@PropertyKey(resourceBundle = "nl.ixvodex.util.timeseries.SpatialTimeSeriesModifierUtils") String key) {
        try {
            return BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A missing entry gives back the key itself instead of throwing.
            return key;
        }
    }
}
