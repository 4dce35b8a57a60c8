package nl.ixvodex.util;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.log;
import static java.lang.Math.sqrt;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import nl.ixvodex.util.function.IntSupplier;

public final class MathUtils {
  private MathUtils() {
    // Utility class constructor
  }

  /**
   * Both bounds inclusive; min > max always gives false.
   */
  public static boolean inRange(final int value, final int min, final int max) {
    return min <= value && value <= max;
  }

  public static double asinh(final double x) {
    return log(x + sqrt(x * x + 1.));
  }

  public static double acosh(final double x) {
    // Defined for x >= 1; smaller x give NaN.
    return log(x + sqrt(x * x - 1.));
  }

  public static double atanh(final double x) {
    // Defined for |x| < 1; x = 1 gives infinity, x = -1 negative infinity, |x| > 1 NaN.
    return log((1. + x) / (1. - x)) / 2.;
  }

  public static double sqr(final double x) {
    return x * x;
  }

  /**
   * Same as {@link Math#pow(double, double)} but faster in case exp is a whole number between 0 and 10.
   */
  public static double pow(final double base, final double exp) {
    // exp is compared as a double, so only exactly whole 0..10 take the multiplication path, which
    // rounds at each step and may differ from Math.pow in the last bits.
    if (exp == 0) return 1;
    else if (exp == 1) return base;
    else if (exp == 2) return base * base;
    else if (exp == 3) return base * base * base;
    else if (exp == 4) return base * base * base * base;
    else if (exp == 5) return base * base * base * base * base;
    else if (exp == 6) return base * base * base * base * base * base;
    else if (exp == 7) return base * base * base * base * base * base * base;
    else if (exp == 8) return base * base * base * base * base * base * base * base;
    else if (exp == 9) return base * base * base * base * base * base * base * base * base;
    else if (exp == 10) return base * base * base * base * base * base * base * base * base * base;
    else return Math.pow(base, exp);
  }

  /**
   * Rounds a float to nearest int value, halves are rounded up.
   *
   * @param f input float
   * @return the rounded value
   */
  public static int round(final float f) {
    if (f >= 0) return (int) (f + 0.5f);
    // Casting truncates toward zero, so subtracting 0.5 rounds negatives down; an exact half is
    // then moved up one so halves round up. Example: -2.5 gives i = -3, f - i = 0.5, result -2;
    // -2.7 gives i = -3, result -3. NaN gives 0.
    final int i = (int) (f - 0.5f);
    return f - i == 0.5f ? (i + 1) : i;
  }

  /**
   * Rounds a float to nearest long value, halves are rounded up.
   *
   * @param f input float
   * @return the rounded value
   */
  public static long roundToLong(final float f) {
    if (f >= 0) return (long) (f + 0.5f);
    final long i = (long) (f - 0.5f);
    return f - i == 0.5f ? (i + 1l) : i;
  }

  /**
   * Rounds a double to nearest long value, halves are rounded up.
   *
   * <p>
   * NaN value translates to 0, Infinity to {@link Long#MAX_VALUE} or {@link Long#MIN_VALUE}.
   *
   * @param f input double
   * @return the rounded value.
   */
  public static long roundToLong(final double f) {
    if (f >= 0) return (long) (f + 0.5);
    final long i = (long) (f - 0.5);
    return f - i == 0.5 ? (i + 1l) : i;
  }

  /**
   * Rounds a double to nearest int value, halves are rounded up.
   *
   * @param f input double
   * @return the rounded value
   */
  public static int round(final double f) {
    if (f >= 0) return (int) (f + 0.5);
    final int i = (int) (f - 0.5);
    return f - i == 0.5 ? (i + 1) : i;
  }

  /**
   * Rounds an number to the given resolution. The resolution is the smallest possible distance between different values.
   *
   * <p>
   * For example:
   * <OL>
   * <LI>resolution 1 and value 5.3 will be rounded to 5</LI>
   * <LI>resolution 1 and value 5.5 will be rounded to 6</LI>
   * <LI>resolution 1 and value 5.8 will be rounded to 6</LI>
   * <LI>resolution 0.1 and value 5.53 will be rounded to 5.5</LI>
   * <LI>resolution 0.1 and value 5.55 will be rounded to 5.6</LI>
   * <LI>resolution 0.1 and value 5.58 will be rounded to 5.6</LI>
   * <LI>resolution 0.01 and value 5.533 will be rounded to 5.53</LI>
   * </OL>
   *
   * <p>
   * Resolutions may also be negative. This may be useful in cases where the resolution is obtained by arithmetic operations and may
   * turn out negative.
   *
   * @param number number to round
   * @param resolution resolution to use in rounding
   * @return rounded number
   */
  public static float roundToResolution(final float number, final float resolution) {
    final float reciprocalResolution = getReciprocalResolution(resolution);
    return roundToReciprocalResolution(number, reciprocalResolution);
  }

