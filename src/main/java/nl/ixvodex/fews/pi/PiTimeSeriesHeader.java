/*
 * Extends the default series header with five text fields of its own, which travel with copies.
 * The copy constructor takes these five only when the source is itself a PiTimeSeriesHeader, so a
 * copy of any other header starts with them null. clear() sets both the inherited and the own
 * fields back to the values of an empty header, so a single instance can be refilled for each
 * series. duplicate() relies on the copy constructor.
 */
package nl.ixvodex.fews.pi;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.IrregularTimeStep;
import nl.ixvodex.util.timeseries.ParameterType;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

/**
 * Header of a PI series (time series, table, rating curve, polygon or profile): a
 * DefaultTimeSeriesHeader plus the PI header elements that have no counterpart in TimeSeriesHeader
 * (longName, sourceOrganisation, sourceSystem, fileDescription, region). The PI parsers reuse one
 * instance and call clear() between series.
 */
public class PiTimeSeriesHeader extends DefaultTimeSeriesHeader {
    private String longName = null;
    private String sourceOrganisation = null;
    private String sourceSystem = null;
    private String fileDescription = null;
    private String region = null;

    public PiTimeSeriesHeader() {
    }

    public PiTimeSeriesHeader(TimeSeriesHeader header) {
        super(header);
        // For any other header type, super has copied the common fields and the five own fields
        // stay null.
        if (!(header instanceof PiTimeSeriesHeader)) return;
        PiTimeSeriesHeader piHeader = (PiTimeSeriesHeader) header;
        longName = piHeader.longName;
        sourceOrganisation = piHeader.sourceOrganisation;
        sourceSystem = piHeader.sourceSystem;
        fileDescription = piHeader.fileDescription;
        region = piHeader.region;
    }

    /**
     * Resets every field the PI parsers set to the state of a new header.
     */
    public void clear() {
        // The inherited fields are reset through their setters, since the base class owns them.
        setModuleInstanceId(null);
        setLocationId(null);
        setLocationName(null);
        setGeometry(null);
        setParameterId(null);
        // The type and time step go back to fixed defaults rather than null: instantaneous and
        // irregular.
        setParameterType(ParameterType.INSTANTANEOUS);
        setUnit(null);
        setRatingCurveStageUnit(null);
        setRatingCurveDischargeUnit(null);
        // The id lists become empty arrays, not null.
        setDomainParameterIds(Clasz.strings.emptyArray());
        setQualifierIds(Clasz.strings.emptyArray());
        setTimeStep(IrregularTimeStep.INSTANCE);
        setEnsembleId(null);
        setEnsembleMemberId(null);
        // The member index uses -1 and the three times use Long.MIN_VALUE as their empty values.
        setEnsembleMemberIndex(-1);
        setForecastTime(Long.MIN_VALUE);
        setCreationTime(Long.MIN_VALUE);
        setApprovedTime(Long.MIN_VALUE);
        longName = null;
        sourceOrganisation = null;
        sourceSystem = null;
        fileDescription = null;
        region = null;
    }

    @Override
    public PiTimeSeriesHeader duplicate() {
        // Returning the subclass type keeps the five own fields in the copy.
        return new PiTimeSeriesHeader(this);
    }

    public String getLongName() {
        return longName;
    }

    public void setLongName(String longName) {
        this.longName = longName;
    }

    public String getSourceOrganisation() {
        return sourceOrganisation;
    }

    public void setSourceOrganisation(String sourceOrganisation) {
        this.sourceOrganisation = sourceOrganisation;
    }

    public String getSourceSystem() {
        return sourceSystem;
    }

    public void setSourceSystem(String sourceSystem) {
        this.sourceSystem = sourceSystem;
    }

    public String getFileDescription() {
        return fileDescription;
    }

    public void setFileDescription(String fileDescription) {
        this.fileDescription = fileDescription;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
