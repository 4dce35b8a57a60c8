package nl.ixvodex.util;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Map;

/**
 * NumberFormat implementation that maps numerical values to labels.
 * Parsing is not supported.
 */
public class LabelNumberFormat extends NumberFormat
{
    /**
     * Keyed by boxed Double, so lookups follow Double.equals: 0.0 and -0.0 are different keys,
     * while NaN finds a NaN key.
     */
    private final Map labels;

    public LabelNumberFormat(double[] values, String[] labels)
    {
        if (values == null)
            throw new IllegalArgumentException("values == null");
        if (labels == null)
            throw new IllegalArgumentException("labels == null");
        if (values.length != labels.length)
            throw new IllegalArgumentException("values.length != labels.length");

        this.labels = new HashMap(values.length);
        // When a value appears twice, the label given last wins.
        for (int i = 0; i < values.length; i++)
            this.labels.put(new Double(values[i]), labels[i]);

    }

    /**
     * This method performs the original and intended functionality of this class:
     * appends the label mapped to the given value.
     * @param number
     * @param toAppendTo
     * @param pos
     * @return
     */
    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos)
    {
        // A value without a label appends the text "null".
        return toAppendTo.append(labels.get(new Double(number)));

    }

    /**
     * Looks up the label of the value converted to a double.
     */
    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos)
    {
        // The long is widened to double, so values above 2^53 can round onto a neighbouring key.
        return toAppendTo.append(labels.get(new Double(number)));

    }


    /**
     * Parsing is not supported.
     */
     public Number parse(String source, ParsePosition pos) {
         throw new UnsupportedOperationException();
     }

}