  /**
   * Rounds an number to a multiple of the reciprocal of the given reciprocal resolution.
   *
   * <p>
   * The number is returned unchanged if the reciprocal resolution is NaN or if the rounding error would be too large.
   *
   * @param number number to round
   * @param reciprocalResolution reciprocal of the distance between sequential numbers in the rounded series
   *
   * @return rounded number
   */
  public static float roundToReciprocalResolution(final float number, final float reciprocalResolution) {
    if (Float.isNaN(number)) return Float.NaN;
    if (Float.isNaN(reciprocalResolution)) return number;

    // Example: 5.55 with reciprocal 10 gives 55.5, rounded half up to 56, divided back to 5.6.
    final float reciprocalMultiple = number * reciprocalResolution;
    // The range check keeps round from saturating at the int limits; larger multiples use long
    // rounding, and multiples outside the long range or infinite return the number unchanged.
    if (Integer.MIN_VALUE <= reciprocalMultiple && reciprocalMultiple <= Integer.MAX_VALUE) {
      // Correct rounding moves at most half a step, so more than 0.51 steps means number has too
      // little precision left.
      final float rounded = round(reciprocalMultiple) / reciprocalResolution;
      if (abs(rounded - number) * reciprocalResolution > .510f) return number; // Too much of an error: input value too big
      return rounded;
    } else if (Long.MIN_VALUE <= reciprocalMultiple && reciprocalMultiple <= Long.MAX_VALUE) {
      final float rounded = roundToLong(reciprocalMultiple) / reciprocalResolution;
      if (abs(rounded - number) * reciprocalResolution > .510f) return number; // Too much of an error: input value too big
      return rounded;
    }

    return number;
  }

  public static double roundToReciprocalResolution(final double number, final double reciprocalResolution) {
    if (Double.isNaN(number)) return Double.NaN;
    if (Double.isNaN(reciprocalResolution)) return number;

    final double reciprocalMultiple = number * reciprocalResolution;
    if (Integer.MIN_VALUE <= reciprocalMultiple && reciprocalMultiple <= Integer.MAX_VALUE) {
      final double rounded = round(reciprocalMultiple) / reciprocalResolution;
      if (abs(rounded - number) * reciprocalResolution > .510) return number; // Too much of an error: input value too big
      return rounded;
    } else if (Long.MIN_VALUE <= reciprocalMultiple && reciprocalMultiple <= Long.MAX_VALUE) {
      final double rounded = roundToLong(reciprocalMultiple) / reciprocalResolution;
      if (abs(rounded - number) * reciprocalResolution > .510) return number; // Too much of an error: input value too big
      return rounded;
    }

    return number;
  }

  public static float getReciprocalResolution(final float resolution) {
    if (Float.isNaN(resolution)) return Float.NaN;
    // Zero resolution maps to NaN, which makes roundToReciprocalResolution return the number
    // unchanged.
    if (resolution == 0f) return Float.NaN;

    final float reciprocalResolution = 1f / resolution;
    // Example: resolution 0.1 snaps to a reciprocal of exactly 10, so rounding works with a whole
    // step.
    final float roundedReciprocalResolution = round(reciprocalResolution);
    // if reciprocal is "almost" whole number round it to whole to avoid
    // rounding error
    if (abs(reciprocalResolution - roundedReciprocalResolution) < abs(reciprocalResolution) * 1e-6f)
      return roundedReciprocalResolution;

    return reciprocalResolution;
  }

  public static double getReciprocalResolution(final double resolution) {
    if (Double.isNaN(resolution)) return Double.NaN;
    if (resolution == 0f) return Float.NaN;

    final double reciprocalResolution = 1. / resolution;
    final double roundedReciprocalResolution = round(reciprocalResolution);
    // if reciprocal is "almost" whole number round it to whole to avoid
    // rounding error
    if (abs(reciprocalResolution - roundedReciprocalResolution) < abs(reciprocalResolution) * 1e-15)
      return roundedReciprocalResolution;

    return reciprocalResolution;
  }

  public static int floor(final float f) {
    if (f >= 0) return (int) f;
    // Truncation moves negatives toward zero, so one is subtracted first; a whole f then
    // overshoots and is corrected. Example: -3.2 gives -4; -3.0 gives i = -4, f - i = 1, result
    // -3.
    final int i = (int) (f - 1);
    return f - i == 1 ? (i + 1) : i;
  }

  public static int floor(final double f) {
    if (f >= 0) return (int) f;
    final int i = (int) (f - 1);
    return f - i == 1 ? (i + 1) : i;
  }

  public static long floorToLong(final double f) {
    if (f >= 0) return (long) f;
    final long i = (long) (f - 1);
    return f - i == 1 ? (i + 1l) : i;
  }

  public static int ceil(final float f) {
    if (f <= 0) return (int) f;
    final int i = (int) (f + 1);
    return f - i == -1 ? (i - 1) : i;
  }

  public static int ceil(final double f) {
    // Mirror of floor: 3.2 gives 4; 3.0 gives i = 4, i - f = 1, result 3.
    if (f <= 0) return (int) f;
    final int i = (int) (f + 1);
    return i - f == 1 ? (i - 1) : i;
  }

