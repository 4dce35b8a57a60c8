/*
 * Formats byte counts as short strings in 1024-based units, picking the unit and number of
 * decimals by size, and builds bytes-per-second strings from a byte count and elapsed time. Each
 * toString overload tests from the largest unit down and returns at the first threshold met.
 */
package nl.ixvodex.util;

public final class ByteSize {

  public static final long KB = 1024;
  public static final long MB = KB * 1024;
  public static final long GB = MB * 1024;
  public static final long TB = GB * 1024;

  private ByteSize() { }

  /**
   * The anonymous object keeps the size and formats it anew each time its toString is called, not
   * when it is created.
   */
  public static Object toStringLazy(final long size) {
    return new Object() {
      @Override
      public String toString() {
        return ByteSize.toString(size);
      }
    };
  }

  public static String toString(final long value) {
    // Exactly 10 TB fails this strict test and gets one decimal below; the GB tier also uses a
    // strict test, unlike the MB and kB tiers.
    if (value > 10 * TB) return TextUtils.format(value / ((float)TB), '.', 0, 0, new char[20]) + " TB";
    char[] chars = new char[8];
    // TB
    if (value >= TB) return TextUtils.format(value / ((float)TB), '.', 1, 1, chars) + " TB";
    // GB
    if (value > 10 * GB) return TextUtils.format(value / ((float)GB), '.', 0, 0, chars) + " GB";
    if (value >= GB) return TextUtils.format(value / ((float)GB), '.', 1, 1, chars) + " GB";
    // MB
    if (value >= 10 * MB) return TextUtils.format(value / ((float)MB), '.', 0, 0, chars) + " MB";
    if (value >= MB) return TextUtils.format(value / ((float)MB), '.', 1, 1, chars) + " MB";
    // KB
    if (value >= 10 * KB) return TextUtils.format(value / ((float)KB), '.', 0, 0, chars) + " kB";
    if (value >= KB) return TextUtils.format(value / ((float)KB), '.', 1, 1, chars) + " kB";
    // B
    return value + " B";
  }

  /**
   * Has no TB tier, so huge values stay in GB; below 10 B up to two decimals are allowed.
   */
  public static String toString(final float value) {
    char[] chars = new char[8];
    // GB
    if (value >= 10 * GB) return TextUtils.format(value / ((float)GB), '.', 0, 0, chars) + " GB";
    if (value >= GB) return TextUtils.format(value / ((float)GB), '.', 1, 1, chars) + " GB";
    // MB
    if (value >= 10 * MB) return TextUtils.format(value / ((float)MB), '.', 0, 0, chars) + " MB";
    if (value >= MB) return TextUtils.format(value / ((float)MB), '.', 1, 1, chars) + " MB";
    // KB
    if (value >= 10 * KB) return TextUtils.format(value / ((float)KB), '.', 0, 0, chars) + " kB";
    if (value >= KB) return TextUtils.format(value / ((float)KB), '.', 1, 1, chars) + " kB";
    // B
    if (value >= 10) return TextUtils.format(value, '.', 0, 0, chars) + " B";
    return TextUtils.format(value, '.', 0, 2, chars) + " B";
  }

  public static String formatSpeed(final long size, final ElapsedTime time) {
    return formatSpeed(size, time.toNanos());
  }

  public static String formatSpeed(final long size, final long nanos) {
    // Elapsed nanos become whole milliseconds, clamped to at least 1 to avoid dividing by zero;
    // 5,000,000 bytes in 2,000,000,000 ns gives 2,500,000 B/s, shown in MB.
    return toString(1000 * size / Math.max(1, nanos / 1000 / 1000)) + "/s";
  }
}
