/*
 * Provides a fixed set of named statistics that reduce the array positions chosen by an
 * ArraySegmentIterator either to one float or, cell by cell, to one Coverage. Each constant is an
 * anonymous StatisticFunction whose toString gives its lookup name, and a static initializer at
 * the end collects them into a name-keyed map that get() reads. Every calc walks the iterator the
 * same way: next() yields a segment start or -1 when done, length() gives that segment's size, and
 * each index from start up to start plus length is visited. The Coverage variants seed an
 * accumulator from the first usable element and fold each later one into it through put or
 * increment with a math function, with instant compression turned off while accumulating. The
 * standard deviations make two passes through an iterator factory and reuse the mean functions.
 */
package nl.ixvodex.util;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import nl.ixvodex.util.coverage.Coverage;

public final class StatisticFunctions
{

  private StatisticFunctions()
  {
    // avoid instatiating
  }

  /**
   * Name-to-function registry, filled once by the static initializer; keys are the exact
   * toString() values, so lookups are case-sensitive.
   */
  private static final Map<String, StatisticFunction> map;

  public static StatisticFunction get( String name )
  {
    // Returns null for any name that is not registered, e.g. "Max" or "average", because
    // HashMap.get yields null on a missing key.
    return map.get( name );
  }

  /**
   * Largest value; any NaN in the visited range makes the float result NaN, and any null element
   * makes the Coverage result null.
   */
  public static final StatisticFunction MAX = new StatisticFunction()
  {
    public String toString()
    {
      return "max";
    }

    public float calc( float[] a, ArraySegmentIterator iter )
    {
      // Negative infinity marks that nothing has been seen yet, so it also serves as the
      // empty-range check at the end.
      float max = Float.NEGATIVE_INFINITY;

      int startIndex;

      // next() returns the start of the next segment or -1 once exhausted; length() refers to the
      // segment just returned, which is why it is read after next().
      while ( ( startIndex = iter.next() ) != -1 )
      {
        final int endIndex = startIndex + iter.length();
        for ( int i = startIndex; i < endIndex; i++ )
        {
          final float v = a[i];
          // Returning at once ends the scan at the first NaN, so later segments are never read.
          if ( Float.isNaN( v ) )
          {
            return Float.NaN;
          }
          if ( v > max )
          {
            max = v;
          }
        }
      }

      // An empty range leaves the marker untouched and yields NaN; so does a range whose values
      // are all negative infinity, e.g. {-Inf, -Inf}.
      return max != Float.NEGATIVE_INFINITY ? max : Float.NaN;
    }

    // Cell-wise maximum over the coverages; gives null for an empty range as well as when any
    // visited element is null.
    public Coverage calc( Coverage[] a, ArraySegmentIterator iter )
    {
      Coverage max = null;

      int startIndex;

      while ( ( startIndex = iter.next() ) != -1 )
      {
        final int endIndex = startIndex + iter.length();
        for ( int i = startIndex; i < endIndex; i++ )
        {
          final Coverage v = a[i];
          if ( v == null )
          {
            return null;
          }
          if ( max == null )
          {
            // The accumulator starts from v.duplicate() rather than from v itself, and all later
            // puts write into the accumulator.
            max = v.duplicate();
            max.setInstantCompressionEnabled( false );
          }
          else
          {
            // The accumulator is both the target and the first operand, so each step replaces its
            // cells with MAX of accumulator and v.
            max.put( TwoArgFloatMathFunctions.MAX, max, v );
          }
        }
      }

      return max;
    }
  };

