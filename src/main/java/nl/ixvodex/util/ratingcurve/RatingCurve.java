/*
 * Defines what rating curves share: converting between stage and discharge in either direction,
 * optionally reporting the flag of the part used through a ByteOutput, and converting stage or
 * discharge units in place. It also covers reading a sampled table through size() and the read
 * methods, and binary marshalling with a matching size figure. RatingCurveType pairs each
 * implementation with the unmarshaller that reads it back.
 */
package nl.ixvodex.util.ratingcurve;

import java.io.IOException;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.Duplicable;
import nl.ixvodex.util.MemorySizeProvider;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Season;
import nl.ixvodex.util.io.FastBufferedOutputStream;
import nl.ixvodex.util.output.ByteOutput;

public interface RatingCurve extends Duplicable<RatingCurve>, MemorySizeProvider {
    Clasz<RatingCurve> clasz = Clasz.get(RatingCurve.class);

    float toStage(float discharge);

    float toDischarge(float stage);

    float toStage(float discharge, final ByteOutput dryExtrapolationFlag);

    float toDischarge(float stage, final ByteOutput dryExtrapolationFlag);

    void applyStageUnitConversion(float multiplier, float offset);

    void applyDischargeUnitConversion(float multiplier, float offset);

    RatingCurveType getType();

    Season getSeason();

    Period getPeriod();

    int size();

    RatingCurveInterpolationMethod getInterpolationMethod();

    float getMinStage();

    float getMaxStage();

    /**
     * PowerEquationRatingCurve requires dest to be exactly its table's length.
     */
    void readStages(float[] dest);

    void readDischarges(float[] dest);

    void readLogScaleStageOffsets(float[] offsets);

    boolean isCompletelyOriginalReliable();

    void readFlags(byte[] dest);

    void marshall(FastBufferedOutputStream stream) throws IOException;

    long getMarshalledSize();

    @Override
    RatingCurve duplicate();
}