  public static int divideAndCeil(final int x, final int y) {
    // Adds one whenever a remainder is left; with positive operands this is the ceiling, e.g. 7 /
    // 2 gives 3 remainder 1, result 4. y = 0 throws ArithmeticException.
    if (x % y == 0) return x / y;
    else return (x / y) + 1;
  }

  public static long divideAndCeil(final long x, final long y) {
    if (x % y == 0) return x / y;
    else return (x / y) + 1;
  }

  public static long ceilToLong(final double f) {
    if (f <= 0) return (long) f;
    final long i = (long) (f + 1l);
    return i - f == 1 ? (i - 1l) : i;
  }

  public static long inc(final long value, final long increment) {
    final long sum = value + increment;
    // Overflow needs value and increment of the same sign and shows as a sum of the opposite sign;
    // the sum then saturates. Example: Long.MAX_VALUE + 1 gives Long.MAX_VALUE.
    if (value > 0 && sum < 0 && increment > 0) return Long.MAX_VALUE;
    if (value < 0 && sum > 0 && increment < 0) return Long.MIN_VALUE;
    return sum;
  }

  public static int inc(final int value, final int increment) {
    final int sum = value + increment;
    if (value > 0 && sum < 0 && increment > 0) return Integer.MAX_VALUE;
    if (value < 0 && sum > 0 && increment < 0) return Integer.MIN_VALUE;
    return sum;
  }

  /**
   * Multiplies two longs, saturating at {@link Long#MAX_VALUE} or {@link Long#MIN_VALUE} on overflow.
   *
   * @param a multiplicand
   * @param b multiplier
   * @return product
   */
  public static long multiply(final long a, final long b) {
    final long r = a * b;
    final long ax = abs(a);
    final long ay = abs(b);
    // If neither magnitude reaches 2^31 the product stays below 2^62 and cannot overflow, so the
    // division check is skipped. abs(Long.MIN_VALUE) stays negative, which sets the top bit and
    // forces the check.
    if ((ax | ay) >>> 31 != 0) {
      // Some bits greater than 2^31 that might cause overflow
      // Check the result using the divide operator
      // and check for the special case of Long.MIN_VALUE * -1
      if (((b != 0) && (r / b != a)) || (a == Long.MIN_VALUE && b == -1)) {
        // Reached only on overflow. MIN_VALUE * -1 needs its own test because the wrapped product
        // divided by -1 gives back MIN_VALUE. Equal signs saturate upward, opposite signs
        // downward.
        if ((a > 0 && b > 0) || (a < 0 && b < 0)) return Long.MAX_VALUE;
        return Long.MIN_VALUE;
      }
    }
    return r;
  }

  public static boolean equals(final float a, final float b, final float tolerance) {
    if (a == b) return true;

    // Java == for Float is IEEE operator so NaN != NaN.
    final boolean aNaN = Float.isNaN(a);
    final boolean bNaN = Float.isNaN(b);
    if (aNaN && bNaN) return true;
    if (aNaN != bNaN) return false;

    if (tolerance == 0f) return a == b;

    final float d;
    if (a > b) d = a - b;
    else d = b - a;

    // A relative difference below 1e-6 counts as equal even when it exceeds tolerance.
    if (d < Math.abs(a) * 1e-6f) return true;
    if (d < Math.abs(b) * 1e-6f) return true;

    // For Infinity all other comparisons (>,<,=) should give false
    if (Float.isNaN(tolerance)) return false; // Only special case that is possible here

    assert (tolerance > 0f);

    if (d >= tolerance) return false;

    // Is there an integral number n such that rounding any multiple of tolerance returns n*tolerance?
    final float aa = a / tolerance;
    final float bb = b / tolerance;
    // Quotients beyond the int range use long rounding; beyond long they are reported unequal.
    if (Integer.MIN_VALUE <= aa && aa <= Integer.MAX_VALUE && Integer.MIN_VALUE <= bb && bb <= Integer.MAX_VALUE)
      return round(aa) == round(bb);
    else if (Long.MIN_VALUE <= aa && aa <= Long.MAX_VALUE && Long.MIN_VALUE <= bb && bb <= Long.MAX_VALUE)
      return roundToLong(aa) == roundToLong(bb);

    return false;
  }

  public static boolean equals(final float a, final float b) {
    if (a == b) return true;

    // Java == for Float is IEEE operator so NaN != NaN.
    return a != a && b != b;
  }

  /**
   * True also when both are NaN, since a != a holds only for NaN; 0.0 and -0.0 are equal through
   * ==.
   */
  public static boolean equals(final double a, final double b) {
    if (a == b) return true;

    // Java == for Double is IEEE operator so NaN != NaN.
    return a != a && b != b;
  }