  /**
   * Like MAX, except that NaN values and null coverages are passed over instead of ending the
   * scan.
   */
  public static final StatisticFunction MAX_SKIP_NAN = new StatisticFunction()
  {
    public String toString()
    {
      return "maxSkipNaN";
    }

    public float calc( float[] a, ArraySegmentIterator iter )
    {
      float max = Float.NEGATIVE_INFINITY;

      int startIndex;

      while ( ( startIndex = iter.next() ) != -1 )
      {
        final int endIndex = startIndex + iter.length();
        for ( int i = startIndex; i < endIndex; i++ )
        {
          final float v = a[i];
          // e.g. {NaN, 3, NaN, 7} gives 7, while {NaN, NaN} never moves the marker and so returns
          // NaN.
          if ( !Float.isNaN( v ) && v > max )
          {
            max = v;
          }
        }
      }

      return max != Float.NEGATIVE_INFINITY ? max : Float.NaN;
    }

    public Coverage calc( Coverage[] a, ArraySegmentIterator iter )
    {
      Coverage max = null;

      int startIndex;

      while ( ( startIndex = iter.next() ) != -1 )
      {
        final int endIndex = startIndex + iter.length();
        for ( int i = startIndex; i < endIndex; i++ )
        {
          final Coverage v = a[i];
          // Null entries are skipped, so the result is null only when every visited entry is null
          // or the range is empty.
          if ( v != null )
          {
            if ( max == null )
            {
              max = v.duplicate();
              max.setInstantCompressionEnabled( false );
            }
            else
            {
              max.put( TwoArgFloatMathFunctions.MAX_SKIP_NAN, max, v );
            }
          }
        }
      }

      return max;
    }
  };

  /**
   * Mirror of MAX with positive infinity as the marker: a NaN ends the float scan with NaN, and a
   * null element ends the Coverage scan with null.
   */
  public static final StatisticFunction MIN = new StatisticFunction()
  {
    public String toString()
    {
      return "min";
    }

    public float calc( float[] a, ArraySegmentIterator iter )
    {
      float min = Float.POSITIVE_INFINITY;

      int startIndex;

      while ( ( startIndex = iter.next() ) != -1 )
      {
        final int endIndex = startIndex + iter.length();
        for ( int i = startIndex; i < endIndex; i++ )
        {
          final float v = a[i];
          if ( Float.isNaN( v ) )
          {
            return Float.NaN;
          }
          if ( v < min )
          {
            min = v;
          }
        }
      }

      // Empty input, or input holding only positive infinities, gives NaN.
      return min != Float.POSITIVE_INFINITY ? min : Float.NaN;
    }

    public Coverage calc( Coverage[] a, ArraySegmentIterator iter )
    {
      Coverage min = null;

      int startIndex;

      while ( ( startIndex = iter.next() ) != -1 )
      {
        final int endIndex = startIndex + iter.length();
        for ( int i = startIndex; i < endIndex; i++ )
        {
          final Coverage v = a[i];
          if ( v == null )
          {
            return null;
          }
          if ( min == null )
          {
            min = v.duplicate();
            min.setInstantCompressionEnabled( false );
          }
          else
          {
            min.put( TwoArgFloatMathFunctions.MIN, min, v );
          }
        }
      }

      return min;
    }
  };

  /**
   * Mirror of MAX_SKIP_NAN: NaN values and null coverages are ignored.
   */
  public static final StatisticFunction MIN_SKIP_NAN = new StatisticFunction()
  {
    public String toString()
    {
      return "minSkipNaN";
    }

    public float calc( float[] a, ArraySegmentIterator iter )
    {
      float min = Float.POSITIVE_INFINITY;

      int startIndex;

      while ( ( startIndex = iter.next() ) != -1 )
      {
        final int endIndex = startIndex + iter.length();
        for ( int i = startIndex; i < endIndex; i++ )
        {
          final float v = a[i];
          if ( !Float.isNaN( v ) && v < min )
          {
            min = v;
          }
        }
      }

      return min != Float.POSITIVE_INFINITY ? min : Float.NaN;
    }

    public Coverage calc( Coverage[] a, ArraySegmentIterator iter )
    {
      Coverage min = null;

      int startIndex;

      while ( ( startIndex = iter.next() ) != -1 )
      {
        final int endIndex = startIndex + iter.length();
        for ( int i = startIndex; i < endIndex; i++ )
        {
          final Coverage v = a[i];
          if ( v != null )
          {
            if ( min == null )
            {
              min = v.duplicate();
              min.setInstantCompressionEnabled( false );
            }
            else
            {
              min.put( TwoArgFloatMathFunctions.MIN_SKIP_NAN, min, v );
            }
          }
        }
      }

      return min;
    }
  };

