package nl.ixvodex.util;

import nl.ixvodex.util.coverage.Coverage;

/**
 * If defined with an {@link ArraySegmentIterator} as last argument, performs the calculation on only part of the data.
 */
public interface StatisticFunction
{
    /**
     * Calculates value for the statistic function.
     *
     * @param coverages array of coverage to created statistic for (there may be only one array if function requires just
     *                  one array of data to calculate statistic)
     * @param iterator segment iterator
     */
    Coverage calc(Coverage[] coverages, final ArraySegmentIterator iterator);

    /**
     * Calculates value for the statistic function.
     *
     * @param values array of values to calculate statistic for (there may be only one array if function requires just one
     *               array of data to calculate statistic)
     * @param iterator segment iterator
     */
    float calc(float[] values, final ArraySegmentIterator iterator);
}
