/*
 * Stores millisecond times in a LongSet keyed by the coarsest unit dividing each time, its sign
 * and its unit count divided by 64; getMultiplier and getOffset decode a key back into a signed
 * unit size and a starting time.
 */
package nl.ixvodex.util;

/** A set of times in milliseconds. */
public final class TimeSet extends LongSet {

  public static final Clasz<TimeSet> clasz = Clasz.get(TimeSet.class);

  // Mask for key: 0x01FFFFFFFFFFFFFF.
  private static final long KEY_MASK = 0x01FFFFFFFFFFFFFFL;

  // Constructors

  public TimeSet() {}

  public TimeSet(long[] elements) {
    super(elements);
  }

  public TimeSet(int initialCapacity, float loadFactor) {
    super(initialCapacity, loadFactor);
  }

  public TimeSet(int initialCapacity) {
    super(initialCapacity);
  }

  // Implementation of LongSet

  @Override
  protected long getKey(long element) {
    final TimeUnit timeUnit = getTimeUnit(element);
    final long key = element / timeUnit.getMillis();
    // The unit id sits at bit 57 and up, with the count shifted right by 6 below it; three days
    // gives count 3, 3 >> 6 = 0, so the key is just the day id shifted.
    if (key >= 0) return ((long) timeUnit.getIntId() << 57) | (key >> 6);
    // A negative count sets the sign bit and stores its magnitude.
    return Long.MIN_VALUE | ((long) timeUnit.getIntId() << 57) | (Math.abs(key) >> 6);
  }

  @Override
  protected long getMultiplier(long key) {
    final TimeUnit timeUnit = TimeUnit.getByIntId((int) ((key & Long.MAX_VALUE) >> 57));
    return (key & Long.MIN_VALUE) == 0 ? timeUnit.getMillis() : -timeUnit.getMillis();
  }

  @Override
  protected long getOffset(long key) {
    // KEY_MASK keeps the low 57 bits, dropping unit and sign, before the count is shifted back.
    return getMultiplier(key) * ((key & TimeSet.KEY_MASK) << 6);
  }

  private static TimeUnit getTimeUnit(long timeMillis) {
    // The largest unit is tested first, so day-aligned times get DAY rather than HOUR.
    if (timeMillis % TimeUnit.DAY_MILLIS == 0) return TimeUnit.DAY;
    if (timeMillis % TimeUnit.HOUR_MILLIS == 0) return TimeUnit.HOUR;
    if (timeMillis % TimeUnit.MINUTE_MILLIS == 0) return TimeUnit.MINUTE;
    if (timeMillis % TimeUnit.SECOND_MILLIS == 0) return TimeUnit.SECOND;
    return TimeUnit.MILLI;
  }
}