  /**
   * Arithmetic mean over every visited position; NaN is not filtered out, so a single NaN makes
   * the float result NaN.
   */
  public static final StatisticFunction MEAN = new StatisticFunction()
  {
    public String toString()
    {
      return "mean";
    }

    public float calc( float[] a, ArraySegmentIterator iter )
    {
      float mean = 0f;
      int len = 0;

      int startIndex;

      while ( ( startIndex = iter.next() ) != -1 )
      {
        // len counts every position in the segments, e.g. segments of 3 and 2 elements give len 5,
        // and the sum is divided by 5.
        len += iter.length();
        final int endIndex = startIndex + iter.length();
        for ( int i = startIndex; i < endIndex; i++ )
        {
          mean += a[i];
        }
      }

      // Guards the 0 / 0 case of an empty range by returning NaN explicitly.
      if ( len == 0 )
      {
        return Float.NaN;
      }

      return mean / len;
    }

    // Cell-wise sum of all coverages, followed by division by the number of visited positions.
    public Coverage calc( Coverage[] a, ArraySegmentIterator iter )
    {
      Coverage mean = null;
      int len = 0;

      int startIndex;

      while ( ( startIndex = iter.next() ) != -1 )
      {
        // len grows per segment before its elements are checked, but a null element returns null
        // at once, so the divisor is used only when every element is present.
        len += iter.length();
        final int endIndex = startIndex + iter.length();
        for ( int i = startIndex; i < endIndex; i++ )
        {
          final Coverage v = a[i];
          if ( v == null )
          {
            return null;
          }
          if ( mean == null )
          {
            mean = v.duplicate();
            mean.setInstantCompressionEnabled( false );
          }
          else
          {
            mean.put( TwoArgFloatMathFunctions.ADD, mean, v );
          }
        }
      }

      // No segments, or only zero-length ones, leave mean null; returning here skips the division
      // by zero.
      if ( mean == null )
      {
        return null;
      }

      // The int len divides every cell, e.g. three coverages with cell values 1, 2 and 6 give 9 /
      // 3 = 3.
      mean.put( TwoArgFloatMathFunctions.DIVIDE, mean, len );
      return mean;
    }

  };

  /**
   * Mean over non-NaN values only; the divisor is the number of values that are not NaN, not the
   * number of positions.
   */
  public static final StatisticFunction MEAN_SKIP_NAN = new StatisticFunction()
  {
    public String toString()
    {
      return "meanSkipNaN";
    }

    public float calc( float[] a, ArraySegmentIterator iter )
    {
      float mean = 0f;
      int count = 0;

      int startIndex;

      while ( ( startIndex = iter.next() ) != -1 )
      {
        final int endIndex = startIndex + iter.length();
        for ( int i = startIndex; i < endIndex; i++ )
        {
          final float value = a[i];
          if ( !Float.isNaN( value ) )
          {
            mean += value;
            // e.g. {2, NaN, 4} sums to 6 with count 2, giving 3 rather than 2.
            count++;
          }
        }
      }

      // All-NaN or empty input yields NaN instead of dividing by zero.
      if ( count == 0 )
      {
        return Float.NaN;
      }

      return mean / count;
    }

    // Keeps a per-cell running sum and a per-cell count, so each cell is divided by its own number
    // of non-NaN contributions.
    public Coverage calc( Coverage[] a, ArraySegmentIterator iter )
    {
      Coverage sum = null;
      Coverage counts = null;

      int startIndex;

      while ( ( startIndex = iter.next() ) != -1 )
      {
        final int endIndex = startIndex + iter.length();
        for ( int i = startIndex; i < endIndex; i++ )
        {
          final Coverage v = a[i];
          if ( v != null )
          {
            if ( sum == null )
            {
              sum = v.duplicate();
              sum.setInstantCompressionEnabled( false );

              // counts takes the first coverage's geometry and starts at 1 where v is not NaN and
              // at 0 where it is.
              counts = new Coverage( v.getGeometry() );
              counts.setInstantCompressionEnabled( false );
              counts.put( OneArgFloatMathFunctions.ZERO_FOR_NAN_ONE_FOR_NON_NAN, v );
            }
            else
            {
              // Both accumulators advance together, one adding v's non-NaN values and one adding 1
              // per present cell, so they stay aligned.
              sum.put( TwoArgFloatMathFunctions.ADD_SKIP_NAN, sum, v );
              counts.put( TwoArgFloatMathFunctions.ADD_ONE_FOR_NON_MISSING, counts, v );
            }
          }
        }
      }

      if ( sum == null )
      {
        return null;
      }

      // Per-cell division, e.g. a cell seen as 2, NaN and 4 has sum 6 and count 2, giving 3.
      sum.put( TwoArgFloatMathFunctions.DIVIDE, sum, counts );
      return sum;
    }
  };

