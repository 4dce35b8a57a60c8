/*
 * Lists the sources a flag can come from. Each constant carries a byte code, used as an index, and
 * a short string id. The static initializer builds a byte-indexed array and an id map, so the two
 * get methods can turn stored codes or ids back into constants. Bytes exposes the same codes as
 * byte fields. NONE has code 0 and no id.
 */
package nl.ixvodex.util.timeseries;

import java.util.HashMap;
import java.util.Map;

import nl.ixvodex.util.CollectionUtils;
import nl.ixvodex.util.None;

public enum FlagSource implements None {
  NONE(0, null),
  MANUAL(1, "MAN"),
  IMPORTED(2, "IMP"),
  MODIFIER(3, "MOD"),
  SOFT_MIN(4, "SN"),
  HARD_MIN(5, "HN"),
  SOFT_MAX(6, "SX"),
  HARD_MAX(7, "HX"),
  RATE_OF_RISE(8, "ROR"),
  RATE_OF_FALL(9, "ROF"),
  SAME_READING(10, "SR"),
  TEMPORARY_SHIFT(11, "TS"),
  SERIES_COMPARISON(12, "SC"),
  FLAGS_COMPARISON(13, "FC"),
  SPATIAL_HOMOGENEITY(14, "SH"),
  MANN_KENDALL(15, "MK"),
  START_FLAG_PERSISTENCY(16, "SFP"),
  SECONDARY_VALIDATION_FLAG_PERSISTENCY(17, "SVP"),
  CONDITIONAL_AGGREGATION(18, "CA"),
  OSCILLATION(19, "OSC")
  ;

  private final byte byteFlag;
  private final String id;

  public static FlagSource get(byte byteFlag) {
    // Out-of-range codes give null instead of throwing. For example, get((byte)19) returns
    // OSCILLATION, but get((byte)20) and get((byte)-1) both return null.
    return byteFlag < 0 ? null : byteFlag >= TYPES.length ? null : TYPES[byteFlag];
  }

  public static FlagSource get(final String id) {
    return MAP.get(id);
  }

  private static final Map<String, FlagSource> MAP;
  private static final FlagSource[] TYPES;

  static {
    // The array is sized to the number of constants, and each constant is stored at its own code.
    // This works only while the codes run 0 to n-1 without gaps or duplicates. A code at or above
    // n would throw during class initialisation.
    FlagSource[] valuesSorted = FlagSource.class.getEnumConstants();
    MAP = new HashMap<String, FlagSource>(valuesSorted.length);
    TYPES = new FlagSource[valuesSorted.length];
    for (FlagSource value : valuesSorted) {
      CollectionUtils.extend(MAP, value.id, value);
      TYPES[value.byteFlag] = value;
    }
  }

  /**
   * Constants intended to use in switch-statements that should not depend upon localization.
   */
  public interface Bytes {
    /**
     * Each field copies its constant's code, so these values follow any change to the constructor
     * arguments.
     */
    byte NONE = FlagSource.NONE.toByte();
    byte MANUAL = FlagSource.MANUAL.toByte();
    byte IMPORTED = FlagSource.IMPORTED.toByte();
    byte MODIFIER = FlagSource.MODIFIER.toByte();
    byte SOFT_MIN = FlagSource.SOFT_MIN.toByte();
    byte HARD_MIN = FlagSource.HARD_MIN.toByte();
    byte SOFT_MAX = FlagSource.SOFT_MAX.toByte();
    byte HARD_MAX = FlagSource.HARD_MAX.toByte();
    byte RATE_OF_RISE = FlagSource.RATE_OF_RISE.toByte();
    byte RATE_OF_FALL = FlagSource.RATE_OF_FALL.toByte();
    byte SAME_READING = FlagSource.SAME_READING.toByte();
    byte TEMPORARY_SHIFT = FlagSource.TEMPORARY_SHIFT.toByte();
    byte SERIES_COMPARISON = FlagSource.SERIES_COMPARISON.toByte();
    byte SPATIAL_HOMOGENEITY = FlagSource.SPATIAL_HOMOGENEITY.toByte();
    byte MANN_KENDALL = FlagSource.MANN_KENDALL.toByte();
    byte CONDITIONAL_AGGREGATION = FlagSource.CONDITIONAL_AGGREGATION.toByte();
    byte START_FLAG_PERSISTENCY = FlagSource.START_FLAG_PERSISTENCY.toByte();
    byte SECONDARY_VALIDATION_FLAG_PERSISTENCY = FlagSource.SECONDARY_VALIDATION_FLAG_PERSISTENCY.toByte();
    byte FLAGS_COMPARISON = FlagSource.FLAGS_COMPARISON.toByte();
    byte OSCILLATION = FlagSource.OSCILLATION.toByte();
    /**
     * 99 has no constant, and it is past the end of the array, so get((byte)99) returns null.
     */
    byte UNKNOWN = 99;
  }

  private FlagSource(final int byteFlag, String id) {
    // The int is narrowed to a byte. The shown codes, 0 to 19, fit unchanged. A code above 127
    // would wrap to a negative value, and then get would reject it.
    this.byteFlag = (byte)byteFlag;
    this.id = id;
  }

  public byte toByte() {
    return byteFlag;
  }

  public boolean isNone() {
    return this == NONE;
  }

  public String getId() {
    return id;
  }
}