  /**
   * Tests whether a and b are equal within a certain tolerance.
   *
   * <OL>
   * <LI>they are exactly the same;</LI>
   * <LI>or they are almost equal within a relative tolerance of 1e-12;</LI>
   * <LI>or they differ less than the given tolerance and round to the same multiple of the tolerance.</LI>
   * </OL>
   *
   * <p>
   * {@link Double#NaN} is equal to itself (in contrast to normal behavior) and never equal to any other value. A NaN tolerance
   * only allows the exact and relative comparisons.
   *
   * @param a a double
   * @param b another
   * @param tolerance tolerance
   * @return whether a and b are within tolerance from each other (with special cases for floating point)
   */
  public static boolean equals(final double a, final double b, final double tolerance) {
    if (a == b) return true;

    // Java == for Double is IEEE operator so NaN != NaN.
    final boolean aNaN = Double.isNaN(a);
    final boolean bNaN = Double.isNaN(b);
    if (aNaN && bNaN) return true;
    if (aNaN != bNaN) return false;

    final double d;
    if (a > b) d = a - b;
    else d = b - a;

    if (d < Math.abs(a) * 1e-12) return true;
    if (d < Math.abs(b) * 1e-12) return true;

    // For Infinity all other comparisons (>,<,=) should give false
    if (Double.isNaN(tolerance)) return false; // Only special case that is possible here

    assert (tolerance > 0.);

    if (d >= tolerance) return false;

    // Is there an integral number n such that rounding any multiple of tolerance returns n*tolerance?
    final double aa = a / tolerance;
    final double bb = b / tolerance;
    if (Integer.MIN_VALUE <= aa && aa <= Integer.MAX_VALUE && Integer.MIN_VALUE <= bb && bb <= Integer.MAX_VALUE)
      return round(aa) == round(bb);
    else if (Long.MIN_VALUE <= aa && aa <= Long.MAX_VALUE && Long.MIN_VALUE <= bb && bb <= Long.MAX_VALUE)
      return roundToLong(aa) == roundToLong(bb);

    return false;
  }

  /**
   * Returns whether the two given floating point values are less than <code>tolerance</code> apart.
   *
   * @param a value a
   * @param b value b
   * @param tolerance maximum tolerance or {@link Float#NaN} for a relative tolerance
   * @return whether a and b are almost equal
   */
  public static boolean almostEquals(final float a, final float b, final float tolerance) {
    if (a == b) return true;

    // Java == for Float is IEEE operator so NaN != NaN.
    final boolean aNaN = Float.isNaN(a);
    final boolean bNaN = Float.isNaN(b);
    if (aNaN && bNaN) return true;
    if (aNaN != bNaN) return false;

    // Relative mode, used when tolerance is NaN, scales by abs(a) only, so swapping a and b can
    // change the answer near the limit. An infinite input gives an infinite diff and compares
    // unequal.
    final double diff = a > b ? a - b : b - a;

    // For Infinity all other comparisons (>,<,=) should give false
    if (Float.isNaN(tolerance)) return diff < abs(a) * 1e-6f;

    assert (tolerance > 0f);

    return diff < tolerance;
  }

  /**
   * Returns whether the two given floating point values are less than <code>tolerance</code> apart.
   * <p>
   * To be completely safe pick one tolerance and forget about relative tolerances, like for example 1e-6
   * </p>
   *
   * @param a value a
   * @param b value b
   * @param tolerance maximum tolerance or {@link Double#NaN} for a relative tolerance
   * @return whether a and b are almost equal
   */
  public static boolean almostEquals(final double a, final double b, final double tolerance) {
    if (a == b) return true;

    // Java == for Double is IEEE operator so NaN != NaN.
    final boolean aNaN = Double.isNaN(a);
    final boolean bNaN = Double.isNaN(b);
    if (aNaN && bNaN) return true;
    if (aNaN != bNaN) return false;

    // The relative mode here also uses 1e-6, not the 1e-12 of equals.
    final double diff = a > b ? a - b : b - a;

    // For Infinity all other comparisons (>,<,=) should give false
    if (Double.isNaN(tolerance)) return diff < abs(a) * 1e-6;

    assert (tolerance > 0.);

    return diff < tolerance;
  }

  public static int exp10(final int exp) {
    // Any exponent outside 0..9, negatives included, gives Integer.MAX_VALUE; 10^9 is the largest
    // power of ten in int range.
    if (exp == 0) return 1;
    else if (exp == 1) return 10;
    else if (exp == 2) return 100;
    else if (exp == 3) return 1000;
    else if (exp == 4) return 10000;
    else if (exp == 5) return 100000;
    else if (exp == 6) return 1000000;
    else if (exp == 7) return 10000000;
    else if (exp == 8) return 100000000;
    else if (exp == 9) return 1000000000;
    else return Integer.MAX_VALUE;
  }

  public static long exp10Long(final int exp) {
    if (exp == 0) return 1l;
    else if (exp == 1) return 10l;
    else if (exp == 2) return 100l;
    else if (exp == 3) return 1000l;
    else if (exp == 4) return 10000l;
    else if (exp == 5) return 100000l;
    else if (exp > 18) return Long.MAX_VALUE;
    // 10^18 is the largest power of ten a long holds, hence the cap above 18. Negative exponents
    // skip the loop and give 1.
    long e10 = 1l;
    for (int e = 0; e < exp; e++)
      e10 *= 10l;
    return e10;
  }

  private final static double[] CACHED_X_DIV_Y_ANGLES = new double[1000 + 2]; // Room for index 1001 used in interpolation
  private final static double[] CACHED_Y_DIV_X_ANGLES = new double[1000 + 2];