  /**
   * Plain sum; an empty range gives 0, a NaN anywhere makes the float sum NaN, and a null coverage
   * makes the Coverage result null.
   */
  public static final StatisticFunction SUM = new StatisticFunction()
  {
    public String toString()
    {
      return "sum";
    }

    public float calc( float[] a, ArraySegmentIterator iter )
    {
      float sum = 0f;

      int startIndex;

      while ( ( startIndex = iter.next() ) != -1 )
      {
        final int endIndex = startIndex + iter.length();
        for ( int i = startIndex; i < endIndex; i++ )
        {
          sum += a[i];
        }
      }

      return sum;
    }

    public Coverage calc( Coverage[] a, ArraySegmentIterator iter )
    {
      Coverage sum = null;

      int startIndex;

      while ( ( startIndex = iter.next() ) != -1 )
      {
        final int endIndex = startIndex + iter.length();
        for ( int i = startIndex; i < endIndex; i++ )
        {
          final Coverage v = a[i];
          if ( v == null )
          {
            return null;
          }
          if ( sum == null )
          {
            sum = v.duplicate();
            sum.setInstantCompressionEnabled( false );
          }
          else
          {
            sum.put( TwoArgFloatMathFunctions.ADD, sum, v );
          }
        }
      }

      return sum;
    }

  };

  /**
   * Sum of non-NaN values; null coverages are skipped.
   */
  public static final StatisticFunction SUM_SKIP_NAN = new StatisticFunction()
  {
    public String toString()
    {
      return "sumSkipNaN";
    }

    public float calc( float[] a, ArraySegmentIterator iter )
    {
      // Starting from NaN rather than 0 makes an empty or all-NaN range return NaN; the first real
      // value replaces the NaN, e.g. {NaN, 2, 3} goes to 2 and then 5.
      float sum = Float.NaN;

      int startIndex;

      while ( ( startIndex = iter.next() ) != -1 )
      {
        final int endIndex = startIndex + iter.length();
        for ( int i = startIndex; i < endIndex; i++ )
        {
          final float value = a[i];
          if ( !Float.isNaN( value ) )
          {
            if ( Float.isNaN( sum ) )
            {
              sum = value;
            }
            else
            {
              sum += value;
            }
          }
        }
      }

      return sum;
    }

    public Coverage calc( Coverage[] a, ArraySegmentIterator iter )
    {
      Coverage sum = null;

      int startIndex;

      while ( ( startIndex = iter.next() ) != -1 )
      {
        final int endIndex = startIndex + iter.length();
        for ( int i = startIndex; i < endIndex; i++ )
        {
          final Coverage v = a[i];
          if ( v != null )
          {
            if ( sum == null )
            {
              sum = v.duplicate();
              sum.setInstantCompressionEnabled( false );
            }
            else
            {
              sum.put( TwoArgFloatMathFunctions.ADD_SKIP_NAN, sum, v );
            }
          }
        }
      }

      if ( sum == null )
      {
        return null;
      }

      // Compression is switched back on only after the last put, once accumulation has finished.
      sum.setInstantCompressionEnabled( true );
      return sum;
    }
  };

