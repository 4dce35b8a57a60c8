package nl.ixvodex.fews.castor.pi;

/**
 * The time step of a time series set: given in full or by the id of a configured time step.
 */
public class ArchiveTimeSeriesSetComplexTypeChoice implements java.io.Serializable {

    private TimeStepComplexType _timeStep;
    private String _timeStepId;

    public ArchiveTimeSeriesSetComplexTypeChoice() {
        super();
    }

    public TimeStepComplexType getTimeStep() {
        return this._timeStep;
    }

    public void setTimeStep(TimeStepComplexType vTimeStep) {
        this._timeStep = vTimeStep;
    }

    public String getTimeStepId() {
        return this._timeStepId;
    }

    public void setTimeStepId(String vTimeStepId) {
        this._timeStepId = vTimeStepId;
    }
}