  /**
   * Fast approximation of {@link Math#atan2(double, double)} using cached and interpolated values.
   *
   * @param y ordinate
   * @param x abscissa or real part
   * @return an estimate of the actual inverse tangent of y/x
   */
  public static double atan2(final double y, final double x) {
    // x == 0, including -0.0, is answered directly so y / x is never formed; the sign of y picks
    // the half.
    if (x == 0.) {
      return y >= 0. ? HALF_PI : -HALF_PI;
    }

    // atan lies in [-HALF_PI, HALF_PI]; for x < 0 it is shifted by PI into the left half-plane.
    // Example: y = 1, x = -1 gives atan(-1) = -PI/4, then 3PI/4.
    double atan = atan(y / x);

    // Move the result to the correct quadrant when x < 0
    if (x < 0. && y >= 0.) atan += PI;
    else if (x < 0. && y < 0.) atan -= PI;
    return atan;
  }

  /**
   * Fast approximation of {@link Math#atan(double)}.
   *
   * <p>
   * Values of atan are cached per thousandth for arguments in [0,1] and for reciprocal arguments in [1,infinity], and linearly
   * interpolated in between.
   *
   * @param x value
   * @return estimate of atan of x (that is not exact).
   */
  public static double atan(final double x) {
    if (Double.isNaN(x)) return Double.NaN;
    final double ax = abs(x);
    final boolean onefirst = ax <= 1.; // Is abs(x) <= 1
    // Both branches map onto a 1000-step grid: for |x| <= 1 the table holds atan(u / 1000),
    // otherwise atan(1000 / u), which is interpolated in 1000 / |x|. Example: x = 0.5 and x = 2
    // both give x_acc = 500.
    double x_acc = onefirst ? (ax * (1000)) : (1000 / ax); // Number between 0 and 1000

    int u = (int) x_acc; // Truncate to grid index
    // v reaches 1001 when |x| is exactly 1, which is why the tables have 1002 entries.
    int v = u + 1; // Next grid index
    final double last = permilleAtan(u, onefirst); // Value at the index below
    final double next = permilleAtan(v, onefirst); // And at the one above
    final double acc = last + (x_acc - u) * (next - last);
    return x < 0. ? -acc : acc;
  }

  private static double permilleAtan(final int u, final boolean onef) {
    // Index 0 is fixed: atan(0) = 0 would look like an empty slot, and the reciprocal grid would
    // need 1000 / 0. Infinite x lands here and yields HALF_PI.
    if (u == 0) return onef ? 0. : HALF_PI; // One element exception.
    final double[] atans = onef ? CACHED_Y_DIV_X_ANGLES : CACHED_X_DIV_Y_ANGLES;
    final double atan = atans[u];
    // Zero marks a slot not yet filled; each slot is computed on first use and kept.
    if (atan != 0.) return atan; // Non zero value
    final double d = Math.atan(onef ? (((double) u) / 1000) : (1000 / (double) u));
    atans[u] = d;
    return d;
  }

  private static final double[] PER_THOUSAND_CACHED_ASIN = new double[1000 + 1];
  private static final double[] PER_HUNDRED_THOUSAND_ASIN = new double[3000 + 1];
  private static final double[] PER_TEN_MILLION_ASIN = new double[3000 + 1];
  private static final double[] PER_BILLION_ASIN = new double[3000 + 1];

  /**
   * Fast approximation of {@link Math#asin(double)} using cached and linearly interpolated values.
   *
   * <p>
   * Grids get finer closer to -1 and 1: per thousandth below .97, per hundred thousandth below .9997, per ten millionth below
   * .999997 and per billionth above.
   *
   * @param x to calculate asin of.
   * @return asin of x.
   */
  public static double asin(final double x) {
    if (Double.isNaN(x)) return Double.NaN;

    if (x == 0.) return 0.;
    else if (x == 1.) return HALF_PI;
    else if (x == -1.) return -HALF_PI;
    else if (x < -1. || x > 1.) return Double.NaN;

    // Finer grids near -1 and 1
    if (x <= -.999997 || x >= 0.999997) return asin(PER_BILLION_ASIN, x, 1e9, .999997);
    else if (x <= -.9997 || x >= 0.9997) return asin(PER_TEN_MILLION_ASIN, x, 1e7, .9997);
    else if (x <= -.97 || x >= 0.97) return asin(PER_HUNDRED_THOUSAND_ASIN, x, 1e5, .97);
    // Handle abs below .97 with the per thousand grid
    else return asin(PER_THOUSAND_CACHED_ASIN, x, 1e3, 0.);
  }

  private static double asin(final double[] cached, final double x, final double per, final double from) {
    // Example: x = 0.5 in the per-thousand band gives ax = 500, u = 500, v = 501 and interpolation
    // weight 0.
    final double ax = (abs(x) - from) * per;
    int u = (int) ax;
    final int v = u + 1;
    final double last = asin(cached, u, per, from);
    final double next = asin(cached, v, per, from);
    final double acc = last + (ax - u) * (next - last);
    return x < 0. ? -acc : acc;
  }