  /**
   * Number of non-NaN values; the float version counts in an int and widens it on return, so an
   * empty range gives 0, not NaN.
   */
  public static final StatisticFunction COUNT_SKIP_NAN = new StatisticFunction()
  {
    public String toString()
    {
      return "countSkipNaN";
    }

    public float calc( float[] a, ArraySegmentIterator iter )
    {
      int count = 0;

      int startIndex;

      while ( ( startIndex = iter.next() ) != -1 )
      {
        final int endIndex = startIndex + iter.length();
        for ( int i = startIndex; i < endIndex; i++ )
        {
          if ( !Float.isNaN( a[i] ) )
          {
            count++;
          }
        }
      }

      return count;
    }

    public Coverage calc( Coverage[] a, ArraySegmentIterator iter )
    {
      Coverage counts = null;

      int startIndex;

      while ( ( startIndex = iter.next() ) != -1 )
      {
        final int endIndex = startIndex + iter.length();
        for ( int i = startIndex; i < endIndex; i++ )
        {
          final Coverage v = a[i];
          if ( v != null )
          {
            if ( counts == null )
            {
              // The first non-null coverage fixes the geometry and seeds 1 for each non-NaN cell
              // and 0 for each NaN cell; each later coverage adds 1 where its value is present.
              counts = new Coverage( v.getGeometry() );
              counts.setInstantCompressionEnabled( false );
              counts.put( OneArgFloatMathFunctions.ZERO_FOR_NAN_ONE_FOR_NON_NAN, v );
            }
            else
            {
              counts.put( TwoArgFloatMathFunctions.ADD_ONE_FOR_NON_MISSING, counts, v );
            }
          }
        }
      }

      // Only an empty range or all-null entries leave counts null.
      if ( counts == null )
      {
        return null;
      }

      counts.setInstantCompressionEnabled( true );
      return counts;
    }
  };

  /**
   * Sample standard deviation: the squared deviations from the mean are divided by len - 1 before
   * the square root.
   */
  public static final StatisticFunction STANDARD_DEVIATION = new StatisticFunction()
  {
    public String toString()
    {
      return "standardDeviation";
    }

    public float calc( float[] a, ArraySegmentIterator iter )
    {
      // The caller's iterator only serves to build a factory; each pass takes a fresh iterator
      // from it, since walking an iterator uses it up.
      final ArraySegmentIteratorFactory factory = ArraySegmentIteratorUtils.createFactory( iter );

      // average
      ArraySegmentIterator iter2 = factory.create();
      // First pass uses MEAN, so a NaN anywhere makes the average NaN and with it the whole
      // result.
      final float average = StatisticFunctions.MEAN.calc( a, iter2 );

      // (value - average)^2
      double sum = 0.0;
      int len = 0;
      iter2 = factory.create();
      int startIndex;

      while ( ( startIndex = iter2.next() ) != -1 )
      {
        len += iter2.length();
        final int endIndex = startIndex + iter2.length();
        for ( int i = startIndex; i < endIndex; i++ )
        {
          // The difference is taken in float and then widened; the squares are summed in double.
          final double value = a[i] - average;
          sum += value * value;
        }
      }
      // e.g. {2, 4, 4, 4, 5, 5, 7, 9} has mean 5 and squared deviations summing to 32; 32 / 7 ≈
      // 4.571 gives about 2.138. A single value gives 0 / 0, which is NaN.
      return (float)Math.sqrt( sum / (float)( len - 1 ) );
    }

    // Cell-wise form of the same two-pass formula; a null element or an empty range gives null.
    public Coverage calc( Coverage[] a, ArraySegmentIterator iter )
    {
      final ArraySegmentIteratorFactory factory = ArraySegmentIteratorUtils.createFactory( iter );

      // average
      ArraySegmentIterator iter2 = factory.create();
      final Coverage average = StatisticFunctions.MEAN.calc( a, iter2 );

      // (value - average)^2
      Coverage sum = null;
      Coverage temp;
      int len = 0;
      iter2 = factory.create();
      int startIndex;

      while ( ( startIndex = iter2.next() ) != -1 )
      {
        len += iter2.length();
        final int endIndex = startIndex + iter2.length();
        for ( int i = startIndex; i < endIndex; i++ )
        {
          final Coverage v = a[i];
          if ( v == null )
          {
            return null;
          }

          // temp holds v minus the per-cell mean, built on v's geometry.
          temp = new Coverage( v.getGeometry() );
          temp.setInstantCompressionEnabled( false );
          temp.put( TwoArgFloatMathFunctions.SUBTRACT, v, average );

          // The first element seeds sum with its squared deviation; each later one adds its square
          // in place through increment.
          if ( sum == null )
          {
            sum = new Coverage( v.getGeometry() );
            sum.setInstantCompressionEnabled( false );
            sum.put( OneArgFloatMathFunctions.SQR, temp );
          }
          else
          {
            sum.increment( OneArgFloatMathFunctions.SQR, temp );
          }
        }
      }

      if ( sum == null )
      {
        return null;
      }

      // SQRT[ (1/( len-1 ) * (sum) ]
      sum.put( TwoArgFloatMathFunctions.DIVIDE, sum, len - 1 );
      // Taking the per-cell square root of the sum already divided by len - 1 turns the variance
      // into the deviation.
      sum.put( OneArgFloatMathFunctions.SQRT, sum );
      return sum;
    }
  };

