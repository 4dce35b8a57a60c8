package nl.ixvodex.util.timeseries;

/**
 * A modifier of rating curve series. Unit conversions return a new modifier and leave this one
 * unchanged.
 */
public interface RatingCurveModifier extends TimeSeriesModifier {

    RatingCurveModifier applyStageUnitConversion(float factor, float offset);

    RatingCurveModifier applyDischargeUnitConversion(float factor, float offset);
}
