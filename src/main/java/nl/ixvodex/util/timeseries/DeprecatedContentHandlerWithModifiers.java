/*
 * Declares a time series content handler with extra setters for a modifier's valid time, start
 * time, end time and type. The type and all four setters are marked deprecated.
 */
package nl.ixvodex.util.timeseries;

@Deprecated
public interface DeprecatedContentHandlerWithModifiers extends TimeSeriesContentHandler {

  @Deprecated
  void setModifierValidTime(final long validTime);

  @Deprecated
  void setModifierStartTime(long startTime);

  @Deprecated
  void setModifierEndTime(long endTime);

  @Deprecated
  void setModifierType(String modifierType);
}