  private static double asin(final double[] cached, final int u, final double per, final double from) {
    final double asin = cached[u];
    // Zero marks an uncomputed entry; the one entry whose value is truly zero (u = 0, from = 0) is
    // recomputed on each use.
    if (asin != 0.) return asin; // Non zero
    else {
      // u / per + from inverts the index mapping, giving the |x| of grid index u.
      final double d = Math.asin(((double) u) / per + from);
      cached[u] = d;
      return d;
    }
  }

  /**
   * @param x a float
   * @return the maximal number of decimals in the float
   */
  public static int getMaxNumberOfDecimals(float x) {
    if (x < 0) x = -x;
    if (x == 0f) return 0;

    // A float holds about seven significant decimal digits, so each integer digit leaves one
    // decimal fewer: 123.4f allows 5. Values of 1e8 and above, below 0.1, or NaN give
    // Integer.MAX_VALUE.
    if (x >= 1e8f) return Integer.MAX_VALUE;
    else if (x >= 1e7f) return 0;
    else if (x >= 1e6f) return 1;
    else if (x >= 1e5f) return 2;
    else if (x >= 1e4f) return 3;
    else if (x >= 1e3f) return 4;
    else if (x >= 1e2f) return 5;
    else if (x >= 10f) return 6;
    else if (x >= 1f) return 7;
    else if (x >= .1f) return 8;

    return Integer.MAX_VALUE;
  }

  /**
   * Attempts to find the smallest number of decimals needed to represent the given float, up to eight decimals. Returns eight if
   * float is a Nan. Returns {@link Integer#MAX_VALUE} if the number is very small or needs more decimals.
   *
   * @param x a float
   * @return the number of decimals needed to represent the float
   */
  public static int getNumberOfDecimals(float x) {
    if (Float.isNaN(x)) return 8;
    // Zero is included here and gives Integer.MAX_VALUE.
    if (abs(x) < 1e-6f) return Integer.MAX_VALUE;
    final int index = Math.min(8, getMaxNumberOfDecimals(x)); // Last index of decimal that may be checked
    // Scales x by ten per step until it is within 1e-6 of a whole number. Example: 2.25f, then
    // 22.5f, then 225f, giving 2. Math.rint keeps the whole-number test valid at any magnitude, so
    // large whole numbers give 0.
    for (int decimal = 0; decimal <= index; decimal++) {
      if (abs(x - Math.rint(x)) < 1e-6f) return decimal;
      x *= 10f;
    }

    return Integer.MAX_VALUE;
  }

  public static long min(final long o1, final long o2, final long o3) {
    long result = o1;
    if (o2 < result) result = o2;
    if (o3 < result) result = o3;
    return result;
  }

  public static int min(final int o1, final int o2, final int o3) {
    int result = o1;
    if (o2 < result) result = o2;
    if (o3 < result) result = o3;
    return result;
  }

  public static int min(final int o1, final int o2, final int o3, final int o4) {
    int result = o1;
    if (o2 < result) result = o2;
    if (o3 < result) result = o3;
    if (o4 < result) result = o4;
    return result;
  }

  public static long max(final long o1, final long o2, final long o3) {
    long result = o1;
    if (o2 > result) result = o2;
    if (o3 > result) result = o3;
    return result;
  }

  public static int max(final int o1, final int o2, final int o3) {
    int result = o1;
    if (o2 > result) result = o2;
    if (o3 > result) result = o3;
    return result;
  }

  public static int max(final int o1, final int o2, final int o3, final int o4) {
    int result = o1;
    if (o2 > result) result = o2;
    if (o3 > result) result = o3;
    if (o4 > result) result = o4;
    return result;
  }

  /**
   * Returns the larger of two shorts.
   *
   * @param x first number
   * @param y second number
   *
   * @return short that is larger
   */
  public static short max(final short x, final short y) {
    return x >= y ? x : y;
  }

  public static double min(final double o1, final double o2, final double o3) {
    return min(o1, o2, o3, Double.NaN, Double.NaN);
  }

  public static double max(final double o1, final double o2, final double o3) {
    return max(o1, o2, o3, Double.NaN, Double.NaN);
  }

  public static double min(final double o1, final double o2, final double o3, final double o4) {
    return min(o1, o2, o3, o4, Double.NaN);
  }

  public static double min(final double o1, final double o2, final double o3, final double o4, final double o5) {
    return min(o1, o2, o3, o4, o5, Double.NaN);
  }

  public static double min(final double o1, final double o2, final double o3, final double o4, final double o5, final double o6) {
    // NaN fails every comparison, so NaN arguments, including the padding from the shorter
    // overloads, are skipped. If nothing beats the start value the result is NaN: all NaN, or all
    // positive infinity.
    double result = Double.POSITIVE_INFINITY;
    if (o1 < result) result = o1;
    if (o2 < result) result = o2;
    if (o3 < result) result = o3;
    if (o4 < result) result = o4;
    if (o5 < result) result = o5;
    if (o6 < result) result = o6;
    return result == Double.POSITIVE_INFINITY ? Double.NaN : result;
  }