  /**
   * Sample standard deviation over non-NaN values only, centred on MEAN_SKIP_NAN.
   */
  public static final StatisticFunction STANDARD_DEVIATION_SKIP_NAN = new StatisticFunction()
  {
    public String toString()
    {
      return "standardDeviationSkipNaN";
    }

    public float calc( float[] a, ArraySegmentIterator iter )
    {
      final ArraySegmentIteratorFactory factory = ArraySegmentIteratorUtils.createFactory( iter );

      // average
      ArraySegmentIterator iter2 = factory.create();
      final float average = StatisticFunctions.MEAN_SKIP_NAN.calc( a, iter2 );
      // An empty or all-NaN range gives a NaN mean and returns before the second pass; the float
      // is widened for Double.isNaN.
      if ( Double.isNaN( average ) )
      {
        return Float.NaN;
      }

      // (value - average)^2
      double sum = 0.0;
      int len = 0;
      iter2 = factory.create();

      int startIndex;

      while ( ( startIndex = iter2.next() ) != -1 )
      {
        final int endIndex = startIndex + iter2.length();
        for ( int i = startIndex; i < endIndex; i++ )
        {
          if ( !Float.isNaN( a[i] ) )
          {
            // len counts only the non-NaN values, matching the mean's divisor, e.g. {1, NaN, 3}
            // has mean 2, sum 2 and len 2, giving sqrt(2 / 1) ≈ 1.414.
            len++;
            final double value = a[i] - average;
            sum += value * value;
          }
        }
      }

      return (float)Math.sqrt( sum / (float)( len - 1 ) );
    }

    public Coverage calc( Coverage[] a, ArraySegmentIterator iter )
    {
      throw new UnsupportedOperationException( "This method is not implemented" );
    }
  };

  /**
   * Java runs static initializers in textual order, so this block must stay below every constant;
   * placed earlier, field.get would return null and the toString call would fail.
   */
  static
  {
    // getFields() returns public fields only, which takes in every constant; the private map field
    // is not among them.
    Field[] fields = StatisticFunctions.class.getFields();
    map = new HashMap<String, StatisticFunction>( fields.length );

    try
    {
      for ( Field field : fields )
      {
        // Exact type match: only fields declared with type StatisticFunction are registered.
        if ( field.getType() == StatisticFunction.class )
        {
          final StatisticFunction function = (StatisticFunction)field.get( null );

          // put returns the value previously stored under the key, so a non-null result means two
          // constants share a toString name, and class initialization fails.
          if ( map.put( function.toString(), function ) != null )
          {
            throw new RuntimeException( "Two functions with the same name defined " + function );
          }
        }
      }
    }
    catch ( IllegalAccessException e )
    {
      // Wraps the checked exception so that it can escape the static initializer.
      throw new RuntimeException( e );
    }
  }
}
