/*
 * Defines four aggregation kinds: sum, mean, minimum and maximum.
 */
package nl.ixvodex.util.timeseries;

public enum AggregationType
{
	SUM,
	MEAN,
	MIN,
	MAX
}
