/*
 * Pairs a set of archived time series with the quality to assign; both are plain references that
 * stay null until set.
 */
package nl.ixvodex.fews.castor.pi;

import nl.ixvodex.fews.castor.pi.types.QualityEnumStringType;

/**
 * Sets the quality of a time series.
 */
public class QualityTimeSeriesModifierComplexType implements java.io.Serializable {

    /**
     * Selects the series that the quality applies to.
     */
    private ArchiveTimeSeriesSetComplexType _timeSeriesSet;
    private QualityEnumStringType _quality;

    public QualityTimeSeriesModifierComplexType() {
        super();
    }

    public ArchiveTimeSeriesSetComplexType getTimeSeriesSet() {
        return this._timeSeriesSet;
    }

    public void setTimeSeriesSet(ArchiveTimeSeriesSetComplexType vTimeSeriesSet) {
        this._timeSeriesSet = vTimeSeriesSet;
    }

    public QualityEnumStringType getQuality() {
        return this._quality;
    }

    public void setQuality(QualityEnumStringType vQuality) {
        this._quality = vQuality;
    }
}
