/*
 * Fills a run of a time series array with one fixed float value, supporting only arrays that keep
 * float values.
 */
package nl.ixvodex.util.timeseries;

public class ConstantValueFiller implements TimeSeriesArrayFiller {
    private final float value;

    public ConstantValueFiller(float value) {
        this.value = value;
    }

    @Override
    public boolean fill(TimeSeriesArray arrayToFill, int fillStartIndex, int fillLength) {
        assert fillLength != 0;
        if (arrayToFill.floatValues != null) {
            // The end index is exclusive, so a start of 3 with a length of 2 writes indices 3 and
            // 4.
            int to = fillStartIndex + fillLength;
            for (int i = fillStartIndex; i < to; i++) arrayToFill.setValue(i, value);
            return true;
        }
        else {
            throw new UnsupportedOperationException("Not implemented");
        }
    }
}