  public static double max(final double o1, final double o2, final double o3, final double o4) {
    return max(o1, o2, o3, o4, Double.NaN);
  }

  public static double max(final double o1, final double o2, final double o3, final double o4, final double o5) {
    return max(o1, o2, o3, o4, o5, Double.NaN);
  }

  public static double max(final double o1, final double o2, final double o3, final double o4, final double o5, final double o6) {
    // Mirror of min: all NaN or all negative infinity gives NaN.
    double result = Double.NEGATIVE_INFINITY;
    if (o1 > result) result = o1;
    if (o2 > result) result = o2;
    if (o3 > result) result = o3;
    if (o4 > result) result = o4;
    if (o5 > result) result = o5;
    if (o6 > result) result = o6;
    return result == Double.NEGATIVE_INFINITY ? Double.NaN : result;
  }

  public static float minSkipNaN(final float x, final float y) {
    // With a NaN both comparisons fail and x is returned: NaN in y is skipped, NaN in x is
    // returned. Equal values return x.
    if (x < y) return x;
    if (y < x) return y;
    return x;
  }

  public static float maxSkipNaN(final float x, final float y) {
    if (x > y) return x;
    if (y > x) return y;
    return x;
  }

  public static double minSkipNaN(final double x, final double y) {
    if (x < y) return x;
    if (y < x) return y;
    return x;
  }

  public static double maxSkipNaN(final double x, final double y) {
    if (x > y) return x;
    if (y > x) return y;
    return x;
  }

  /**
   * Returns sqrt(x^2+y^2) without intermediate overflow or underflow. {@link Math#hypot(double, double)}
   *
   * @param x coordinate
   * @param y another coordinate
   * @return the hypotenuse, sqrt(x^2+y^2) without overflow.
   */
  public static double hypot(final double x, final double y) {
    // Infinity is tested before NaN so an infinite coordinate wins even when the other is NaN, as
    // in Math.hypot.
    if (Double.isInfinite(x) || Double.isInfinite(y)) {
      return Double.POSITIVE_INFINITY;
    } else if (Double.isNaN(x) || Double.isNaN(y)) {
      return Double.NaN;
    }

    double mag1 = abs(x);
    double mag2 = abs(y);
    if (mag1 < mag2) {
      // swap to get mag1 >= mag2
      final double tmp = mag1;
      mag1 = mag2;
      mag2 = tmp;
    }

    final int exp1 = Math.getExponent(mag1);
    // Exponents more than 27 apart mean mag2 / mag1 < 2^-27, so mag2^2 is below half an ulp of
    // mag1^2 and cannot change the rounded root.
    if (exp1 > Math.getExponent(mag2) + 27) {
      // result will be essentially mag1 + 0
      return mag1;
    }

    // Adjust the magnitudes to avoid over/underflow.
    // Very large magnitudes will overflow when squared.
    // Very small magnitudes will underflow.
    int adjust_exp = 0;
    // Squaring a value with exponent above 510 can overflow and below -511 can underflow; scaling
    // both by the same power of two brings mag1 near 1, and the result is scaled back at the end.
    if (exp1 > 510 || exp1 < -511) {
      adjust_exp = exp1;
      mag1 = Math.scalb(mag1, -adjust_exp);
      mag2 = Math.scalb(mag2, -adjust_exp);
    }

    // Compute the hypotenuse, splitting operands in a high part (upper 32 bits) and a low rest for precision.
    double hypotenuse;
    // When mag1 is more than twice mag2 the squares are summed directly. hi1 keeps only the upper
    // half of mag1's bits, so hi1 * hi1 is exact, and (mag1 - hi1) * (mag1 + hi1) adds back the
    // rest, mag1^2 - hi1^2.
    if (mag1 > 2 * mag2) {
      final double hi1 = Double.longBitsToDouble(Double.doubleToLongBits(mag1) & ~0xffffffffL);
      hypotenuse = sqrt(hi1 * hi1 + mag2 * mag2 + (mag1 - hi1) * (mag1 + hi1));
    } else {
      // Otherwise uses x^2 + y^2 = 2xy + (x - y)^2. 2 * mag1 and mag2 are each split into high and
      // low parts, so the largest term hi1 * hi2 is exact and 2xy = hi1*hi2 + hi1*lo2 + lo1*mag2.
      final double twoMag1 = 2.0 * mag1;
      final double hi1 = Double.longBitsToDouble(Double.doubleToLongBits(twoMag1) & ~0xffffffffL);
      final double lo1 = twoMag1 - hi1;
      final double hi2 = Double.longBitsToDouble(Double.doubleToLongBits(mag2) & ~0xffffffffL);
      final double lo2 = mag2 - hi2;
      final double diff = mag1 - mag2;
      hypotenuse = sqrt(hi1 * hi2 + diff * diff + hi1 * lo2 + lo1 * mag2);
    }

    if (adjust_exp == 0) {
      return hypotenuse;
    } else {
      // Scale back result.
      return Math.scalb(hypotenuse, adjust_exp);
    }
  }

