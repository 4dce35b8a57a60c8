/*
 * Looks up flag message texts by key in the Flag properties bundle for the default locale. The
 * bundle is loaded once, when the class is initialised. If a key is missing, get returns the key
 * itself instead of throwing.
 */
package nl.ixvodex.util.timeseries;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jetbrains.annotations.PropertyKey;

public final class FlagMessages {

  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("nl.ixvodex.util.timeseries.Flag", Locale.getDefault(), ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));

  private FlagMessages() {}

  public static String get(@PropertyKey(resourceBundle = "nl.ixvodex.util.timeseries.Flag") String key) {
    try {
      return BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      return key;
    }
  }

}
