package nl.ixvodex.fews.castor.pi;

/**
 * A period relative to a time: start and end as whole counts of the unit.
 */
public class RelativePeriodComplexType implements java.io.Serializable {

    private String _unit;
    private String _start;
    private String _end;

    public RelativePeriodComplexType() {
        super();
    }

    public String getUnit() {
        return this._unit;
    }

    public void setUnit(String vUnit) {
        this._unit = vUnit;
    }

    public String getStart() {
        return this._start;
    }

    public void setStart(String vStart) {
        this._start = vStart;
    }

    public String getEnd() {
        return this._end;
    }

    public void setEnd(String vEnd) {
        this._end = vEnd;
    }
}