  /**
   * Converts a mathematical angle in radians (counterclockwise, zero along the positive x axis) to compass degrees (clockwise,
   * zero to the north).
   *
   * @param radials angle in radians, counterclockwise, zero east
   * @return degrees from north, positive clockwise
   */
  public static double toCompassDegrees(final double radials) {
    // Adding a full turn to PI/2 - r keeps the dividend non-negative, since % keeps the dividend's
    // sign; inputs above 5PI/2 give negative degrees. Examples: east (0) gives 90, west (PI) gives
    // 270.
    final double compassAngle = (5. * PI / 2. - radials) % TWO_PI;
    return Math.toDegrees(compassAngle);
  }

  /**
   * Replaces the long in the atomic reference if the compared value is smaller.
   *
   * @param ref implementation of {@link AtomicLong}
   * @param compared value to compare
   */
  public static void setWhenSmaller(final AtomicLong ref, final long compared) {
    // Retries when another thread changed the value between get and compareAndSet; ends once
    // compared is no longer smaller or the swap succeeds, so this method only ever lowers the
    // value.
    for (;;) {
      final long current = ref.get();
      if (compared >= current) return; // Do nothing
      if (ref.compareAndSet(current, compared)) return; // Succeeded
    }
  }

  /**
   * Replaces the long in the atomic reference if the compared value is larger.
   *
   * @param ref ref implementation of {@link AtomicLong}
   * @param compared value to compare
   */
  public static void setWhenLarger(final AtomicLong ref, final long compared) {
    for (;;) {
      final long current = ref.get();
      if (compared <= current) return; // Do nothing
      if (ref.compareAndSet(current, compared)) return; // Succeeded
    }
  }

  /**
   * Replaces the int in the atomic reference if the compared value is smaller.
   *
   * @param ref ref implementation of {@link AtomicInteger}
   * @param compared value to compare
   */
  public static void setWhenSmaller(final AtomicInteger ref, final int compared) {
    for (;;) {
      final int current = ref.get();
      if (compared >= current) return; // Do nothing
      if (ref.compareAndSet(current, compared)) return; // Succeeded
    }
  }

  /**
   * Replaces the int in the atomic reference if the compared value is larger.
   *
   * @param ref ref implementation of {@link AtomicInteger}
   * @param compared value to compare
   */
  public static void setWhenLarger(final AtomicInteger ref, final int compared) {
    for (;;) {
      final int current = ref.get();
      if (compared <= current) return; // Do nothing
      if (ref.compareAndSet(current, compared)) return; // Succeeded
    }
  }

  public static int defaultIfNegative(final int index, final int defaultAnswer) {
    return index >= 0 ? index : defaultAnswer;
  }

  public static int defaultIfNegative(final int index, final IntSupplier<Error> defaultAnswer) {
    // The supplier is called only for a negative index.
    return index >= 0 ? index : defaultAnswer.getAsInt();
  }

  /**
   * Returns the height of a triangle on side a, given the lengths of its three sides.
   *
   * @param a sides of the triangle (should adhere to triangle rules such that the sum of two sides should be larger than the third
   * side
   * @param b side b
   * @param c side c
   * @return height of the triangle on side a
   */
  public static double triangleHeight(final double a, final double b, final double c) {
    assert a + b + 1e-6 > c;
    assert b + c + 1e-6 > a;
    assert a + c + 1e-6 > b;
    // Heron's formula: area = sqrt(s(s-a)(s-b)(s-c)), height on a = 2 * area / a. Example 3, 4, 5:
    // s = 6, area 6, height 4. The asserts let sides exceed the triangle rule by 1e-6; a negative
    // product then makes sqrt return NaN.
    final double s = (a + b + c) / 2.;
    return 2 * sqrt(s * (s - a) * (s - b) * (s - c)) / a;
  }

  /**
   * Returns the square of the height of a triangle on side a, given the lengths of its three sides.
   *
   * <p>
   * This method applies Heron's formula.
   *
   * @param a sides of the triangle (should adhere to triangle rules such that the sum of two sides should be larger than the third
   * side
   * @param b side b
   * @param c side c
   * @return (height of the triangle on side a)^2
   */
  public static double squaredTriangleHeight(final double a, final double b, final double c) {
    assert a + b + 1e-6 > c;
    assert b + c + 1e-6 > a;
    assert a + c + 1e-6 > b;
    final double s = (a + b + c) / 2.;
    // Same product without the root: 4 * s(s-a)(s-b)(s-c) / a^2. Example 3, 4, 5 gives 4 * 36 / 9
    // = 16.
    return 4 * (s * (s - a) * (s - b) * (s - c)) / (a * a);
  }

  /**
   * Converts the given number to an short if it fits exactly or throws an exception otherwise.
   *
   * @param value source of short
   * @return short value
   */
  public static short toShortExact(final int value) {
    final short shortVal = (short) value;
    // The cast keeps only the low 16 bits; widening back detects the loss. Example: 40000 becomes
    // -25536, so it throws.
    if (shortVal != value) throw new ArithmeticException("short overflow");
    return shortVal;
  }

  public static final double HALF_PI = Math.PI / 2;
  public static final double TWO_PI = 2 * Math.PI;
}
