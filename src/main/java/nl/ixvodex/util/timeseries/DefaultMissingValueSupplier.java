/*
 * Declares one method that supplies the float to use as the default for a missing value.
 */
package nl.ixvodex.util.timeseries;

public interface DefaultMissingValueSupplier {

  float getDefaultMissingValue();

}
